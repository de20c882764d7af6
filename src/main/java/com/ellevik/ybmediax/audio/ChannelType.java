/*
 * Defines which Android output channel masks the audio code accepts as a channel setting, for
 * example in Config.setChannelConfig. Each constant passes on the matching AudioFormat value
 * unchanged. The @IntDef with source retention lets lint flag any other int passed where
 * @ChannelType is required, and it adds nothing at run time.
 */
package com.ellevik.ybmediax.audio;

import android.media.AudioFormat;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.RequiresApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Flag mode is not enabled here, so lint accepts only these exact values. A mask built with
 * bitwise OR of single channels, such as FRONT_LEFT | FRONT_RIGHT, is reported even though
 * AudioFormat treats channel masks as bit fields.
 */
@IntDef({
        // The order of this list has no effect. A new channel constant must be added both here and
        // as a field below, or lint rejects it at call sites.
        ChannelType.CHANNEL_OUT_FRONT_LEFT,
        ChannelType.CHANNEL_OUT_FRONT_RIGHT,
        ChannelType.CHANNEL_OUT_FRONT_CENTER,
        ChannelType.CHANNEL_OUT_LOW_FREQUENCY,
        ChannelType.CHANNEL_OUT_BACK_LEFT,
        ChannelType.CHANNEL_OUT_BACK_RIGHT,
        ChannelType.CHANNEL_OUT_FRONT_LEFT_OF_CENTER,
        ChannelType.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER,
        ChannelType.CHANNEL_OUT_BACK_CENTER,
        ChannelType.CHANNEL_OUT_SIDE_LEFT,
        ChannelType.CHANNEL_OUT_SIDE_RIGHT,
        ChannelType.CHANNEL_OUT_MONO,
        ChannelType.CHANNEL_OUT_STEREO,
        ChannelType.CHANNEL_OUT_QUAD,
        ChannelType.CHANNEL_OUT_SURROUND,
        ChannelType.CHANNEL_OUT_5POINT1,
        ChannelType.CHANNEL_OUT_7POINT1_SURROUND,
})
@Retention(RetentionPolicy.SOURCE)
public @interface ChannelType {
    /** 前置左声道 */
    int CHANNEL_OUT_FRONT_LEFT              = AudioFormat.CHANNEL_OUT_FRONT_LEFT;
    /** 前置右声道 */
    int CHANNEL_OUT_FRONT_RIGHT             = AudioFormat.CHANNEL_OUT_FRONT_RIGHT;
    /** 前置中央声道 */
    int CHANNEL_OUT_FRONT_CENTER            = AudioFormat.CHANNEL_OUT_FRONT_CENTER;
    /** 低频声道 */
    int CHANNEL_OUT_LOW_FREQUENCY           = AudioFormat.CHANNEL_OUT_LOW_FREQUENCY;
    /** 后置左声道 */
    int CHANNEL_OUT_BACK_LEFT               = AudioFormat.CHANNEL_OUT_BACK_LEFT;
    /** 后置右声道 */
    int CHANNEL_OUT_BACK_RIGHT              = AudioFormat.CHANNEL_OUT_BACK_RIGHT;
    /** 前置中心偏左声道 */
    int CHANNEL_OUT_FRONT_LEFT_OF_CENTER    = AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER;
    /** 前置中心偏右声道 */
    int CHANNEL_OUT_FRONT_RIGHT_OF_CENTER   = AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;
    /** 后置中央声道 */
    int CHANNEL_OUT_BACK_CENTER             = AudioFormat.CHANNEL_OUT_BACK_CENTER;
    /** 侧边左声道 */
    int CHANNEL_OUT_SIDE_LEFT               = AudioFormat.CHANNEL_OUT_SIDE_LEFT;
    /** 侧边右声道 */
    int CHANNEL_OUT_SIDE_RIGHT              = AudioFormat.CHANNEL_OUT_SIDE_RIGHT;
    /** 单声道 */
    int CHANNEL_OUT_MONO                    = AudioFormat.CHANNEL_OUT_MONO;
    /** 立体声道 */
    int CHANNEL_OUT_STEREO                  = AudioFormat.CHANNEL_OUT_STEREO;
    /** 四声道 */
    int CHANNEL_OUT_QUAD                    = AudioFormat.CHANNEL_OUT_QUAD;
    /** 环绕声道 */
    int CHANNEL_OUT_SURROUND                = AudioFormat.CHANNEL_OUT_SURROUND;
    /** 5.1 声道 */
    int CHANNEL_OUT_5POINT1                 = AudioFormat.CHANNEL_OUT_5POINT1;
    /** 7.1 声道(Android 6.0 开始支持)*/
    @RequiresApi(api = Build.VERSION_CODES.M)
    int CHANNEL_OUT_7POINT1_SURROUND        = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
}
