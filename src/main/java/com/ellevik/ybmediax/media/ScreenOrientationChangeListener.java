/*
 * Callback reporting a screen orientation change as old and new values.
 */
package com.ellevik.ybmediax.media;

public interface ScreenOrientationChangeListener {
    /**
     * 屏幕方向改变回调
     * @param old 旧的方向值
     * @param val 改变后的方向值
     */
    void onOrientationChange(int old,int val);
}
