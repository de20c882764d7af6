/*
 * Callbacks through which a player reports playing, pausing, completion and errors.
 */
package com.ellevik.ybmediax.audio;

public interface OnAudioStatusListener {
    void onPlayed();
    void onPaused();
    void onCompleted();
    boolean onError(Exception e);
}
