/*
 * One playlist entry of MediaX: the source object itself (a String, Uri, FileDescriptor,
 * AssetFileDescriptor or MediaDataSource) with the optional headers and cookies of a Uri and the
 * byte range of a FileDescriptor. An offset or length of -1 means the whole descriptor.
 */
package com.ellevik.ybmediax.media;

import android.content.res.AssetFileDescriptor;
import android.media.MediaDataSource;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.FileDescriptor;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 播放数据源，setSource 按 {@link #getData()} 的类型选择对应的 MediaPlayer.setDataSource。
 */
public class Data {
    private final Object mData;
    private final Map<String,String> mHeaders;
    private final List<HttpCookie> mCookies;
    private final long mOffset;
    private final long mLength;

    private Data(Object data, Map<String,String> headers, List<HttpCookie> cookies,
                 long offset, long length) {
        mData = data;
        mHeaders = headers;
        mCookies = cookies;
        mOffset = offset;
        mLength = length;
    }

    public Data(String path) { this(path, null, null, -1, -1); }
    public Data(Uri uri) { this(uri, null, null, -1, -1); }
    public Data(Uri uri, Map<String,String> headers) { this(uri, headers, null, -1, -1); }
    public Data(Uri uri, Map<String,String> headers, List<HttpCookie> cookies) {
        this(uri, headers, cookies, -1, -1);
    }
    public Data(FileDescriptor fd) { this(fd, null, null, -1, -1); }
    public Data(FileDescriptor fd, long offset, long length) { this(fd, null, null, offset, length); }
    public Data(AssetFileDescriptor fd) { this(fd, null, null, -1, -1); }
    public Data(MediaDataSource dataSource) { this(dataSource, null, null, -1, -1); }
    /** 复制一个数据源 */
    public Data(@NonNull Data data) {
        this(data.mData, data.mHeaders, data.mCookies, data.mOffset, data.mLength);
    }

    /** 获取数据源本身 */
    public Object getData() { return mData; }
    /** 获取请求头(仅 Uri) */
    public Map<String,String> getHeaders() { return mHeaders; }
    /** 获取 Cookie(仅 Uri) */
    public List<HttpCookie> getCookies() { return mCookies; }
    /** 获取偏移量，-1 表示整个文件 */
    public long getOffset() { return mOffset; }
    /** 获取长度，-1 表示整个文件 */
    public long getLength() { return mLength; }

    /**
     * 是否与另一数据源指向同一资源
     * @param data 另一数据源
     */
    public boolean isEq(Data data) {
        return data != null && Objects.equals(mData, data.mData) &&
               mOffset == data.mOffset && mLength == data.mLength;
    }

    @NonNull
    @Override
    public String toString() {
        return "Data{" + mData + (mOffset == -1 ? "" : " @" + mOffset + "+" + mLength) + "}";
    }
}
