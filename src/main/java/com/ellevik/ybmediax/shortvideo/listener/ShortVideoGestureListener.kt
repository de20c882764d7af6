package com.ellevik.ybmediax.shortvideo.listener

import android.view.MotionEvent
import android.view.View
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem

/**
 * Short-video gesture events.
 *
 * 短视频手势事件
 */
interface ShortVideoGestureListener {

    /**
     * Single-tap gesture.
     * 单击手势
     */
    fun onSingleTap(view: View, event: MotionEvent, item: ShortVideoItem<*>) = Unit

    /**
     * Double-tap gesture.
     * 双击手势
     */
    fun onDoubleTap(view: View, event: MotionEvent, item: ShortVideoItem<*>) = Unit

    /**
     * Long-press gesture.
     * 长按手势
     */
    fun onLongPress(view: View, event: MotionEvent, item: ShortVideoItem<*>) = Unit
}
