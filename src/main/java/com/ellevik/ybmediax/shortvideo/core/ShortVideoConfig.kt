/*
 * Holds the player, cache and preload settings, which other code reads as plain properties. Every
 * property has a private setter, so values change only through the set methods. Each set method
 * clamps or normalizes its input and returns the same instance, so calls can be chained. Defaults
 * apply until a setter is called, and the Boolean flags get Java getters named isX through
 * @get:JvmName.
 */
package com.ellevik.ybmediax.shortvideo.core

import androidx.annotation.DrawableRes

/** 短视频库运行时配置。 */
class ShortVideoConfig {
    /** 共享缓存目录最大容量，默认 512 MB。 */
    var maxCacheSizeBytes: Long = 512L * 1024L * 1024L
        private set

    /** 预缓存占缓存容量的比例。 */
    var preloadCacheRatio: Float = 0.18f
        private set

    /** 当前页左侧预缓存窗口。 */
    var preloadWindowBefore: Int = 1
        private set

    /** 当前页右侧预缓存窗口。 */
    var preloadWindowAfter: Int = 1
        private set

    /** 视频最大宽度限制。 */
    var maxVideoWidth: Int = 1280
        private set

    /** 视频最大高度限制。 */
    var maxVideoHeight: Int = 720
        private set

    /** 最小缓冲时间。 */
    var minBufferMs: Int = 1000
        private set

    /** 最大缓冲时间。 */
    var maxBufferMs: Int = 8000
        private set

    /** 起播缓冲时间。 */
    var bufferForPlaybackMs: Int = 250
        private set

    /** 再缓冲恢复后的起播时间。 */
    var bufferForPlaybackAfterRebufferMs: Int = 750
        private set

    /** 是否开启后台播放，默认关闭。 */
    @get:JvmName("isEnableBackgroundPlay")
    var enableBackgroundPlay: Boolean = false
        private set

    /** 播放时是否保持屏幕常亮。 */
    @get:JvmName("isKeepScreenOnWhilePlaying")
    var keepScreenOnWhilePlaying: Boolean = true
        private set

    /** 是否启用双指缩放。 */
    @get:JvmName("isPinchZoomEnabled")
    var pinchZoomEnabled: Boolean = false
        private set

    /** 是否静音。 */
    @get:JvmName("isMuted")
    var muted: Boolean = false
        private set

    /** 倍速。 */
    var playbackSpeed: Float = 1.0f
        private set

    /** 音量百分比。 */
    var volumePercent: Int = 100
        private set

    /** 可选默认封面资源 ID，默认 0 表示未设置。 */
    @DrawableRes
    var defaultCoverResId: Int = 0
        private set

    /** 设置缓存最大容量。 */
    fun setMaxCacheSizeBytes(maxCacheSizeBytes: Long): ShortVideoConfig {
        // The size is floored at 8 MB (8388608 bytes), so passing 1 MB stores 8 MB; the default is
        // 536870912 bytes.
        this.maxCacheSizeBytes = maxCacheSizeBytes.coerceAtLeast(8L * 1024L * 1024L)
        return this
    }

    /** 设置预缓存比例。 */
    fun setPreloadCacheRatio(preloadCacheRatio: Float): ShortVideoConfig {
        this.preloadCacheRatio = preloadCacheRatio
        return this
    }

    /** 设置左侧预缓存窗口。 */
    fun setPreloadWindowBefore(preloadWindowBefore: Int): ShortVideoConfig {
        // Negative windows become 0, e.g. -2 stores 0.
        this.preloadWindowBefore = preloadWindowBefore.coerceAtLeast(0)
        return this
    }

    /** 设置右侧预缓存窗口。 */
    fun setPreloadWindowAfter(preloadWindowAfter: Int): ShortVideoConfig {
        this.preloadWindowAfter = preloadWindowAfter.coerceAtLeast(0)
        return this
    }

    /** 设置视频最大分辨率。 */
    fun setMaxVideoSize(width: Int, height: Int): ShortVideoConfig {
        // Each side is floored at 1 on its own, so (0, 720) stores 1 by 720.
        this.maxVideoWidth = width.coerceAtLeast(1)
        this.maxVideoHeight = height.coerceAtLeast(1)
        return this
    }

    /** 设置缓冲相关参数。 */
    fun setBufferDurationsMs(
        minBufferMs: Int,
        maxBufferMs: Int,
        bufferForPlaybackMs: Int,
        bufferForPlaybackAfterRebufferMs: Int,
    ): ShortVideoConfig {
        this.minBufferMs = minBufferMs.coerceAtLeast(250)
        // The maximum is compared against the already clamped minimum, so maxBufferMs is never
        // below minBufferMs; e.g. (100, 200, 50, 50) stores 250, 250, 100 and 100.
        this.maxBufferMs = maxBufferMs.coerceAtLeast(this.minBufferMs)
        // Both start thresholds are floored at 100 ms separately and are not compared with
        // minBufferMs.
        this.bufferForPlaybackMs = bufferForPlaybackMs.coerceAtLeast(100)
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs.coerceAtLeast(100)
        return this
    }

    /** 是否启用后台播放。 */
    fun setEnableBackgroundPlay(enableBackgroundPlay: Boolean): ShortVideoConfig {
        this.enableBackgroundPlay = enableBackgroundPlay
        return this
    }

    /** 设置屏幕常亮。 */
    fun setKeepScreenOnWhilePlaying(keepScreenOnWhilePlaying: Boolean): ShortVideoConfig {
        this.keepScreenOnWhilePlaying = keepScreenOnWhilePlaying
        return this
    }

    /** 设置是否启用双指缩放。 */
    fun setPinchZoomEnabled(pinchZoomEnabled: Boolean): ShortVideoConfig {
        this.pinchZoomEnabled = pinchZoomEnabled
        return this
    }

    /** 设置静音。 */
    fun setMuted(muted: Boolean): ShortVideoConfig {
        this.muted = muted
        return this
    }

    /** 设置倍速。 */
    fun setPlaybackSpeed(playbackSpeed: Float): ShortVideoConfig {
        // Zero or negative speeds fall back to 1f, e.g. -2f stores 1f; positive values are kept as
        // given.
        this.playbackSpeed = if (playbackSpeed <= 0f) 1f else playbackSpeed
        return this
    }

    /** 设置音量百分比。 */
    fun setVolumePercent(volumePercent: Int): ShortVideoConfig {
        // The volume is clamped to 0..100, so 150 stores 100 and -5 stores 0.
        this.volumePercent = volumePercent.coerceIn(0, 100)
        return this
    }

    /** 设置默认封面资源 ID。 */
    fun setDefaultCoverResId(@DrawableRes defaultCoverResId: Int): ShortVideoConfig {
        this.defaultCoverResId = defaultCoverResId
        return this
    }
}
