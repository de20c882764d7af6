/*
 * Tests ShortVideoManager: two ShortVideoPlayer owners sharing one ExoPlayer, config reaching a
 * live player, and the clamping done by ShortVideoConfig's setters. Pause and resume from an owner
 * take effect only when it was the last to call play. The ExoPlayer is released only once its last
 * owner releases it. The clamping test needs no player and only reads values back from the
 * setters.
 */
package com.ellevik.ybmediax.shortvideo

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ellevik.ybmediax.awaitMain
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.core.ShortVideoManager
import com.ellevik.ybmediax.shortvideo.core.ShortVideoPlayer
import com.ellevik.ybmediax.shortvideo.listener.ShortVideoStateListener
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortVideoManagerTest : FeedTestBase() {

    @Test
    fun onlyTheLastOwnerToPlayControlsThePlayer() {
        // Background play on: resume still restarts what pause stopped.
        ShortVideoManager.get().config = ShortVideoConfig().setEnableBackgroundPlay(true)
        val heard = mutableListOf<String>()
        val listener = object : ShortVideoStateListener {
            override fun onPlayingChanged(item: ShortVideoItem<*>, playing: Boolean) {
                heard += "${item.source.id}:$playing"
            }
        }
        val (a, b) = items(2)
        val first = ShortVideoPlayer("first")
        val second = ShortVideoPlayer("second")
        first.play(activity, PlayerView(activity), a, true, listener)
        assertTrue(awaitMain { "v0:true" in heard })
        val view = PlayerView(activity)
        second.play(activity, view, b, true, listener)
        assertTrue(awaitMain { "v1:true" in heard })
        // The player on the second view is the one both owners share.
        val exoPlayer = view.player as ExoPlayer

        // first is no longer the latest owner to play, so its pause leaves playWhenReady set.
        first.pause()
        assertTrue(exoPlayer.playWhenReady)
        second.pause()
        assertFalse(exoPlayer.playWhenReady)
        // Its resume is ignored too, so the player stays paused until second resumes.
        first.resume()
        assertFalse(exoPlayer.playWhenReady)
        second.resume()
        assertTrue(exoPlayer.playWhenReady)

        // One owner releasing leaves the player alive and the owner count at 1.
        first.release()
        assertFalse(exoPlayer.isReleased)
        assertEquals(1, ShortVideoManager.get().diagnostics().ownerCount)
        second.release()
        assertTrue(exoPlayer.isReleased)
    }

    @Test
    fun configReachesALivePlayer() {
        feed.setData(items(1))
        awaitState("v0:play")
        // Config set while playing is applied to the running player at once: volume 40 becomes
        // 0.4, and the size caps reach track selection.
        feed.setConfig(ShortVideoConfig().setVolumePercent(40).setPlaybackSpeed(1.5f).setMaxVideoSize(320, 240))
        val exoPlayer = player()!!
        assertEquals(0.4f, exoPlayer.volume)
        assertEquals(1.5f, exoPlayer.playbackParameters.speed)
        assertEquals(320, exoPlayer.trackSelectionParameters.maxVideoWidth)
        assertEquals(240, exoPlayer.trackSelectionParameters.maxVideoHeight)
        // Muted wins over volumePercent 40 and sets the volume to 0.
        feed.setConfig(ShortVideoConfig().setVolumePercent(40).setMuted(true))
        assertEquals(0f, exoPlayer.volume)
    }

    @Test
    fun configClampsItsValues() {
        val config = ShortVideoConfig()
            .setMaxCacheSizeBytes(1)
            .setPreloadWindowBefore(-2)
            .setPreloadWindowAfter(-1)
            .setMaxVideoSize(0, 720)
            .setBufferDurationsMs(100, 200, 50, 50)
            .setPlaybackSpeed(-2f)
            .setVolumePercent(150)
        // A 1-byte limit is raised to the 8 MiB floor.
        assertEquals(8L * 1024 * 1024, config.maxCacheSizeBytes)
        // Negative windows become 0, a width of 0 becomes 1, and the height of 720 is kept.
        assertEquals(listOf(0, 0, 1, 720), listOf(config.preloadWindowBefore, config.preloadWindowAfter,
            config.maxVideoWidth, config.maxVideoHeight))
        // From 100, 200, 50, 50: min and max buffer rise to 250, and both playback thresholds rise
        // to 100.
        assertEquals(listOf(250, 250, 100, 100), listOf(config.minBufferMs, config.maxBufferMs,
            config.bufferForPlaybackMs, config.bufferForPlaybackAfterRebufferMs))
        // A negative speed falls back to 1x; volume 150 is capped at 100 and -5 is raised to 0.
        assertEquals(1f, config.playbackSpeed)
        assertEquals(100, config.volumePercent)
        assertEquals(0, config.setVolumePercent(-5).volumePercent)
    }
}
