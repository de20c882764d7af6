/*
 * Limits stream-type arguments, such as the one to Config.setStreamType, to the listed
 * AudioManager stream constants. The values are passed on unchanged, so lint can check callers at
 * source level, and nothing is kept at run time.
 */
package com.ellevik.ybmediax.audio;

import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.RequiresApi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        StreamType.STREAM_VOICE_CALL,
        StreamType.STREAM_SYSTEM,
        StreamType.STREAM_RING,
        StreamType.STREAM_MUSIC,
        StreamType.STREAM_ALARM,
        StreamType.STREAM_NOTIFICATION,
        StreamType.STREAM_DTMF,
        StreamType.STREAM_ACCESSIBILITY
})
@Retention(RetentionPolicy.SOURCE)
public @interface StreamType {
    /** 通话声音 */
    int STREAM_VOICE_CALL       = AudioManager.STREAM_VOICE_CALL;
    /** 系统声音，如键盘声、锁屏声、拍照声音等 */
    int STREAM_SYSTEM           = AudioManager.STREAM_SYSTEM;
    /** 铃声 */
    int STREAM_RING             = AudioManager.STREAM_RING;
    /** 音乐 */
    int STREAM_MUSIC            = AudioManager.STREAM_MUSIC;
    /** 闹铃声，如闹钟、倒计时 */
    int STREAM_ALARM            = AudioManager.STREAM_ALARM;
    /** 通知栏的通知声音、消息声音 */
    int STREAM_NOTIFICATION     = AudioManager.STREAM_NOTIFICATION;
    /** DTMF 是拨号时发出的声调，简单来说，就是手机拨号时按键及回拨时的声音 */
    int STREAM_DTMF             = AudioManager.STREAM_DTMF;

    // The Android O requirement makes lint demand an SDK level check wherever callers use this
    // value, even though the int itself is inlined at compile time.
    @RequiresApi(api = Build.VERSION_CODES.O)
    int STREAM_ACCESSIBILITY    = AudioManager.STREAM_ACCESSIBILITY;
}
