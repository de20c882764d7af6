package com.ellevik.ybmediax.shortvideo.model

/**
 * A short-video playback item.
 *
 * 短视频项目
 *
 * @param payload Business-defined data object.
 *                业务方自定义数据对象
 */
class ShortVideoItem<T>(
    /** Business-defined data object.
     * 业务方自定义数据对象
     */
    val payload: T?,
    /** Short-video source information.
     * 短视频源信息
     */
    val source: ShortVideoSource
)
