/*
 * Declares a cache that maps playback URLs to local files. It is set up by init with an
 * Application and, optionally, a Req and a cache directory path. URLs are queued with add or
 * setDataSource, looked up with get, and dropped with remove or clear. setMaxQueue bounds how many
 * queued links are preloaded.
 */
package com.ellevik.ybmediax.cache;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.ellevik.ybnetworkutil.http.Req;

import java.io.File;
import java.util.LinkedHashSet;

public interface IMediaXCache {
    /**
     * 初始化
     */
    void init(@NonNull Application application);
    void init(@NonNull Application application, @Nullable Req req);
    void init(@NonNull Application application, @Nullable String cachePath);
    void init(@NonNull Application application, @Nullable Req req, @Nullable String cachePath);
    /**
     * 获取音频缓存文件
     * @param url   播放链接
     * @return      播放缓存文件
     */
    File get(String url);
    /**
     * 添加播放链接
     * @param urls  播放链接
     */
    void add(Consumer<Boolean> cb, LinkedHashSet<String> urls);
    /**
     * Single-URL form of the set-based add. In the LinkedHashSet form, links keep their insertion
     * order and duplicates appear only once.
     */
    void add(Consumer<Boolean> cb, String url);
    /**
     * 设置播放源
     * @param url   播放链接
     */
    void setDataSource(String url);
    void setDataSource(Consumer<Boolean> cb, String url);
    /**
     * 移除指定播放链接
     * @param url   播放链接
     */
    void remove(String url);
    /**
     * 清空所有播放链接
     */
    void clear();
    /**
     * 预加载队列数量
     * @param maxQueue  队列数量
     */
    void setMaxQueue(int maxQueue);
}
