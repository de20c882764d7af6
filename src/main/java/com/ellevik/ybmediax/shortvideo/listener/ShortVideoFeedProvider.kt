package com.ellevik.ybmediax.shortvideo.listener

import android.view.View
import android.view.ViewGroup
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.widget.ShortVideoFeedView

/**
 * Business provider for customizing the short-video feed.
 *
 * 短视频模块业务扩展
 */
interface ShortVideoFeedProvider : ShortVideoGestureListener {

    /** Creates a single feed overlay.
     * 创建单个短视频浮层
     */
    fun onCreateOverlay(parent: ViewGroup): View? = null

    /** Binds data to the feed overlay.
     * 绑定短视频浮层数据
     */
    fun onBindOverlay(overlay: View, item: ShortVideoItem<*>, position: Int) = Unit

    /** Whether the default title should be shown.
     * 是否显示默认标题
     */
    fun shouldShowDefaultTitle(item: ShortVideoItem<*>, position: Int): Boolean = true

    /** The short-video page is selected.
     * 短视频页选中回调
     */
    fun onPageSelected(
        view: ShortVideoFeedView,
        position: Int,
        item: ShortVideoItem<*>
    ) = Unit

    /** More data needs to be loaded.
     * 需要加载更多回调
     *
     * @param nextPage Next page number. 下一页页码
     */
    fun onLoadMore(view: ShortVideoFeedView, nextPage: Int) = Unit

    /** Play status change.
     * 播放状态变化回调
     */
    fun onPlayStateChanged(item: ShortVideoItem<*>, state: String) = Unit
}
