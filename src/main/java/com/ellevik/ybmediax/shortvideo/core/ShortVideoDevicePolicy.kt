/*
 * On devices that report less than 3 GB of total RAM, lowers a ShortVideoConfig's video size,
 * preload and buffer settings in place, then returns that same instance.
 */
package com.ellevik.ybmediax.shortvideo.core

import android.app.ActivityManager
import android.content.Context
import kotlin.jvm.JvmStatic

/** 根据设备运行内存输出保守默认配置。 */
internal object ShortVideoDevicePolicy {

    /**
     * 总内存低于 3 GB 的设备降低分辨率、预缓存和缓冲参数。
     */
    @JvmStatic
    fun applyConservativeDefaults(
        context: Context?,
        config: ShortVideoConfig?,
    ): ShortVideoConfig? {
        if (context == null || config == null) return config
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memoryInfo)
        // A total of 0 or less becomes 0, which the range check below skips, so an unknown total
        // leaves the config unchanged.
        val totalMemoryMb = if (memoryInfo.totalMem <= 0L) {
            0L
        } else {
            memoryInfo.totalMem / 1024L / 1024L
        }
        // 3071 MB is just under 3 GB. For example, a 2 GB device reports 2048 MB and gets 960x540,
        // a 0.08 ratio and buffers of 750, 5000, 250 and 500 ms, all of which pass the setters'
        // clamps unchanged.
        if (totalMemoryMb in 1L..3071L) {
            config.setMaxVideoSize(960, 540)
                .setPreloadCacheRatio(0.08f)
                .setPreloadWindowBefore(0)
                .setPreloadWindowAfter(1)
                .setBufferDurationsMs(750, 5000, 250, 500)
        }
        return config
    }
}
