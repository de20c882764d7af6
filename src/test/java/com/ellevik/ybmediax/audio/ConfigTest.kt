package com.ellevik.ybmediax.audio

import android.media.AudioFormat
import android.media.AudioTrack
import androidx.media.AudioAttributesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Test
    fun settingsChainAndMinBufferSize() {
        val config = Config.newConfig()
        assertEquals(
            AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
            config.minBufferSize
        )
        val chained = config.setStreamType(StreamType.STREAM_ALARM)
            .setSampleRateInHz(44100)
            .setChannelConfig(ChannelType.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_8BIT)
        config.setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
        assertSame(config, chained)
        assertEquals(
            listOf(StreamType.STREAM_ALARM, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT,
                AudioAttributesCompat.CONTENT_TYPE_SPEECH),
            listOf(config.streamType, config.sampleRateInHz, config.channelConfig, config.encoding, config.contentType)
        )
        val size = config.minBufferSize
        assertTrue(size > 0)
        assertEquals(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT), size)
        // An unsupported rate gives AudioTrack's error code, not a size.
        assertEquals(AudioTrack.ERROR_BAD_VALUE, config.setSampleRateInHz(-5).minBufferSize)
    }
}
