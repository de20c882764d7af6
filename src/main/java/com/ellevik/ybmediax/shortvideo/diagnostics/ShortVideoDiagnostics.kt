/*
 * Captures one read-only snapshot of short-video playback diagnostics: the current source, player
 * and buffer state, preload and owner counts, cache usage and hit status, and elapsed times to
 * each startup milestone. All values are fixed at construction, and toString turns them into a
 * readable multi-line text for display or logging.
 */
package com.ellevik.ybmediax.shortvideo.diagnostics

/**
 * Snapshot of the short-video playback diagnostics.
 *
 * 短视频播放诊断快照
 */
class ShortVideoDiagnostics(
    /** Current short-video URL.
     * 当前短视频链接
     */
    val currentUrl: String?,

    /** Current player state.
     * 当前播放器状态
     */
    val playbackState: Int,

    /** Current buffered percentage.
     * 当前缓冲百分比
     */
    val bufferedPercent: Int,

    /** Current preload queue size.
     * 当前预加载队列长度
     */
    val preloadQueueSize: Int,

    /** Current simultaneous playback owners.
     * 当前同时播放实例数量
     */
    val ownerCount: Int,

    /** Total bytes currently held by the cache.
     * 缓存当前占用总字节数
     */
    val cacheBytes: Long,

    /** Bytes cached for the current short-video URL.
     * 当前短视频链接已缓存字节数
     */
    val currentCachedBytes: Long,

    /** Whether the current short-video was found in the cache.
     * 当前短视频是否命中缓存
     */
    val currentCacheHit: Boolean,

    /** Wait time in milliseconds.
     * 等待时间，单位毫秒
     */
    val waitTimeMs: Long,

    /** Time until ready in milliseconds.
     * 到 ready 的耗时，单位毫秒
     */
    val readyTimeMs: Long,

    /** Time until the first frame in milliseconds.
     * 到首帧渲染的耗时，单位毫秒
     */
    val firstFrameTimeMs: Long,

    /** Time until playback in milliseconds.
     * 到开始播放的耗时，单位毫秒
     */
    val playTimeMs: Long
) {

    /**
     * Emits one key=value pair per line, in a fixed order that differs from the constructor, with
     * waitMs last. There is no trailing newline. Buffered gets a percent sign, so 40 prints as
     * "buffered=40%". A null URL prints as "url=null".
     */
    override fun toString(): String =
        "url=$currentUrl\n" +
            "state=$playbackState\n" +
            "buffered=$bufferedPercent%\n" +
            "preloadQueue=$preloadQueueSize\n" +
            "owners=$ownerCount\n" +
            "cacheBytes=$cacheBytes\n" +
            "currentCachedBytes=$currentCachedBytes\n" +
            "cacheHit=$currentCacheHit\n" +
            "readyMs=$readyTimeMs\n" +
            "firstFrameMs=$firstFrameTimeMs\n" +
            "playMs=$playTimeMs\n" +
            "waitMs=$waitTimeMs"

}
