/*
 * Plays short videos through one process-wide ExoPlayer that is lent to whichever owner key last
 * called play. Each call to play first saves the previous item's position, resets the timing
 * fields, attaches the view, sets the media source, seeks to any remembered position and then
 * prepares. After a later play has taken over, pause and resume from an earlier owner do nothing.
 * releaseOwner detaches the current owner, and once no owners remain it releases the player and
 * the preload scheduler. Playback positions per source id live in a concurrent map that outlives
 * player releases, and config changes are pushed to the cache and to a live player at once.
 */
package com.ellevik.ybmediax.shortvideo.core

import android.content.Context

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.ellevik.ybmediax.shortvideo.cache.ShortVideoCache
import com.ellevik.ybmediax.shortvideo.diagnostics.ShortVideoDiagnostics
import com.ellevik.ybmediax.shortvideo.listener.ShortVideoStateListener
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.preload.ShortVideoLoadScheduler
import com.ellevik.ybmediax.shortvideo.utils.ShortVideoMedia3Compat

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class ShortVideoManager private constructor() {
    /**
     * Setting the config reconfigures the cache and immediately reapplies volume, speed and
     * maximum video size to an existing player; with no player yet, they are applied when one is
     * created.
     */
    var config: ShortVideoConfig = ShortVideoConfig()
        @Synchronized get
        @Synchronized set(value) {
            field = value
            ShortVideoCache.configure(value)
            player?.let { applyRuntimeConfig(it) }
        }

    /**
     * Owner keys that have called play and not yet been released; because it is a set, repeated
     * plays with one key count once, and when it empties in releaseOwner everything is torn down.
     */
    private val activeOwners = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Last position in ms per source id; stored values are always positive, since rememberProgress
     * deletes the entry for zero or less.
     */
    private val progressMemory = ConcurrentHashMap<String, Long>()
    private val loadScheduler = ShortVideoLoadScheduler()

    private var player: ExoPlayer? = null
    private var currentPlayerView: WeakReference<PlayerView>? = null
    private var currentOwnerKey: String? = null
    private var currentItem: ShortVideoItem<*>? = null
    private var currentListener: ShortVideoStateListener? = null
    private var appContext: Context? = null

    /**
     * Wall-clock time stamped by play; readyMs, firstFrameMs and playMs are millisecond offsets
     * from it and are reset to 0 on every play.
     */
    private var waitStartMs: Long = 0L
    private var readyMs: Long = 0L
    private var firstFrameMs: Long = 0L
    private var playMs: Long = 0L
    /**
     * Makes onFirstFrame fire once per play call even if the player reports further rendered first
     * frames.
     */
    private var firstFrameDispatched: Boolean = false

    /**
     * Registered once when the player is created; every callback except errors is dropped while no
     * item or listener is current, such as after releaseOwner cleared them.
     */
    private val playerListener = object: Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val item = currentItem ?: return
            val listener = currentListener ?: return
            when (playbackState) {
                Player.STATE_BUFFERING -> listener.onBuffering(item)
                Player.STATE_READY -> {
                    readyMs = elapsedSinceWait()
                    listener.onReady(item, readyMs)
                }
                Player.STATE_ENDED -> listener.onEnded(item)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val item = currentItem ?: return
            val listener = currentListener ?: return
            // Only the first switch to playing after a play call sets playMs; later pause and
            // resume cycles leave it unchanged.
            if (isPlaying && playMs <= 0L) {
                playMs = elapsedSinceWait()
            }
            listener.onPlayingChanged(item, isPlaying)
        }

        override fun onRenderedFirstFrame() {
            val item = currentItem ?: return
            val listener = currentListener ?: return
            if (firstFrameDispatched) return
            firstFrameDispatched = true
            firstFrameMs = elapsedSinceWait()
            listener.onFirstFrame(item, firstFrameMs)
        }

        override fun onPlayerError(error: PlaybackException) {
            // The item passed here may be null, and a missing error message is reported as an
            // empty string.
            currentListener
                ?.onError(currentItem, error.errorCode, error.message ?: "")
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
        }
    }

    @Synchronized
    fun play(
        context: Context,
        ownerKey: String,
        playerView: PlayerView,
        item: ShortVideoItem<*>,
        autoPlay: Boolean,
        listener: ShortVideoStateListener?
    ) {
        appContext = context.applicationContext
        // Must run before currentItem is overwritten, so the video being left keeps its position
        // under its own source id.
        rememberCurrentProgress()
        activeOwners.add(ownerKey)
        currentOwnerKey = ownerKey
        currentItem = item
        currentListener = listener
        currentPlayerView = WeakReference(playerView)
        waitStartMs = System.currentTimeMillis()
        readyMs = 0L
        firstFrameMs = 0L
        playMs = 0L
        firstFrameDispatched = false
        listener?.onWaiting(item)

        // appContext was assigned at the top of this method, so the non-null assertions hold.
        val exoPlayer = getPlayerOrCreate(appContext!!)
        val mediaSource = ShortVideoCache.createMediaSource(
            appContext!!,
            item
        )
        playerView.player = exoPlayer
        ShortVideoMedia3Compat.setMediaSource(exoPlayer, mediaSource)
        // Seeking before prepare starts the new item where it was left, e.g. at 42_000 ms; an item
        // stopped within its last second was stored as 0, so no seek happens and it starts over.
        val rememberedPosition = getRememberedProgress(item.source.id)
        if (rememberedPosition > 0L) exoPlayer.seekTo(rememberedPosition)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = autoPlay
    }

    /**
     * Unsynchronized; reads config through its synchronized getter and leaves the choice of items
     * to preload to the scheduler.
     */
    fun preloadWindow(
        context: Context,
        items: List<ShortVideoItem<*>>,
        currentIndex: Int
    ) {
        loadScheduler.preloadWindow(
            context.applicationContext,
            items,
            currentIndex,
            config
        )
    }

    @Synchronized
    fun pause(ownerKey: String) {
        // Ignores owners that a later play has replaced, so a stale caller cannot pause the video
        // now showing.
        if (ownerKey != currentOwnerKey) return
        val exoPlayer = player ?: return
        rememberCurrentProgress()
        exoPlayer.playWhenReady = false
        exoPlayer.pause()
    }

    @Synchronized
    fun resume(ownerKey: String) {
        if (ownerKey != currentOwnerKey) return
        val exoPlayer = player ?: return
        // pause stops playback whether or not background play is on, so resume always restarts it.
        exoPlayer.play()
    }

    /**
     * For a non-current owner this only drops it from the set; for the current one it stops
     * playback, clears media and detaches the view but keeps the player for reuse. Preloading is
     * cancelled in both cases.
     */
    @Synchronized
    fun releaseOwner(ownerKey: String) {
        activeOwners.remove(ownerKey)
        if (ownerKey == currentOwnerKey) {
            rememberCurrentProgress()
            player?.stop()
            player?.clearMediaItems()
            currentPlayerView?.get()?.player = null
            currentOwnerKey = null
            currentItem = null
            currentListener = null
            currentPlayerView = null
        }
        loadScheduler.cancel()

        // When the last owner leaves, the player is fully released and the next play builds a new
        // one.
        if (activeOwners.isEmpty()) releaseAll()
    }

    /**
     * A position of zero or less deletes the entry, so getRememberedProgress then returns 0 and
     * play does not seek.
     */
    fun rememberProgress(sourceId: String, positionMs: Long) {
        if (positionMs <= 0L) {
            progressMemory.remove(sourceId)
        } else {
            progressMemory[sourceId] = positionMs
        }
    }

    fun getRememberedProgress(sourceId: String): Long {
        return max(0L, progressMemory[sourceId] ?: 0L)
    }

    fun clearProgress(sourceId: String) {
        progressMemory.remove(sourceId)
    }

    fun clearAllProgress() {
        progressMemory.clear()
    }

    /**
     * Releases the scheduler and the player and forgets all owners, but keeps progressMemory, so a
     * later play still resumes saved positions.
     */
    @Synchronized
    fun releaseAll() {
        loadScheduler.release()
        player?.removeListener(playerListener)
        player?.release()
        player = null
        activeOwners.clear()
        currentOwnerKey = null
        currentItem = null
        currentListener = null
        currentPlayerView = null
    }

    @Synchronized
    fun clearCache(context: Context) {
        ShortVideoCache.clear(context.applicationContext)
    }

    @Synchronized
    fun diagnostics(): ShortVideoDiagnostics {
        val exoPlayer = player
        // appContext stays null until the first play, so the cache figures report 0 before then.
        val cacheBytes = appContext?.let(ShortVideoCache::getCacheBytes) ?: 0L
        val currentCachedBytes = appContext?.let { context ->
            currentItem?.let { item ->
                ShortVideoCache.getCachedBytes(context, item.source)
            }
        } ?: 0L
        return ShortVideoDiagnostics(
            currentUrl = currentItem?.source?.url,
            playbackState = exoPlayer?.playbackState ?: Player.STATE_IDLE,
            bufferedPercent = exoPlayer?.bufferedPercentage ?: 0,
            preloadQueueSize = loadScheduler.queueSize,
            ownerCount = activeOwners.size,
            cacheBytes = cacheBytes,
            currentCachedBytes = currentCachedBytes,
            currentCacheHit = currentCachedBytes > 0L,
            waitTimeMs = elapsedSinceWait(),
            readyTimeMs = readyMs,
            firstFrameTimeMs = firstFrameMs,
            playTimeMs = playMs
        )
    }

    /**
     * Config is reapplied even when the existing player is reused, so each play runs with the
     * current settings.
     */
    private fun getPlayerOrCreate(context: Context): ExoPlayer {
        val existing = player
        if (existing != null) {
            applyRuntimeConfig(existing)
            return existing
        }
        val created = ShortVideoMedia3Compat.createExoPlayer(context, config, playerListener)
        applyRuntimeConfig(created)
        player = created
        return created
    }

    private fun applyRuntimeConfig(exoPlayer: ExoPlayer) {
        // Muted forces silence; otherwise a volumePercent of 50 gives 0.5f.
        exoPlayer.volume = if (config.muted) {
            0f
        } else {
            config.volumePercent / 100f
        }
        exoPlayer.setPlaybackSpeed(config.playbackSpeed)
        // Builds on the player's current track parameters, so only the maximum video size changes
        // and other selections are kept.
        exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters
            .buildUpon()
            .setMaxVideoSize(config.maxVideoWidth, config.maxVideoHeight)
            .build()
    }

    private fun elapsedSinceWait(): Long {
        // Returns 0 if play has never set waitStartMs.
        return if (waitStartMs <= 0L) 0L else System.currentTimeMillis() - waitStartMs
    }

    @Synchronized
    private fun rememberCurrentProgress() {
        val exoPlayer = player ?: return
        val item = currentItem ?: return
        val position = max(0L, exoPlayer.currentPosition)
        val duration = exoPlayer.duration
        // Within the last second counts as finished, so playback restarts from the beginning.
        val nearEnd = duration > 0L && position >= max(0L, duration - 1_000L)
        rememberProgress(item.source.id, if (nearEnd) 0L else position)
    }

    /**
     * The single instance is created when the class is initialised and is shared by every
     * ShortVideoPlayer.
     */
    companion object {
        private val INSTANCE = ShortVideoManager()

        @JvmStatic
        fun get(): ShortVideoManager = INSTANCE
    }
}
