package com.ellevik.ybmediax.media

import android.content.res.AssetFileDescriptor
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileInputStream
import java.net.HttpCookie
import java.time.Duration

/**
 * A device keeps its playback params, starts a prepared or paused player on a non-zero speed and
 * reports the video's size; Robolectric's MediaPlayer shadow has no params and a size of 0x0.
 */
@Implements(MediaPlayer::class)
class ShadowMediaPlayerWithParams : ShadowMediaPlayer() {
    var params: PlaybackParams = PlaybackParams().setSpeed(1f)

    @Implementation
    protected fun getPlaybackParams(): PlaybackParams = params

    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) {
        this.params = params
        if (params.speed != 0f && state in setOf(State.PREPARED, State.PAUSED, State.PLAYBACK_COMPLETED)) start()
    }

    var videoSize = 0 to 0

    @Implementation
    override fun getVideoWidth(): Int = videoSize.first

    @Implementation
    override fun getVideoHeight(): Int = videoSize.second
}

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowMediaPlayerWithParams::class],
    // MediaX times its waits with System.currentTimeMillis, which then follows the looper's clock.
    instrumentedPackages = ["com.ellevik.ybmediax.media"]
)
class MediaXTest {
    private val events = mutableListOf<String>()
    private lateinit var player: ShadowMediaPlayerWithParams
    private lateinit var mediaX: MediaX

