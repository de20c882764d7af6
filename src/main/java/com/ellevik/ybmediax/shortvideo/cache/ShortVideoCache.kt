/*
 * Keeps one process-wide Media3 SimpleCache for short videos and builds cache-backed data source
 * factories and media sources on it. getCache opens the cache lazily under cacheLock, in a
 * subdirectory of the external cache dir or of the internal one when that is null, and keeps it
 * until configure or clear releases it. Size queries and media source creation all go through
 * getCache, so any of them opens the cache when none is held.
 */
package com.ellevik.ybmediax.shortvideo.cache

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.source.MediaSource
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.model.ShortVideoMediaType
import com.ellevik.ybmediax.shortvideo.model.ShortVideoSource
import com.ellevik.ybmediax.shortvideo.utils.ShortVideoMedia3Compat
import java.io.File
import kotlin.jvm.JvmStatic

/** 短视频共享缓存。 */
internal object ShortVideoCache {
    private const val CACHE_DIR_NAME = "ybmediax-short-video"
    /**
     * Guards all four fields below, so opening and releasing never overlap and at most one
     * SimpleCache is held.
     */
    private val cacheLock = Any()

    private var cache: SimpleCache? = null
    private var databaseProvider: StandaloneDatabaseProvider? = null
    private var config: ShortVideoConfig = ShortVideoConfig()
    private var cacheDir: File? = null

    /** 更新缓存配置。 */
    @JvmStatic
    fun configure(config: ShortVideoConfig) {
        synchronized(cacheLock) {
            this.config = config
            // The cache is released rather than resized, and the next getCache opens a new one
            // with the new maxCacheSizeBytes.
            cache?.release()
            cache = null
        }
    }

    /** 获取共享 cache。 */
    @JvmStatic
    fun getCache(context: Context): SimpleCache = synchronized(cacheLock) {
        cache ?: run {
            val appContext = context.applicationContext
            // Recorded for clear, which finds the same directory from its context before then.
            val dir = cacheDirOf(appContext).also { cacheDir = it }
            ShortVideoMedia3Compat.createSimpleCache(dir, config.maxCacheSizeBytes, databaseProviderOf(appContext))
                .also { cache = it }
        }
    }

    /** The cache's directory, under the external cache dir or the internal one when that is null. */
    private fun cacheDirOf(appContext: Context) =
        File(appContext.externalCacheDir ?: appContext.cacheDir, CACHE_DIR_NAME)

    /** The database provider, created once and then kept; called under cacheLock. */
    private fun databaseProviderOf(appContext: Context) =
        databaseProvider ?: StandaloneDatabaseProvider(appContext).also { databaseProvider = it }

    /** 获取带缓存的 CacheDataSource.Factory。 */
    @JvmStatic
    fun getCacheDataSourceFactory(
        context: Context,
        mediaType: ShortVideoMediaType,
    ): CacheDataSource.Factory {
        return ShortVideoMedia3Compat.createCacheDataSourceFactory(
            context = context,
            cache = getCache(context),
            mediaType = mediaType,
        )
    }

    /** 使用共享缓存创建 MediaSource。 */
    @JvmStatic
    fun createMediaSource(context: Context, item: ShortVideoItem<*>): MediaSource {
        val source = item.source
        // Exceptions from opening the cache itself are caught here too, not only those from
        // building the source.
        return runCatching {
            val factory = getCacheDataSourceFactory(context, source.mediaType)
            ShortVideoMedia3Compat.createMediaSource(context, source, factory)
        }.getOrElse {
            // 缓存版 MediaSource 创建失败时降级为直连播放。
            ShortVideoMedia3Compat.createNoCacheMediaSource(context, source)
        }
    }

    /** 创建 Media3 MediaItem。 */
    @JvmStatic
    fun createMediaItem(source: ShortVideoSource): MediaItem = ShortVideoMedia3Compat.createMediaItem(source)

    /** 构建缓存 key，格式为“媒体类型:URL”。 */
    @JvmStatic
    fun buildCacheKey(source: ShortVideoSource): String = "${source.mediaType.name}:${source.url}"

    /** 获取当前缓存占用。 */
    @JvmStatic
    fun getCacheBytes(context: Context): Long {
        // Returns 0 when the cache cannot be opened.
        return runCatching { getCache(context).cacheSpace }.getOrDefault(0L)
    }

    /** 查询同一 URL 当前已经落到磁盘缓存中的字节数。 */
    @JvmStatic
    fun getCachedBytes(context: Context, source: ShortVideoSource): Long {
        val spans = runCatching {
            getCache(context).getCachedSpans(buildCacheKey(source))
        }.getOrElse { return 0L }
        // Negative span lengths count as 0; e.g. spans of 4096 and 1024 bytes give 5120.
        return spans.sumOf { span -> span.length.coerceAtLeast(0L) }
    }

    /** 清空缓存。 */
    @JvmStatic
    fun clear(context: Context) {
        synchronized(cacheLock) {
            cache?.release()
            cache = null
            // Deleted after release so no open SimpleCache holds the directory; databaseProvider
            // is kept and reused by the next getCache. Before the first getCache in this process,
            // both come from the context, so an earlier process's files go too.
            val appContext = context.applicationContext
            ShortVideoMedia3Compat.deleteSimpleCache(cacheDir ?: cacheDirOf(appContext), databaseProviderOf(appContext))
            cacheDir = null
        }
    }
}
