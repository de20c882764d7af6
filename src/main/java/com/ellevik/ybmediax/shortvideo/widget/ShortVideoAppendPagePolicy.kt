/*
 * Decides, after addData, which page the feed shows and whether it plays it. An upward swipe that
 * was blocked on the last page is pending while its recorded item count is the count before the
 * append, the view is still on that last page and no more than pendingTimeoutMs has passed; then
 * the first new page is shown and played. Otherwise the current page stays and nothing new starts.
 */
package com.ellevik.ybmediax.shortvideo.widget

/** 追加数据后的翻页策略。 */
internal object ShortVideoAppendPagePolicy {

    /**
     * The page to show and whether to play it.
     *
     * 追加后的目标页及是否播放
     */
    class Decision(val targetPosition: Int, val shouldPlayTarget: Boolean)

    fun resolveAfterAppend(
        currentPosition: Int,
        previousItemCount: Int,
        newItemCount: Int,
        pendingForwardSwipeAdapterSize: Int,
        pendingForwardSwipeAtMs: Long,
        nowMs: Long,
        pendingTimeoutMs: Long
    ): Decision {
        val swipePending = pendingForwardSwipeAdapterSize >= 0 &&
                pendingForwardSwipeAdapterSize == previousItemCount &&
                currentPosition == previousItemCount - 1 &&
                newItemCount > previousItemCount &&
                nowMs - pendingForwardSwipeAtMs <= pendingTimeoutMs
        return if (swipePending) {
            Decision(targetPosition = previousItemCount, shouldPlayTarget = true)
        } else {
            Decision(targetPosition = currentPosition, shouldPlayTarget = false)
        }
    }
}