    private val status = object : MediaXStatus {
        override fun onPlay() { events += "play" }
        override fun onPause() { events += "pause" }
        override fun onStop() { events += "stop" }
        override fun onReset() { events += "reset" }
        override fun onRelease() { events += "release" }
        override fun onCompletion(index: Int, total: Int, isLast: Boolean) { events += "completion:$index/$total/$isLast" }
        override fun onBufferingUpdate(percent: Int) { events += "buffering:$percent" }
        override fun onError(what: Int, extra: Int): Boolean { events += "error:$what/$extra"; return true }
    }

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, 100) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow as ShadowMediaPlayerWithParams }
        mediaX = MediaX(RuntimeEnvironment.getApplication()).setOnMediaStatusListener(status)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun playing(vararg sources: String) {
        mediaX.setDataSource(*sources)
        mediaX.play()
        idle(1000)
    }

    @Test
    fun playWaitsForPreparationThenStartsAndReports() {
        val info = mutableListOf<String>()
        mediaX.setVideoInfoListener(object : MediaX.CallVideoInfo {
            override fun onSource(data: Data) { info += "source:${data.data}" }
            override fun onInfo(position: Int, duration: Int) { info += "info:$position/$duration" }
            override fun onProgress(progress: Int) { info += "progress:$progress" }
        })
        mediaX.setDataSource("a.mp3", "b.mp3")
        mediaX.play()
        idle(150)
        assertEquals(State.PREPARED, player.state)
        assertFalse(mediaX.isPlaying)
        idle(1500)
        assertEquals(State.STARTED, player.state)
        assertTrue(mediaX.isPlaying)
        assertEquals(listOf("reset", "play"), events)
        assertEquals(listOf("source:a.mp3", "info:0/5000"), info.take(2))
        assertTrue(info[2].startsWith("progress:"))
        assertEquals(DataSource.toDataSource("a.mp3"), player.dataSource)
    }

    @Test
    fun videoSizeIsReadWhenTheSourceIsPrepared() {
        player.videoSize = 320 to 180
        playing("a.mp4")
        assertTrue(mediaX.isPlaying)
        assertEquals(320 to 180, mediaX.width to mediaX.videoHeight)
        player.videoSize = 640 to 360
        playing("b.mp4")
        assertEquals(640 to 360, mediaX.width to mediaX.videoHeight)
    }

    @Test
    fun eachSourceFormReachesThePlayer() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "media.bin").apply { writeBytes(ByteArray(64)) }
        val fd = FileInputStream(file).fd
        val afd = AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 32)
        val mds = object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int) = -1
            override fun getSize() = 0L
            override fun close() = Unit
        }
        val headers = mapOf("Referer" to "localhost")
        val cookies = listOf(HttpCookie("k", "v"))
        val uri = { name: String -> Uri.parse("http://localhost/$name.mp4") }
        val forms = listOf<Pair<() -> MediaX, DataSource>>(
            { mediaX.setDataSource("a.mp3") } to DataSource.toDataSource("a.mp3"),
            { mediaX.setDataSource(uri("b")) } to DataSource.toDataSource(context, uri("b")),
            { mediaX.setDataSource(uri("c"), headers) } to DataSource.toDataSource(context, uri("c"), headers),
            { mediaX.setDataSource(uri("d"), headers, cookies) } to
                    DataSource.toDataSource(context, uri("d"), headers, cookies),
            { mediaX.setDataSource(fd) } to DataSource.toDataSource(fd),
            { mediaX.setDataSource(fd, 8, 16) } to DataSource.toDataSource(fd, 8, 16),
            { mediaX.setDataSource(afd) } to DataSource.toDataSource(afd),
            { mediaX.setDataSource(mds) } to DataSource.toDataSource(mds)
        )
        for ((set, expected) in forms) {
            set()
            assertEquals(expected, player.dataSource)
        }
        // The source already set is not set again.
        events.clear()
        mediaX.setDataSource(mds)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun pauseStopResetReleaseReachTheListener() {
        mediaX.setDataSource("a.mp3")
        mediaX.play()
        // A pause before playback has begun waits for it, then pauses.
        mediaX.pause()
        idle(1000)
        assertEquals(State.PAUSED, player.state)
        assertEquals(listOf("reset", "play", "pause"), events)

        events.clear()
        mediaX.resumePlay()
        idle(500)
        assertEquals(emptyList<String>(), events)
        mediaX.play()
        idle(500)
        mediaX.resumePause()
        idle(500)
        mediaX.resumePlay()
        idle(500)
        mediaX.resumePlay()
        idle(500)
        assertEquals(listOf("play", "pause", "play"), events)

        // A stopped source is prepared again and plays; after a reset the same source can be set
        // again. A call in a state the player refuses would report an error here, as on a device.
        player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        events.clear()
        mediaX.stop()
        idle(500)
        mediaX.play()
        idle(500)
        assertEquals(State.STARTED, player.state)
        mediaX.reset()
        assertEquals(State.IDLE, player.state)
        mediaX.setDataSource("a.mp3")
        mediaX.play()
        idle(1000)
        assertEquals(State.STARTED, player.state)
        mediaX.release()
        idle(500)
        assertEquals(State.END, player.state)
        assertEquals(listOf("stop", "play", "reset", "reset", "play", "release"), events)
    }

    @Test
    fun playlistMovesAndLoopingCompletionAdvance() {
        playing("a.mp3", "b.mp3", "c.mp3")
        mediaX.on()
        mediaX.next()
        idle(1000)
        assertEquals(DataSource.toDataSource("b.mp3"), player.dataSource)
        mediaX.select(2)
        mediaX.next()
        mediaX.select(3)
        idle(1000)
        assertEquals(DataSource.toDataSource("c.mp3"), player.dataSource)
        assertEquals(State.STARTED, player.state)
        mediaX.on()
        idle(1000)
        assertEquals(DataSource.toDataSource("b.mp3"), player.dataSource)

        // Without looping a completion only reports; on the last item it is the last.
        events.clear()
        mediaX.select(2)
        idle(6000)
        assertEquals(listOf("reset", "play", "completion:2/3/true"), events)
    }

    @Test
    fun loopingPlaylistAdvancesOnCompletionAndReleasesPastTheEnd() {
        mediaX.setLooping(true)
        playing("a.mp3", "b.mp3", "c.mp3")
        events.clear()
        idle(5000)
        assertEquals(DataSource.toDataSource("b.mp3"), player.dataSource)
        assertEquals(listOf("reset", "completion:1/3/false", "play"), events)
        idle(1000)
        assertEquals(State.STARTED, player.state)
        idle(5500)
        assertEquals(DataSource.toDataSource("c.mp3"), player.dataSource)
        events.clear()
        idle(5500)
        assertEquals(listOf("release"), events)
        assertEquals(State.END, player.state)
    }

    @Test
    fun speedSeekLoopingAndVolumeReachThePlayer() {
        mediaX.setSpeed(1.5f)
        mediaX.setLooping(true)
        mediaX.setDataSource("a.mp3")
        mediaX.seekTo(1200)
        assertEquals(1200, mediaX.currentProgress)
        assertEquals(0, player.currentPositionRaw)
        mediaX.play()
        idle(1000)
        assertEquals(1.5f, player.params.speed)
        assertTrue(mediaX.isLooping)
        mediaX.setSpeed(2f)
        assertEquals(2f, player.params.speed)
        assertEquals(State.STARTED, player.state)
        // A paused player stays paused at a new speed and gets it at the next start.
        mediaX.pause()
        idle(0)
        mediaX.setSpeed(0.5f)
        assertEquals(State.PAUSED, player.state)
        mediaX.play()
        idle(0)
        assertEquals(0.5f, player.params.speed)
        mediaX.seekTo(3000)
        idle(0)
        assertEquals(3000, player.currentPositionRaw)
        mediaX.setVolume(0.25f, 0.75f)
        assertEquals(0.25f, player.leftVolume)
        assertEquals(0.75f, player.rightVolume)
        // A new looping value reaches the player with the next source.
        mediaX.setLooping(false)
        assertTrue(mediaX.isLooping)
        mediaX.setDataSource("b.mp3")
        assertFalse(mediaX.isLooping)
    }

    @Test
    fun errorsGoToTheListener() {
        playing("a.mp3")
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        idle(500)
        // Handled by the listener: no completion follows.
        assertEquals(listOf("reset", "play", "error:1/-1004"), events)
    }

    @Test
    fun errorWithoutListenerStopsPlaybackAndEndsTheWait() {
        mediaX.setOnMediaStatusListener(null)
        playing("a.mp3")
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        idle(500)
        // The shadow leaves its error state only through MediaX's stop, which prepares the source again.
        assertEquals(State.PREPARED, player.state)
        assertFalse(mediaX.isPlaying)

        // A play waiting for a source that never prepares ends at the error: a later source
        // that becomes ready is not started by it.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, -1) }
        mediaX.setDataSource("b.mp3")
        mediaX.play()
        idle(100)
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        idle(300)
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, 100) }
        mediaX.setDataSource("c.mp3")
        idle(2000)
        assertEquals(State.PREPARED, player.state)
    }

    @Test
    fun playWaitEndsAfterEightSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, -1) }
        mediaX.setDataSource("a.mp3")
        mediaX.play()
        idle(8200)
        player.invokePreparedListener()
        idle(1000)
        assertEquals(listOf("reset"), events)

        // Within the 8 s the same wait plays once the source is ready.
        mediaX.setDataSource("b.mp3")
        mediaX.play()
        idle(7000)
        player.invokePreparedListener()
        idle(1000)
        assertEquals(listOf("reset", "reset", "play"), events)
    }
}
