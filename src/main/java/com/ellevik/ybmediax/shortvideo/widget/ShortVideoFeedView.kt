/*
 * Implements a vertically paging short-video feed on ViewPager2 that keeps the item list, drives
 * ShortVideoManager under a per-instance owner key, and reports playback states to a provider.
 * Data changes from setData, addData and skipVideo update the list the adapter shares, then
 * schedule playback; page selection and the idle scroll state schedule it too. All play requests
 * go through one posted runnable, so only the latest one runs. Touch dispatch records an upward
 * swipe made on the last page so a later addData can move to the new page. The host should call
 * onResume, onPause and onDestroy from its lifecycle.
 */
package com.ellevik.ybmediax.shortvideo.widget

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.widget.ViewPager2
import com.ellevik.ybmediax.shortvideo.adapter.ShortVideoFeedAdapter
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.core.ShortVideoDevicePolicy
import com.ellevik.ybmediax.shortvideo.core.ShortVideoManager
import com.ellevik.ybmediax.shortvideo.diagnostics.ShortVideoDiagnostics
import com.ellevik.ybmediax.shortvideo.listener.ShortVideoFeedProvider
import com.ellevik.ybmediax.shortvideo.listener.ShortVideoStateListener
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 可直接 include 到业务页面的短视频推荐流 View。
 * 使用 ViewPager2 纵向分页，并通过 Provider 注入业务数据和交互回调。
 *
 * @param context 上下文
 * @param attrs xml 属性集合。
 * @param defStyleAttr 默认样式 Attr。
 */
class ShortVideoFeedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Key under which this view's player is played, paused, resumed and released in the manager;
     * it is built from the identity hash of this instance.
     */
    private val ownerKey = "short_video_feed_${System.identityHashCode(this)}"

    /**
     * The adapter is built over this same list, so every change here must be followed by the
     * matching notify call before the pager lays out again.
     */
    private val items = ArrayList<ShortVideoItem<*>>()

    val viewPager = ViewPager2(context)
    private val adapter = ShortVideoFeedAdapter(items)
    private var provider: ShortVideoFeedProvider? = null
    private var config = ShortVideoDevicePolicy.applyConservativeDefaults(context, ShortVideoConfig())!!

    /**
     * Set by onPageSelected and directly by setData, skipVideo and scrollToTop; playCurrent clamps
     * it into range before use.
     */
    private var currentPosition = 0
    /**
     * Cleared by onPause and onDestroy; while false, playCurrent does nothing and keepScreenOn
     * stays off.
     */
    private var playbackActive = true
    /**
     * Follows the player callbacks: true only while the player reports playing.
     */
    private var playbackSessionActive = false
    /**
     * Page number handed to onLoadMore, post-incremented on every request and reset to 1 by
     * setData.
     */
    private var nextPage = 1
    /**
     * -1 means no load-more request is pending; otherwise it holds the item count when the request
     * was made, so no new page is asked for until the items change.
     */
    private var loadMoreAdapterSize = -1
    private var pendingPlayReason = "scheduled"
    private val blockedSwipeTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val pendingForwardSwipeTimeoutMs: Long = 10000L   // 10s执行数据拉取如果未返回则该 Swipe 执行失败

    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchMarkedBlockedForwardSwipe = false
    /**
     * -1 means no blocked forward swipe is pending; otherwise it holds the item count seen when
     * the swipe was recorded.
     */
    private var pendingForwardSwipeAdapterSize = -1
    private var pendingForwardSwipeAtMs = 0L

    /**
     * One shared runnable, so removeCallbacks in schedulePlayCurrent cancels any earlier scheduled
     * play before posting the new one.
     */
    private val pendingPlayRunnable = Runnable {
        playCurrent(pendingPlayReason)
    }

    // 视频播放状态监听
    private val stateListener = object : ShortVideoStateListener {
        // 正在等待视频
        override fun onWaiting(item: ShortVideoItem<*>) {
            // Waiting, ended and error end the session, so the screen may turn off until playing
            // resumes.
            playbackSessionActive = false
            syncKeepScreenOn()
            dispatchState(item, "waiting")
        }
        // 视频准备完毕
        override fun onReady(item: ShortVideoItem<*>, readyMs: Long) {
            dispatchState(item, "ready:${readyMs}ms")
        }
        // 视频第一帧渲染完成
        override fun onFirstFrame(item: ShortVideoItem<*>, firstFrameMs: Long) {
            // 隐藏封面视图
            adapter.getHolder(currentPosition)
                ?.takeIf { it.item === item }
                ?.coverView
                ?.visibility = View.GONE

            // The cover is hidden only when the holder at currentPosition still holds this exact
            // item instance, so a late first frame from a page already scrolled away leaves the
            // new page's cover visible; the state is reported either way.
            dispatchState(item, "firstFrame:${firstFrameMs}ms")
        }
        // 播放状态改变
        override fun onPlayingChanged(item: ShortVideoItem<*>, playing: Boolean) {
            playbackSessionActive = playing
            syncKeepScreenOn()
            dispatchState(item, if (playing) "play" else "pause")
        }
        // 视频缓冲中
        override fun onBuffering(item: ShortVideoItem<*>) {
            dispatchState(item, "buffering")
        }
        // 视频播放完成
        override fun onEnded(item: ShortVideoItem<*>) {
            playbackSessionActive = false
            syncKeepScreenOn()
            dispatchState(item, "ended")
        }
        // 视频播放异常
        override fun onError(item: ShortVideoItem<*>?, errorCode: Int, message: String) {
            playbackSessionActive = false
            syncKeepScreenOn()
            // Errors bypass dispatchState and are reported only when an item is known.
            item?.let { provider?.onPlayStateChanged(it, "error:$errorCode/$message") }
        }
    }

    /**
     * Selection only updates the position, notifies the provider and requests more data; playback
     * starts when the scroll state returns to idle.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        // 到达当前页面
        override fun onPageSelected(position: Int) {
            currentPosition = position
            // A pending swipe only matters on the last page, so selecting any earlier page drops
            // it.
            if (position < items.lastIndex) clearPendingForwardSwipe()

            // Load more fires near the end: with 10 items and preloadWindowAfter 2 the threshold
            // is max(0, 10 - 2 - 1) = 7, so selecting 7, 8 or 9 asks for the next page once, until
            // the items change.
            items.getOrNull(position)?.let { provider?.onPageSelected(this@ShortVideoFeedView, position, it) }

            // 接近最后一页进行自动拉取更多
            if (position >= max(0, items.size - config.preloadWindowAfter - 1) && loadMoreAdapterSize != items.size) {
                loadMoreAdapterSize = items.size
                provider?.onLoadMore(this@ShortVideoFeedView, nextPage++)
            }
        }
        // 更改状态
        override fun onPageScrollStateChanged(state: Int) {
            // 等待当前页面稳定再播放
            if (state == ViewPager2.SCROLL_STATE_IDLE) schedulePlayCurrent("settled", 0L)
        }
    }

    init {
        setBackgroundColor(Color.BLACK)
        viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        // One offscreen page keeps the neighbours bound, so their holders can already exist when
        // playCurrent asks the adapter.
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = adapter
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
        ShortVideoManager.get().config = config
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches are only observed here; the result of super is returned unchanged, so nothing is
        // consumed.
        handleBlockedForwardSwipeEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /** 设置Provider */
    fun setProvider(provider: ShortVideoFeedProvider?) = apply {
        this.provider = provider
        // The adapter gets the provider as well and is refreshed so bound pages pick it up.
        adapter.setProvider(provider)
        adapter.notifyProviderChanged()
    }

    /** 设置配置信息 */
    fun setConfig(config: ShortVideoConfig) = apply {
        this.config = config
        adapter.setConfig(config)
        ShortVideoManager.get().config = config
        // The screen flag is recomputed because the new config may turn keep-screen-on off or on.
        syncKeepScreenOn()
    }

    /** 设置视频流数据 */
    fun setData(data: List<ShortVideoItem<*>>) = apply {
        // Snapshots are taken before the shared list changes so DiffUtil compares old against new;
        // the list must be replaced before dispatchUpdatesTo because the adapter reads it.
        val oldItems = ArrayList(items)
        val newItems = ArrayList(data)
        val diffResult = DiffUtil.calculateDiff(ShortVideoDiffCallback(oldItems, newItems))

        items.clear()
        items.addAll(newItems)
        // New data restarts the feed: first page, page counter back to 1, no pending load-more
        // request or swipe.
        currentPosition = 0
        nextPage = 1
        loadMoreAdapterSize = -1
        clearPendingForwardSwipe()
        diffResult.dispatchUpdatesTo(adapter)

        if (items.isEmpty()) {
            playbackSessionActive = false
            syncKeepScreenOn()
            // With no items, nothing can play, so the owner's player is released.
            ShortVideoManager.get().releaseOwner(ownerKey)
        } else {
            viewPager.setCurrentItem(0, false)
            schedulePlayCurrent("setData",0L)
        }
    }

    /** 添加数据 */
    fun addData(data: List<ShortVideoItem<*>>): ShortVideoFeedView = apply {
        if (data.isNotEmpty()) {
            val start = items.size
            items.addAll(data)
            adapter.notifyItemRangeInserted(start, data.size)

            // The policy gets the old and new sizes plus the pending swipe and the current time,
            // and decides which page to show and whether to play it.
            val decision = ShortVideoAppendPagePolicy.resolveAfterAppend(
                currentPosition = currentPosition,
                previousItemCount = start,
                newItemCount = items.size,
                pendingForwardSwipeAdapterSize = pendingForwardSwipeAdapterSize,
                pendingForwardSwipeAtMs = pendingForwardSwipeAtMs,
                nowMs = SystemClock.uptimeMillis(),
                pendingTimeoutMs = pendingForwardSwipeTimeoutMs
            )

            // Any non-empty append consumes the pending swipe, whatever the decision was.
            clearPendingForwardSwipe()
            if (viewPager.currentItem != decision.targetPosition) {
                // The scroll is smooth only when the target is to be played.
                viewPager.setCurrentItem(decision.targetPosition, decision.shouldPlayTarget)
            }

            // This play is delayed 120 ms; the idle callback after the scroll also schedules a
            // play, and whichever is posted last replaces the other.
            if (decision.shouldPlayTarget) schedulePlayCurrent("appendBlockedSwipe", 120L)
        }
    }

    /** 添加数据 */
    fun addData(vararg data: ShortVideoItem<*>): ShortVideoFeedView = addData(data.asList())

    /** 返回当前数据列表 */
    fun getData(): List<ShortVideoItem<*>> = ArrayList(items)

    /** 播放当前视频 */
    fun playCurrent(reason: String) = apply {
        if (playbackActive && items.isNotEmpty()) {
            // currentPosition is clamped because it can lag behind list changes.
            val index = currentPosition.coerceIn(0, items.size - 1)
            adapter.getHolder(index)?.let { holder ->
                val item = items[index]

                ShortVideoManager.get().play(
                    context = context,
                    ownerKey = ownerKey,
                    playerView = holder.playerView,
                    item = item,
                    autoPlay = true,
                    listener = stateListener
                )

                ShortVideoManager.get().preloadWindow(
                    context = context,
                    items = items,
                    currentIndex = index
                )
            } ?: schedulePlayCurrent(reason, 64L)
        }
    }

    /** 跳过视频 */
    fun skipVideo() = apply {
        if (items.isNotEmpty()) {
            val index = currentPosition.coerceIn(0, items.size - 1)
            clearPendingForwardSwipe()
            // The current item is removed and the following pages rebound; with 5 items and index
            // 4, nothing follows, and currentPosition becomes min(4, 3) = 3.
            items.removeAt(index)
            adapter.notifyItemRemoved(index)
            if (index < items.size) adapter.notifyItemRangeChanged(index, items.size - index)

            if (items.isEmpty()) {
                playbackSessionActive = false
                syncKeepScreenOn()
                ShortVideoManager.get().releaseOwner(ownerKey)
            } else {
                currentPosition = min(index, items.size - 1)
                viewPager.setCurrentItem(currentPosition, false)
                schedulePlayCurrent("skip",0L)
            }
        }
    }

    /** 滚动到顶部视频 */
    fun scrollToTop() = apply {
        if (items.isNotEmpty()) {
            currentPosition = 0
            clearPendingForwardSwipe()
            viewPager.setCurrentItem(0, false)
            schedulePlayCurrent("scrollToTop",0L)
        }
    }

    /** 刷新当前数据内容 */
    fun refreshCurrentOverlay() = apply {
        // Only the current page is rebound against the provider.
        if (items.isNotEmpty()) adapter.notifyProviderChanged(currentPosition)
    }

    /** 恢复 */
    fun onResume() {
        playbackActive = true
        ShortVideoManager.get().resume(ownerKey)
        // Resuming the owner continues an existing player; the scheduled play covers a page that
        // changed while paused.
        schedulePlayCurrent("resume",0L)
    }

    /** 暂停 */
    fun onPause() {
        playbackActive = false
        playbackSessionActive = false
        syncKeepScreenOn()
        ShortVideoManager.get().pause(ownerKey)
    }

    /** 销毁 */
    fun onDestroy() {
        playbackActive = false
        playbackSessionActive = false
        syncKeepScreenOn()
        // Pending plays are cancelled before release so no posted runnable starts a player after
        // destroy.
        removeCallbacks(pendingPlayRunnable)
        clearPendingForwardSwipe()
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        adapter.clearAttachedHolders()
        ShortVideoManager.get().releaseOwner(ownerKey)
    }

    /** 获取视频管理器的诊断信息 */
    fun diagnostics(): ShortVideoDiagnostics = ShortVideoManager.get().diagnostics()

    /** 清除缓存 */
    fun clearCache() = ShortVideoManager.get().clearCache(context)

    /** 当前是否因播放而保持屏幕常亮 */
    fun isKeepingScreenOnForPlayback(): Boolean = keepScreenOn

    private fun dispatchState(item: ShortVideoItem<*>, state: String) {
        provider?.onPlayStateChanged(item, state)
    }

    private fun schedulePlayCurrent(reason: String, delayMs: Long) {
        removeCallbacks(pendingPlayRunnable)
        pendingPlayReason = reason
        if (delayMs <= 0L) post(pendingPlayRunnable) else postDelayed(pendingPlayRunnable, delayMs)
    }

    private fun syncKeepScreenOn() {
        // The screen stays on only when the config allows it, the view is active and a player
        // reports playing.
        keepScreenOn = config.keepScreenOnWhilePlaying && playbackActive && playbackSessionActive
    }

    private fun handleBlockedForwardSwipeEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = event.x
                touchDownY = event.y
                touchMarkedBlockedForwardSwipe = false
                clearPendingForwardSwipe()
            }

            MotionEvent.ACTION_MOVE -> {
                // Multi-touch moves are ignored, and once a swipe is marked, the rest of the
                // gesture is skipped until the next down.
                if (event.pointerCount > 1 || touchMarkedBlockedForwardSwipe) return

                val dx = event.x - touchDownX
                val dy = event.y - touchDownY
                // Upward means a negative dy beyond the slop and mostly vertical: with a slop of
                // 24 px, dy = -30 and dx = 10 counts as forward.
                val forwardSwipe = dy < -blockedSwipeTouchSlop && abs(dy) > abs(dx)
                val backwardSwipe = dy > blockedSwipeTouchSlop && abs(dy) > abs(dx)

                if (backwardSwipe) {
                    clearPendingForwardSwipe()
                    return
                }

                if (forwardSwipe && canWaitForBlockedForwardSwipe()) {
                    // The item count is stored so the policy can tell whether the later append
                    // came after this swipe.
                    pendingForwardSwipeAdapterSize = items.size
                    pendingForwardSwipeAtMs = SystemClock.uptimeMillis()
                    touchMarkedBlockedForwardSwipe = true
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                touchMarkedBlockedForwardSwipe = false
            }
        }
    }

    private fun canWaitForBlockedForwardSwipe(): Boolean {
        // A swipe is worth waiting for only on the last page, with data present and a provider
        // able to load more.
        return provider != null && items.isNotEmpty() && currentPosition >= items.lastIndex
    }

    private fun clearPendingForwardSwipe() {
        pendingForwardSwipeAdapterSize = -1
        pendingForwardSwipeAtMs = 0L
    }

    private class ShortVideoDiffCallback(
        private val oldItems: List<ShortVideoItem<*>>,
        private val newItems: List<ShortVideoItem<*>>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size

        override fun getNewListSize(): Int = newItems.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Items match by source id, so a changed url or title is treated as a content change
            // instead of a move.
            return oldItems[oldItemPosition].source.id == newItems[newItemPosition].source.id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]

            return oldItem.source.url == newItem.source.url &&
                    oldItem.source.title == newItem.source.title &&
                    oldItem.source.author == newItem.source.author &&
                    oldItem.source.coverUrl == newItem.source.coverUrl &&
                    oldItem.source.width == newItem.source.width &&
                    oldItem.source.height == newItem.source.height &&
                    oldItem.source.mediaType == newItem.source.mediaType
        }
    }
}
