/*
 * Holds the playback settings for an AudioTrack (stream type, sample rate, channel mask, PCM
 * encoding and content type) in a mutable builder whose setters return the same instance for
 * chaining. Instances come only from newConfig, which starts at music stream, 8000 Hz, stereo,
 * 16-bit PCM and music content.
 */
package com.ellevik.ybmediax.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.media.AudioAttributesCompat;

public class Config {
    private int streamType;
    private int sampleRateInHz;
    private int channelConfig;
    private int encoding;
    private int contentType;

    private Config() {
        this.streamType         = StreamType.STREAM_MUSIC;
        this.sampleRateInHz     = 8000;
        this.channelConfig      = ChannelType.CHANNEL_OUT_STEREO;
        this.encoding           = AudioFormat.ENCODING_PCM_16BIT;
        this.contentType        = AudioAttributesCompat.CONTENT_TYPE_MUSIC;
    }

    public static Config newConfig() { return new Config(); }

    public int getStreamType() { return streamType; }

    public Config setStreamType(@StreamType int streamType) {
        this.streamType = streamType;
        return this;
    }

    public int getSampleRateInHz() { return sampleRateInHz; }

    public Config setSampleRateInHz(int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
        return this;
    }

    public int getChannelConfig() { return channelConfig; }

    public Config setChannelConfig(@ChannelType int channelConfig) {
        this.channelConfig = channelConfig;
        return this;
    }

    public int getEncoding() { return encoding; }

    public Config setEncoding(int encoding) {
        this.encoding = encoding;
        return this;
    }

    /**
     * AudioTrack returns a negative error code instead of a size when the rate, mask and encoding
     * are not supported, so a result below zero is not a buffer length.
     */
    public int getMinBufferSize() {
        return AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, encoding);
    }

    public int getContentType() { return contentType; }

    /**
     * Unlike the other setters, this one returns void, so it cannot be used inside a chain.
     */
    public void setContentType(int contentType) { this.contentType = contentType; }
}
