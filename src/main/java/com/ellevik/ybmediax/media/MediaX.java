/*
 * Wraps one Android MediaPlayer and adds a playlist of sources, playback speed, looping and
 * deferred commands. The setDataSource overloads queue sources in mDataList and apply the first
 * through setObjData and setSource, which resets the player and starts prepareAsync. The
 * mAtoPrepared counter tracks readiness: the prepared listener and preparedSpinWait raise it, and
 * getPreparedStatus folds it into error, preparing or ready. When the state allows, play, pause
 * and stop post their Sync variants to mHandler; otherwise they poll every 200 ms for up to 8 s.
 * The completion and error callbacks advance the playlist and notify the listener.
 */
package com.ellevik.ybmediax.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ellevik.ybutils.utils.handler.Handler;
import com.ellevik.ybutils.utils.handler.HandlerManage;
import com.ellevik.ybutils.utils.log.LogUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MediaPlayer 封装，支持播放列表、倍速以及在准备完成后再执行播放/暂停/停止操作。
 */
public class MediaX implements
        MediaXCallback,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener {
    /**
     * Polling interval for deferred commands. With the 8000 ms timeout, one wait makes about 40
     * checks before it gives up.
     */
    private static final long WAIT_POLL_DELAY_MS = 200;
    private static final long WAIT_TIMEOUT_MS = 8000;

    /**
     * Playlist in insertion order. mPlayIndex indexes into it, and release clears it.
     */
    private final List<Data> mDataList = new ArrayList<>();
    private final Context mContext;
    /**
     * Readiness counter: -1 is error, 0 or 1 is still preparing, and 2 or more is ready. Read it
     * only through getPreparedStatus, and write it only through initPrepared and the increments in
     * the prepared path.
     */
    private final AtomicInteger mAtoPrepared = new AtomicInteger(0);

    @Nullable
    private MediaPlayer mMediaPlayer;
    private MediaXStatus mStatus;
    private Handler mHandler;
    /**
     * Source last accepted by setSource. checkData compares new sources against it; reset clears
     * it, and initValue does not.
     */
    private Data mCurrentData;

    private int mPlayIndex;//播放索引
    private int mCurrentProgress;//当前进度
    private int mVideoWidth, mVideoHeight;//视频宽度高度

    private boolean isLooping;

    private boolean isPlaying;
    private boolean isResume;//是否需要再次播放操作
    /**
     * Guard flags, so that repeated calls start only one polling chain per command. The finish
     * methods clear them.
     */
    private boolean isPlayWaiting;
    private boolean isPauseWaiting;
    private boolean isStopWaiting;
    private boolean isPreparedWaiting;
    private boolean isProgressWaiting;

    /**
     * Start time of each pending wait. A value of 0 means no wait is running, and isWaitTimedOut
     * never times out a 0.
     */
    private long mPlayOutTimeMillis;
    private long mPauseOutTimeMillis;
    private long mStopOutTimeMillis;

    public MediaX(Context context) {
        mContext = context;
        // init creates mHandler, which every deferred command and every callback path posts to.
        init();
        initMediaPlayer();
    }

    /**
     * 初始化数据
     */
    private void init() {
        mHandler = HandlerManage.create();
        initValue();
    }

    /**
     * 初始化值数据
     */
    private void initValue() {
        // This also drops the status listener, so after release a caller must register it again.
        mStatus = null;
        mDataList.clear();

        mPlayIndex = 0;
        mCurrentProgress = 0;
        mVideoWidth = mVideoHeight = -1;

        isLooping = false;
        isPlaying = false;
        isResume = false;

        // A value of 1 still reads as preparing in getPreparedStatus. Only the prepared callback,
        // which lifts it to 2, makes it ready.
        initPrepared(1);//初始准备状态直接设置为1

        isPlayWaiting = false;
        isPauseWaiting = false;
        isStopWaiting = false;
        isPreparedWaiting = false;
    }

    private boolean checkData(Data data) {
        // Accepts a source only if it is non-null and not equal, by isEq, to the current one.
        // Selecting the same item again is therefore ignored by setSource.
        return data != null && (mCurrentData == null || !mCurrentData.isEq(data));
    }

    private void setSource(Data data) throws IOException {
        if(mMediaPlayer == null || !checkData(data)) return;

        LogUtil.e("MediaX -> setSource:" + data.getData());
        // reset clears the previous source, sets the counter to preparing and fires onReset
        // before the new one is assigned.
        reset();
        mCurrentData = data;
        initPrepared(1);

        Object obj = data.getData();
        if(obj instanceof String) {
            mMediaPlayer.setDataSource(obj.toString());
        }else if(obj instanceof Uri) {
            Uri uri = (Uri)obj;
            Map<String,String> headers = data.getHeaders();
            List<HttpCookie> cookies = data.getCookies();
            if (headers != null) {
                // Cookies are passed only on API 26+ and only when headers are present. In every
                // other case they are dropped and only the headers are used.
                if (cookies != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mMediaPlayer.setDataSource(mContext, uri, headers, cookies);
                }else {
                    mMediaPlayer.setDataSource(mContext, uri, headers);
                }
            } else {
                mMediaPlayer.setDataSource(mContext,uri);
            }
        }else if(obj instanceof FileDescriptor) {
            FileDescriptor fd = (FileDescriptor)obj;
            long offset = data.getOffset(), len = data.getLength();
            try {
                // If either value is -1, the whole descriptor is used instead of a byte range.
                if (offset == -1 || len == -1) {
                    mMediaPlayer.setDataSource(fd);
                } else {
                    mMediaPlayer.setDataSource(fd, offset, len);
                }
            } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                e.printStackTrace();
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                 obj instanceof AssetFileDescriptor) {
            mMediaPlayer.setDataSource((AssetFileDescriptor)obj);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                  obj instanceof MediaDataSource) {
            mMediaPlayer.setDataSource((MediaDataSource)obj);
        }
        // Looping is copied to the player only here, so a later setLooping call takes effect with
        // the next source. A looping player reports no completion, so with a playlist of several
        // items the player does not loop and onCompletion advances through the list instead.
        mMediaPlayer.setLooping(this.isLooping && mDataList.size() <= 1);
        try {
            // Preparation is asynchronous; the prepared listener set in initMediaPlayer reports
            // readiness later.
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if(mCallVideoInfo != null) mCallVideoInfo.onSource(data);
    }

    void setObjData(@NonNull Data obj) {
        // Does nothing when no player exists, for example after release. IOExceptions from the
        // data source are only printed.
        if(mMediaPlayer != null) {
            try { setSource(obj); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 设置播放文件或链接地址<br/>
     * <p>请求网络视频时需要添加权限 => {@link android.Manifest.permission#INTERNET}</p>
     * @param start     是否立即将第一个地址设置为当前播放源(通过{@link #setObjData}设置)
     * @param vs        视频地址列表，已存在的地址不会重复添加
     */
    MediaX setDataSource(boolean start,String... vs) {
        // Empty entries are skipped, and strings already in the list are not added again. Example:
        // list [a] plus (a, b) gives [a, b]. With start set, vs[0], here "a", becomes the source,
        // and mPlayIndex points at it.
        if(vs == null || vs.length <= 0) return this;
        for (String v : vs) {
            if (!TextUtils.isEmpty(v)) {
                boolean isAdd = false;
                for (Data data : mDataList) {
                    if(data != null && v.equals(data.getData())) {
                        isAdd = true;
                        break;
                    }
                }
                if(!isAdd) mDataList.add(new Data(v));
            }
        }
        if(start) {
            Data first = new Data(vs[0]);
            for (int i = 0; i < mDataList.size(); i++) if (mDataList.get(i).isEq(first)) mPlayIndex = i;
            setObjData(first);
        }
        return this;
    }
    /**
     * The public overload always applies the first entry immediately.
     */
    @Override public MediaX setDataSource(String... vs) { return setDataSource(true,vs); }

    /**
     * 设置播放视频地址
     * @param uri Uri[]
     * @return MediaX
     */
    @Override
    public MediaX setDataSource(Uri... uri) {
        // Unlike the String overload, this appends without checking for duplicates.
        if(uri == null || uri.length <= 0) return this;
        mPlayIndex = mDataList.size();//首个新增项
        for (Uri i : uri) {
            mDataList.add(new Data(i));
        }
        setObjData(new Data(uri[0]));
        return this;
    }

    /**
     * 设置播放视频地址
     * @param uri      Uri.
     * @param headers (可选)传入上下文头文件.
     */
    @Override
    public MediaX setDataSource(@NonNull Uri uri,@Nullable Map<String,String> headers) {
        // Single-source overloads apply the source without adding it to the playlist, so on, next
        // and select never reach it.
        setObjData(new Data(uri,headers));
        return this;
    }

    /**
     * 设置播放视频地址
     * @param uri      Uri.
     * @param headers (可选)传入上下文头文件.
     * @param cookies (可选)传入上下文。
     */
    @Override
    public MediaX setDataSource(@NonNull Uri uri,@Nullable Map<String,String> headers,
                                @Nullable List<HttpCookie> cookies) {
        setObjData(new Data(uri,headers,cookies));
        return this;
    }

    /**
     * 设置播放视频地址
     * @param fds FileDescriptor[].
     */
    @Override
    public MediaX setDataSource(FileDescriptor... fds) {
        if(fds == null || fds.length <= 0) return this;
        mPlayIndex = mDataList.size();//首个新增项
        for (FileDescriptor fd : fds) {
            mDataList.add(new Data(fd));
        }
        setObjData(new Data(fds[0]));
        return this;
    }

    /**
     * 设置播放视频地址
     * @param fd     FileDescriptor.
     * @param offset 数据文件的偏移量，以字节为单位。
     * @param length 从数据文件中使用的字节数
     */
    @Override
    public MediaX setDataSource(@NonNull FileDescriptor fd, long offset, long length) {
        setObjData(new Data(fd, offset,length));
        return this;
    }

    /**
     * 设置播放资源(AssetFileDescriptor，同时提供内容的偏移量和长度)
     * @param fds AssetFileDescriptor[]
     */
    @Override
    public MediaX setDataSource(AssetFileDescriptor... fds) {
        if(fds == null || fds.length <= 0) return this;
        mPlayIndex = mDataList.size();//首个新增项
        for (AssetFileDescriptor fd : fds) {
            mDataList.add(new Data(fd));
        }
        setObjData(new Data(fds[0]));
        return this;
    }

    /**
     * 一种允许直接从自定义数据源中查询媒体数据的接口
     * @param dataSources MediaDataSource[]
     */
    @Override
    public MediaX setDataSource(MediaDataSource... dataSources) {
        if(dataSources == null || dataSources.length <= 0) return this;
        mPlayIndex = mDataList.size();//首个新增项
        for (MediaDataSource ds : dataSources) {
            mDataList.add(new Data(ds));
        }
        setObjData(new Data(dataSources[0]));
        return this;
    }

    public Data getCurrentData() { return mCurrentData; }

    @Override
    public void play() {
        LogUtil.e("MediaX -> Play -> isPrepared:" +
                getPreparedStatus() + " | isPlaying:" + isPlaying());
        // When ready, playSync is posted. Otherwise one polling chain starts, and later calls
        // return early until that chain ends.
        if(getPreparedStatus() == 1) mHandler.post(this::playSync);
        else {
            if(this.isPlayWaiting) return;
            this.isPlayWaiting = true;
            pollPlayWhenPrepared();
        }
    }

    private void playSync() {
        if(mMediaPlayer == null) return;
        try {
            // Applying the speed before start means a speed set while stopped takes effect at this
            // start.
            refreshSpeed();
            mMediaPlayer.start();
            isPlaying = true;

            // Starts the once-a-second progress loop unless one is pending; it ends when the
            // isPlaying field turns false.
            updateCurrentPosition();
            if(mCallVideoInfo != null) {
                mCallVideoInfo.onInfo(mMediaPlayer.getCurrentPosition(),
                                      mMediaPlayer.getDuration());
            }
            if(mStatus != null) mStatus.onPlay();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            isPlaying = false;
            callCompletion(false);
        }
    }

    @Override
    public void play(long delayed) {
        // A delay of zero or less plays at once. Otherwise play itself is posted later and runs
        // its readiness check at that time.
        if(delayed <= 0) play();
        else mHandler.post(this::play,delayed);
    }

    @Override
    public void pause() {
        LogUtil.e("MediaX -> Pause -> isPrepared:" +
                getPreparedStatus() + " | isPlaying:" + isPlaying());
        // Pauses only while ready and playing. If called before playback starts, it waits for
        // playback and then pauses, so play followed quickly by pause pauses once the start has
        // happened.
        if(isPlaying()) mHandler.post(this::pauseSync);
        else {
            if(this.isPauseWaiting) return;
            this.isPauseWaiting = true;
            pollPauseWhenPlaying();
        }
    }

    private void pauseSync() {
        if(mMediaPlayer == null) return;
        try {
            mMediaPlayer.pause();
            isPlaying = false;
            if(mStatus != null) mStatus.onPause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        LogUtil.e("MediaX -> Stop -> isPrepared:" +
                getPreparedStatus() + " | isPlaying:" + isPlaying());
        // stop likewise waits up to 8 s for playback to begin before it stops anything.
        if(isPlaying()) mHandler.post(this::stopSync);
        else {
            if(this.isStopWaiting) return;
            this.isStopWaiting = true;
            pollStopWhenPlaying();
        }
    }

    /**
     * 轮询等待直到媒体准备完成后再执行播放操作
     * <p>超过{@link #WAIT_TIMEOUT_MS}后会终止等待，避免资源错误导致无限轮询</p>
     */
    private void pollPlayWhenPrepared() {
        // The start time is taken only on the first poll of a chain, so reposting does not extend
        // the 8 s limit.
        if(mPlayOutTimeMillis == 0) mPlayOutTimeMillis = System.currentTimeMillis();
        mHandler.post(() -> {
            // Checking the flag lets finishPlayWait cancel a poll that is already queued.
            if(!this.isPlayWaiting) return;

            int status = getPreparedStatus();
            // An error state or a timeout ends the wait without playing.
            if(status == -1 || isWaitTimedOut(mPlayOutTimeMillis)) {
                LogUtil.e("MediaX -> Play wait end:" + mAtoPrepared.get());
                finishPlayWait();
                return;
            }

            if(status == 0) pollPlayWhenPrepared();
            else {
                finishPlayWait();
                // Calls play again rather than playSync, so the readiness check runs against the
                // current state.
                play();
            }
        },WAIT_POLL_DELAY_MS);
    }

    /**
     * 轮询等待直到媒体处于播放状态后再执行暂停操作
     * <p>超过{@link #WAIT_TIMEOUT_MS}后会终止等待，避免资源错误导致无限轮询</p>
     */
    private void pollPauseWhenPlaying() {
        if(mPauseOutTimeMillis == 0) mPauseOutTimeMillis = System.currentTimeMillis();
        mHandler.post(() -> {
            if(!this.isPauseWaiting) return;

            int status = getPreparedStatus();
            if(status == -1 || isWaitTimedOut(mPauseOutTimeMillis)) {
                LogUtil.e("MediaX -> Pause wait end:" + mAtoPrepared.get());
                finishPauseWait();
                return;
            }

            // Keeps polling while still preparing or not yet playing. After a timeout, the
            // requested pause is dropped.
            if(status == 0 || !isPlaying()) pollPauseWhenPlaying();
            else {
                finishPauseWait();
                pause();
            }
        },WAIT_POLL_DELAY_MS);
    }

    /**
     * 轮询等待直到媒体处于播放状态后再执行停止操作
     * <p>超过{@link #WAIT_TIMEOUT_MS}后会终止等待，避免资源错误导致无限轮询</p>
     */
    private void pollStopWhenPlaying() {
        if(mStopOutTimeMillis == 0) mStopOutTimeMillis = System.currentTimeMillis();
        mHandler.post(() -> {
            if(!this.isStopWaiting) return;

            int status = getPreparedStatus();
            if(status == -1 || isWaitTimedOut(mStopOutTimeMillis)) {
                LogUtil.e("MediaX -> Stop wait end:" + mAtoPrepared.get());
                finishStopWait();
                return;
            }

            // Same rule as for pause: the stop is carried out only once playback has begun.
            if(status == 0 || !isPlaying()) pollStopWhenPlaying();
            else {
                finishStopWait();
                stop();
            }
        },WAIT_POLL_DELAY_MS);
    }

    /**
     * 判断当前操作等待流程是否超过最大等待时间
     *
     * @param startTimeMillis 等待流程开始时间，0表示未开始等待
     * @return true 表示已超时，需要终止轮询并恢复状态
     */
    private boolean isWaitTimedOut(long startTimeMillis) {
        // Example: a start of 1000 ms and a current time of 9000 ms differ by 8000, which counts
        // as timed out.
        return startTimeMillis > 0 && System.currentTimeMillis() - startTimeMillis >= WAIT_TIMEOUT_MS;
    }

    /** 播放等待流程结束，清空等待标记与时间戳，允许后续重新触发播放等待 */
    private void finishPlayWait() {
        this.isPlayWaiting = false;
        mPlayOutTimeMillis = 0;
    }

    /** 暂停等待流程结束，清空等待标记与时间戳，允许后续重新触发暂停等待 */
    private void finishPauseWait() {
        this.isPauseWaiting = false;
        mPauseOutTimeMillis = 0;
    }

    /** 停止等待流程结束，清空等待标记与时间戳，允许后续重新触发停止等待 */
    private void finishStopWait() {
        this.isStopWaiting = false;
        mStopOutTimeMillis = 0;
    }

    private void stopSync() {
        if(mMediaPlayer == null) return;
        try {
            mMediaPlayer.seekTo(0);
            mMediaPlayer.stop();
            // A stopped player must be prepared again before it can start, so the counter goes
            // back to preparing until the prepared listener makes it ready.
            initPrepared(1);
            mMediaPlayer.prepareAsync();
            isPlaying = false;
            if(mStatus != null) mStatus.onStop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void on() {
        // At index 0 nothing happens. The index changes before select runs, so it stays on the new
        // item even if setSource rejects the source.
        if(mPlayIndex > 0) select(--mPlayIndex);
    }

    @Override
    public void next() {
        // Stops at the last item. Wrapping around happens only in onCompletion when looping is on.
        if(mPlayIndex + 1 < mDataList.size()) select(++mPlayIndex);
    }

    @Override
    public void select(int index) {
        // Out-of-range indexes are ignored and playback is left as it is.
        if(index < 0 || index >= mDataList.size()) return;
        mPlayIndex = index;
        try {
            setSource(mDataList.get(index));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // play runs even when setSource skipped an identical source, and it waits for preparation
        // if needed.
        play();
    }

    /**
     * 恢复播放(与{@link #resumePause()}配合使用)
     */
    public void resumePlay() {
        // Plays only if the previous resumePause found playback running. The flag is consumed, so
        // a second call does nothing.
        if(!this.isResume) return;
        this.isResume = false;
        play();
    }

    /**
     * 暂停播放，若当前正在播放则记录以便{@link #resumePlay()}恢复
     */
    public void resumePause() {
        // The flag is set before pause runs. When nothing was playing, resumePlay stays a no-op.
        if(isPlaying()) this.isResume = true;
        pause();
    }

    @Override
    public void reset() {
        if(mMediaPlayer == null) return;
        try {
            mMediaPlayer.reset();
            // The reset player holds no source: the counter goes back to preparing, and the same
            // source may be set again.
            initPrepared(1);
            mCurrentData = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onReset is reported even when the player reset throws.
        if(mStatus != null) mStatus.onReset();
    }

    @Override
    public void release() {
        // stop may only post or start a poll, so it can run after the player below is released. In
        // that case stopSync returns early on its null check.
        stop();
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mStatus != null) mStatus.onRelease();
        // Resets the playlist, index, flags and status listener. mCurrentData and mCallVideoInfo
        // are kept.
        initValue();
    }

    /**
     * Playback speed, 1 by default. refreshSpeed applies it on API 23+ only.
     */
    private float mSpeed = 1;

    @Override
    public MediaX setSpeed(float speed) {
        mSpeed = speed;
        // A non-zero speed starts a prepared or paused player, so a player that is not playing
        // gets the speed from playSync at its next start.
        if(isPlaying) refreshSpeed();
        return this;
    }
    public float getSpeed() { return mSpeed; }

    @Override
    public MediaX seekTo(int progress) {
        if(mMediaPlayer == null) return this;
        // The requested position is stored even when the player is not ready, and
        // getCurrentProgress returns it until the progress loop overwrites it. The player seeks
        // only when ready.
        this.mCurrentProgress = progress;
        if(getPreparedStatus() != 1) return this;
        try {
            mMediaPlayer.seekTo(progress);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public MediaX setLooping(boolean looping) {
        isLooping = looping;
        return this;
    }

    @Override
    public boolean isLooping() {
        // Reports the player's own looping flag. This can differ from a setLooping value until the
        // next source is set.
        if(mMediaPlayer == null) return false;
        return mMediaPlayer.isLooping();
    }

    @Override
    public boolean isPlaying() {
        // Both checks are needed, because the isPlaying field can still be true after setSource
        // has restarted preparation.
        return getPreparedStatus() == 1 && isPlaying;
    }

    @Override
    public MediaX setOnMediaStatusListener(MediaXStatus status) {
        mStatus = status;
        return this;
    }


    /**
     * Video info callbacks: onSource after each accepted source, onInfo with position and duration
     * in ms on each successful start, and onProgress every second while playing.
     */
    public interface CallVideoInfo {
        void onSource(@NonNull Data data);
        void onInfo(int position,int duration);
        void onProgress(int progress);
    }
    private CallVideoInfo mCallVideoInfo;
    public void setVideoInfoListener(CallVideoInfo info) {
        mCallVideoInfo = info;
    }

    /**
     * 设置播放器音量(非系统音量)
     * @param lVolume 左声道
     * @param rVolume 右声道
     */
    public void setVolume(float lVolume,float rVolume) {
        // Sets the player's own channel volumes, not the system stream volume. Does nothing when
        // there is no player.
        if(mMediaPlayer != null) mMediaPlayer.setVolume(lVolume,rVolume);
    }
    public void setVolume(float volume) { setVolume(volume,volume); }

    /** 获取当前进度 */
    public int getCurrentProgress() { return mCurrentProgress; }

    /** 获取当前音视频宽度 */
    public int getWidth() { return mVideoWidth; }
    /** 获取当前音视频高度 */
    public int getVideoHeight() { return mVideoHeight; }

    /**
     * 初始化媒体播放器。
     * <ul>
     * <li>创建 {@link MediaPlayer} 实例并配置音频属性（Android 5.0+），存在当前资源时重新设置。</li>
     * <li>绑定各类事件监听器（错误、完成、缓冲、准备完成）。</li>
     * </ul>
     * <p>
     * 该方法仅在 {@code mMediaPlayer} 尚未创建时执行。
     */
    void initMediaPlayer() {
        // Only the first call creates a player. After release it is null, so calling this again
        // builds a new player and passes a copy of mCurrentData to setSource.
        if(mMediaPlayer != null) return;
        try {
            mMediaPlayer = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Default AudioAttributes are applied on API 21+.
                AudioAttributes attributes = new AudioAttributes.Builder().build();
                mMediaPlayer.setAudioAttributes(attributes);
            }
            if(mCurrentData != null) setSource(new Data(mCurrentData));
        } catch (Exception e) {
            e.printStackTrace();
            if(mStatus != null) mStatus.onError(-1,-1);
        }
        // All three listeners are this instance, so completion, buffering and error events arrive
        // in the methods below.
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnPreparedListener(mp -> {
            // Example: after setSource the counter is 1, and this increment makes it 2, which
            // reads as ready. If it started at 0, it becomes 1 here, and preparedSpinWait raises
            // it to 2 after 200 ms.
            mAtoPrepared.incrementAndGet();
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            preparedSpinWait();//开启轮询等待加载视频信息
        });
    }

    /**
     * 启动定时任务，更新当前播放进度（间隔1秒）。
     * <p>
     * 在播放状态下，定期获取 {@code mMediaPlayer} 的当前进度，
     * 并通过 {@link #mCallVideoInfo} 的 {@link CallVideoInfo#onProgress(int)} 回调通知上层。
     * 若播放已停止，则退出递归，不再发送消息。
     */
    private void updateCurrentPosition() {
        // Only one progress loop is pending at a time, so repeated starts do not add loops.
        if(isProgressWaiting) return;
        isProgressWaiting = true;
        mHandler.post(() -> {
            isProgressWaiting = false;
            // Checking the field first ends the chain after pause, stop or completion. While not
            // ready, or without a listener, the loop keeps rescheduling without reporting.
            if(!isPlaying) return;
            if(mMediaPlayer != null && mCallVideoInfo != null && isPlaying()) {
                try {
                    mCurrentProgress = mMediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs in finally, so a failed position read still reports the last known
                    // progress and keeps the loop alive.
                    mCallVideoInfo.onProgress(mCurrentProgress);
                    updateCurrentPosition();
                }
                return;
            }
            updateCurrentPosition();
        },1000);
    }

    /**
     * 延时轮询一次等待视频准备完成(即加载具体数据、播放时长等)
     */
    private void preparedSpinWait() {
        LogUtil.d("MediaX -> preparedSpinWait -> mPrepared: " + mAtoPrepared.get());
        // Only one delayed check is pending at a time; further prepared events during the 200 ms
        // window are ignored.
        if(isPreparedWaiting) return;
        isPreparedWaiting = true;
        mHandler.post(() -> {
            // Adds one more step toward 2 and never beyond it. seekTo(0) then rewinds the prepared
            // source to its start.
            if(mAtoPrepared.get() < 2) mAtoPrepared.incrementAndGet();
            LogUtil.d("MediaX -> preparedSpinWait -> Handler -> mPrepared: "
                    + mAtoPrepared.get() + " | isPlaying: " + isPlaying + " | data: " + mCurrentData);
            try {
                if(mMediaPlayer != null) mMediaPlayer.seekTo(0);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                isPreparedWaiting = false;
            }
        },WAIT_POLL_DELAY_MS);
    }

    /**
     * 重新初始化播放资源相关状态标识。
     *
     * @param value 当前媒体状态标记值
     */
    private void initPrepared(int value) {
        //非0值强制设置，0仅在尚未就绪时设置
        if(value != 0 || mAtoPrepared.get() < 2) {
            mAtoPrepared.set(value);
        }
    }

    /**
     * 获取当前播放器的预处理状态。
     *
     * @return -1表示出错，1表示已就绪，0表示正在准备
     */
    private int getPreparedStatus() {
        int status = mAtoPrepared.get();
        // Example: -1 gives -1, 0 and 1 give 0, and 2 or more give 1.
        return status == -1 ? -1 : (status > 1 ? 1 : 0);
    }

    /**
     * 刷新当前MediaPlayer播放倍速。
     * <p>
     * 1、API23 以下版本不支持倍速调整，直接返回<br/>
     * 2、通过{@link MediaPlayer#getPlaybackParams()}获取倍速参数，若不存在则自动创建默认对象<br/>
     * 3、对比最新与当前播放速度值，未发生变更则直接结束方法<br/>
     * 4、若正在播放则临时暂停，为{@link MediaPlayer}设置最新播放倍速<br/>
     * 5、若资源原本处于播放状态，恢复播放
     */
    private void refreshSpeed() {
        try {
            if(mMediaPlayer == null) return;
            // Uses the raw field rather than isPlaying(), so a running player is paused and
            // restarted around the change even while the counter reads not ready.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            PlaybackParams params = mMediaPlayer.getPlaybackParams();
            if(params == null) params = new PlaybackParams();

            //速度相同，无需提交
            if(params.getSpeed() == mSpeed) return;

            // The player is paused while the params change and restarted only if it was playing.
            if(isPlaying) mMediaPlayer.pause();
            mMediaPlayer.setPlaybackParams(params.setSpeed(mSpeed));
            if(isPlaying) mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 当资源播放结束时，将会触发此回调
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        isPlaying = false;
        // Example with looping and three items: completing index 0 moves to index 1 and plays it.
        // Completing index 2 increments to 3, past the end, so release runs instead. Without
        // looping, nothing advances.
        if(isLooping) {
            // A single item is replayed on the same player.
            if (mDataList.size() == 1) play();//播放长度：1
            else {
                //播放长度：>1
                if (mPlayIndex >= mDataList.size()) mPlayIndex = 0;
                if (++mPlayIndex < mDataList.size()) {
                    try {
                        setSource(mDataList.get(mPlayIndex));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    play();
                } else {
                    //资源已全部播放完成
                    release();
                }
            }
        }

        // Reported after any advance. If release ran, mStatus is now null and no callback is made.
        callCompletion(true);
    }

    private void callCompletion(boolean isForceComplete) {
        LogUtil.e("onCompletion -> isForceComplete:" + isForceComplete +
                  " | curProgress:" + mCurrentProgress +
                  " maxProgress:"   + (mMediaPlayer == null ? -1 : mMediaPlayer.getDuration()));
        if(mStatus == null) return;
        // The last argument is true only for a natural completion of the last index, for example
        // index 2 of 3.
        mStatus.onCompletion(mPlayIndex,
                             mDataList.size(),
                (isForceComplete && (mPlayIndex + 1 == mDataList.size())));
    }

    /**
     * 缓冲进度条更新回调，可直接使用系统提供的第二进度条<br/>
     * {@link android.widget.ProgressBar#setSecondaryProgress(int)}
     * @param mp MediaPlayer
     * @param percent 百分比
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Buffered percentage of the stream, passed through unchanged.
        if(mStatus != null) mStatus.onBufferingUpdate(percent);
    }

    /**
     * 错误回调，包括确切的错误和额外的代码来获取更细粒度的信息
     * @param mp  MediaPlayer
     * @param what  错误类型，例如：
     *            {@link MediaPlayer#MEDIA_ERROR_UNKNOWN}
     *            {@link MediaPlayer#MEDIA_ERROR_SERVER_DIED}
     * @param extra 错误额外的代码，例如：
     *            {@link MediaPlayer#MEDIA_ERROR_IO}
     *            {@link MediaPlayer#MEDIA_ERROR_MALFORMED}
     *            {@link MediaPlayer#MEDIA_ERROR_UNSUPPORTED}
     *            {@link MediaPlayer#MEDIA_ERROR_TIMED_OUT}
     * @return 存在状态监听时返回其处理结果，否则停止播放、标记出错并返回 false
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.e("MediaX -> onError -> what:" + what + " | ext:" + extra);
        // The listener's result goes back to MediaPlayer; a false result makes MediaPlayer also
        // call onCompletion.
        if(mStatus != null) return mStatus.onError(what,extra);
        // Without a listener, playback is stopped and the counter is set to -1, which ends any
        // pending play, pause or stop poll.
        stop();
        initPrepared(-1);//标记为出错状态
        return false;
    }
}
