/*
 * Listener that a caller hands to MediaX through setOnMediaStatusListener. It hears play, pause,
 * stop, reset, release, completion with the playlist position, buffering progress and errors.
 */
package com.ellevik.ybmediax.media;

public interface MediaXStatus {
    /** 开始播放 */
    void onPlay();
    /** 暂停播放 */
    void onPause();
    /** 停止播放 */
    void onStop();
    /** 播放器已重置 */
    void onReset();
    /** 播放器已释放 */
    void onRelease();
    /**
     * 播放完成
     * @param index  当前播放索引
     * @param total  播放列表长度
     * @param isLast 是否为列表最后一项的自然播放完成
     */
    void onCompletion(int index, int total, boolean isLast);
    /**
     * 缓冲进度
     * @param percent 百分比
     */
    void onBufferingUpdate(int percent);
    /**
     * 播放错误
     * @param what  错误类型
     * @param extra 额外错误码
     * @return 是否已处理，结果返回给 MediaPlayer
     */
    boolean onError(int what, int extra);
}
