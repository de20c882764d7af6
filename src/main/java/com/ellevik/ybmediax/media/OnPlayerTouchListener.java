/*
 * Callback for player touch gestures: down, click, long click, double click, and slides by screen
 * side and direction.
 */
package com.ellevik.ybmediax.media;

public interface OnPlayerTouchListener {
    enum Slide {
        LEFT_TOP_AND_BOTTOM,//左侧上下滑动
        RIGHT_TOP_AND_BOTTOM,//右侧上下滑动
        LEFT_AND_RIGHT_OF_LEFT,//左侧左右滑动
        LEFT_AND_RIGHT_OF_RIGHT//右侧左右滑动
    }
    void onDown();
    void onClick();
    void onLongClick();
    void onDoubleClick();
    void onSlide(Slide slide,int value);
}
