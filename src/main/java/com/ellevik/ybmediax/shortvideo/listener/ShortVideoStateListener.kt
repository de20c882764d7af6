package com.ellevik.ybmediax.shortvideo.listener

import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem

/**
 * Short-video playback lifecycle events.
 *
 * 短视频播放生命周期
 */
interface ShortVideoStateListener {

    /** The short-video is waiting.
     * 等待中
     */
    fun onWaiting(item: ShortVideoItem<*>) = Unit

    /** The short-video becomes ready.
     * 就绪完成
     *
     * @param readyMs Time taken until the ready state.
     *                到就绪状态的耗时
     */
    fun onReady(item: ShortVideoItem<*>, readyMs: Long) = Unit

    /** The first frame of the short-video is ready.
     * 首帧就绪
     *
     * @param firstFrameMs Time taken until first-frame rendering.
     *                     到首帧渲染的耗时
     */
    fun onFirstFrame(item: ShortVideoItem<*>, firstFrameMs: Long) = Unit

    /**
     * Play status change.
     * 播放状态变化
     */
    fun onPlayingChanged(item: ShortVideoItem<*>, playing: Boolean) = Unit

    /** The short-video enters buffering.
     * 进入缓冲
     */
    fun onBuffering(item: ShortVideoItem<*>) = Unit

    /** The short-video has finished.
     * 短视频播放结束
     */
    fun onEnded(item: ShortVideoItem<*>) = Unit

    /** The short-video has an error.
     * 短视频播放异常
     */
    fun onError(item: ShortVideoItem<*>?, errorCode: Int, message: String) = Unit
}
