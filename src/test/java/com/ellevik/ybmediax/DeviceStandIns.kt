/*
 * The device's stand-ins for the feed tests, not themselves tested. Robolectric has no hardware
 * decoder and its SurfaceView gives no Surface: installDecoder registers a pass-through H.264
 * decoder, ShadowSurfaceViewWithSurface (named in robolectric.properties) hands every SurfaceView a
 * Surface, and awaitMain advances the main looper while ExoPlayer's own thread runs in real time.
 */
package com.ellevik.ybmediax

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

@Implements(SurfaceView::class)
class ShadowSurfaceViewWithSurface : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface(): Surface = surface
        override fun getSurfaceFrame(): Rect = Rect(0, 0, 64, 64)
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

fun installDecoder() {
    val name = "stand-in.h264.decoder"
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64)
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format)
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build()
            )
            .build()
    )
    ShadowMediaCodec.addDecoder(
        name,
        ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) }
    )
}

/** Advances the main looper in 10 ms steps until [done] holds or [timeoutMs] of real time pass. */
fun awaitMain(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return true
        Thread.sleep(2)
    }
    return done()
}
