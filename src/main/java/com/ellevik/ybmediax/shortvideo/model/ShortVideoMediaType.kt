/*
 * Names the media formats the module tells apart and infers one from a URL. DEFAULT means no
 * format was recognised.
 */
package com.ellevik.ybmediax.shortvideo.model

import java.util.Locale

/**
 * Recognizable short-video media formats.
 *
 * 可识别的短视频媒体格式
 */
enum class ShortVideoMediaType {

    /** Resolve from short-video URL by default.
     * 按短视频链接默认解析
     */
    DEFAULT,

    /** MP4 single file.
     * MP4 单文件
     */
    MP4,

    /** HLS m3u8 video.
     * HLS 自适应格式
     */
    HLS,

    /** DASH mpd video.
     * DASH 自适应格式
     */
    DASH;

    companion object {
        /**
         * Parse the media type from the short-video URL.
         * 根据短视频链接解析媒体格式
         */
        @JvmStatic
        fun parse(url: String?): ShortVideoMediaType {
            // Lowercasing with Locale.ROOT makes matching case-insensitive on any device locale. A
            // null URL returns DEFAULT.
            val normalized = url?.lowercase(Locale.ROOT) ?: return DEFAULT
            // The first match wins, so a URL containing both ".m3u8" and ".mp4" resolves to HLS.
            return when {
                ".m3u8" in normalized -> HLS
                ".mpd" in normalized -> DASH
                ".mp4" in normalized || normalized.startsWith("android.resource://") -> MP4
                else -> DEFAULT
            }
        }
    }
}
