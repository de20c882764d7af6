/*
 * Contract that MediaX implements for loading sources, controlling playback and querying state.
 * The setDataSource overloads return the player for chaining, and the varargs forms build a
 * playlist whose first entry is loaded. Transport controls act on the current source.
 */
package com.ellevik.ybmediax.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaDataSource;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileDescriptor;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

public interface MediaXCallback {
    /**
     * 设置播放文件或链接地址<br/>
     * <p>请求网络视频时需要添加权限 => {@link android.Manifest.permission#INTERNET}</p>
     * @param vs 一个或多个视频地址，多个地址将组成播放列表
     */
    MediaX setDataSource(String... vs);
    /**
     * 设置播放视频地址
     * @param uri Uri[]
     * @return MediaX
     */
    MediaX setDataSource(Uri... uri);
    /**
     * 设置播放视频地址
     * @param uri     Uri.
     * @param headers (可选)传入上下文头文件.
     */
    MediaX setDataSource(@NonNull Uri uri, @Nullable Map<String,String> headers);
    /**
     * 设置播放视频地址
     * @param uri     Uri.
     * @param headers (可选)传入上下文头文件.
     * @param cookies (可选)传入上下文。
     */
    MediaX setDataSource(@NonNull Uri uri, @Nullable Map<String,String> headers,
                         @Nullable List<HttpCookie> cookies);
    /**
     * 设置播放视频地址
     * @param fds FileDescriptor[].
     */
    MediaX setDataSource(FileDescriptor... fds);
    /**
     * 设置播放视频地址
     * @param fd     FileDescriptor.
     * @param offset 数据文件的偏移量，以字节为单位。
     * @param length 从数据文件中使用的字节数
     */
    MediaX setDataSource(@NonNull FileDescriptor fd, long offset, long length);
    /**
     * 设置播放资源(AssetFileDescriptor，同时提供内容的偏移量和长度)
     * @param fds AssetFileDescriptor[]
     */
    MediaX setDataSource(AssetFileDescriptor... fds);
    /**
     * API >= 23：一种允许直接从自定义数据源中查询媒体数据的接口
     * @param dataSources MediaDataSource[]
     */
    MediaX setDataSource(MediaDataSource... dataSources);

    /**
     * play waits for preparation when the source is not ready yet; play(long) runs it after the
     * given delay in milliseconds.
     */
    void play();
    void play(long delayed);
    /**
     * on and next move one playlist entry back or forward without wrapping; select takes a
     * zero-based playlist index.
     */
    void on();
    void next();
    void select(int index);
    void pause();
    void stop();
    void reset();
    void release();

    /** 设置播放倍速 */
    MediaX setSpeed(float speed);
    /**
     * 调整当前媒体资源播放进度位置。
     * <p>资源未就绪时仅记录目标播放位置；资源已就绪时立即执行播放位置跳转。<p/>
     * @param progress 要设置的目标播放进度位置，单位为毫秒
     */
    MediaX seekTo(int progress);

    /** 设置循环播放 */
    MediaX setLooping(boolean loop);
    /** 获取当前是否循环播放 */
    boolean isLooping();
    /** 获取当前是否正在播放中 */
    boolean isPlaying();

    /**
     * The listener receives play, pause, stop, reset, release, completion, buffering and error
     * events.
     */
    MediaX setOnMediaStatusListener(MediaXStatus status);
}
