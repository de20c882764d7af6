/*
 * Builds the Media3 pieces that short-video playback needs: a size-bounded on-disk LRU cache, a
 * data source factory that reads through and writes to that cache, byte-range DataSpecs, media
 * items, media sources chosen by media type, and a configured ExoPlayer. Where a Media3 signature
 * may be absent, it is looked up by reflection, with a fallback to an older constructor or a
 * manual step. The usual order is createSimpleCache, then createCacheDataSourceFactory with that
 * cache, then createMediaSource with that factory, then setMediaSource on a player from
 * createExoPlayer.
 */
package com.ellevik.ybmediax.shortvideo.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.model.ShortVideoMediaType
import com.ellevik.ybmediax.shortvideo.model.ShortVideoSource
import java.io.File

@OptIn(UnstableApi::class)
object ShortVideoMedia3Compat {

    private const val DATA_SPEC_BUILDER_CLASS =
        "androidx.media3.datasource.DataSpec\$Builder"

    fun createSimpleCache(
        cacheDir: File,
        maxCacheSizeBytes: Long,
        databaseProvider: DatabaseProvider
    ): SimpleCache {
        // One evictor is shared by both constructor paths. Once the total size passes
        // maxCacheSizeBytes, it removes the least recently used spans.
        val evictor = LeastRecentlyUsedCacheEvictor(maxCacheSizeBytes)

        // The database-backed constructor is tried first. It gives null if it is missing or
        // throws, and then the two-argument constructor is used. That one lets its own exceptions
        // reach the caller.
        return createSimpleCacheWithDatabase(
            cacheDir = cacheDir,
            evictor = evictor,
            databaseProvider = databaseProvider
        ) ?: createSimpleCacheLegacy(
            cacheDir = cacheDir,
            evictor = evictor
        )
    }

    fun deleteSimpleCache(
        cacheDir: File?,
        databaseProvider: DatabaseProvider?
    ) {
        // A null or missing directory means there is nothing to delete. databaseProvider may be
        // null and is passed through as is.
        if (cacheDir == null || !cacheDir.exists()) return

        // Prefer Media3's own SimpleCache.delete when available, otherwise wipe the directory.
        val deletedByMedia3 = runCatching {
            // delete is static, so invoke gets null as its target. isSuccess is true only when
            // both the lookup and the call finish without throwing.
            SimpleCache::class.java
                .getMethod(
                    "delete",
                    File::class.java,
                    DatabaseProvider::class.java
                )
                .invoke(null, cacheDir, databaseProvider)
        }.isSuccess

        // The fallback removes only files under cacheDir, through deleteRecursively.
        if (!deletedByMedia3) {
            deleteRecursively(cacheDir)
        }
    }

    fun createCacheDataSourceFactory(
        context: Context,
        cache: SimpleCache,
        mediaType: ShortVideoMediaType
    ): CacheDataSource.Factory {
        // Only the application context reaches the factories, so they never keep a reference to
        // the passed context.
        val applicationContext = context.applicationContext

        // This lets redirects between http and https be followed instead of failing.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)

        // DefaultDataSource sends http(s) URIs to httpFactory and serves local schemes such as
        // file, asset and content itself.
        val upstreamFactory = DefaultDataSource.Factory(
            applicationContext,
            httpFactory
        )

        // The fragment size caps the size of each cache file. Writes are buffered in 256 KiB
        // (262144 bytes) chunks.
        val cacheWriteFactory = CacheDataSink.Factory()
            .setCache(cache)
            .setFragmentSize(resolveCacheFragmentSize(mediaType))
            .setBufferSize(256 * 1024)

        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error makes the rest of the request read
        // from upstream instead of failing.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setCacheWriteDataSinkFactory(cacheWriteFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    @OptIn(UnstableApi::class)
    @SuppressLint("UseKtx")
    fun createRangeDataSpec(
        url: String,
        cacheKey: String,
        position: Long,
        length: Long
    ): DataSpec {
        // Uri.parse is used instead of the KTX toUri, which is why the UseKtx lint is suppressed.
        val uri = Uri.parse(url)

        // The DataSpec.Builder path is tried first. If it yields null, the four-argument
        // constructor is used with the same values.
        return createDataSpecWithBuilder(
            uri = uri,
            cacheKey = cacheKey,
            position = position,
            length = length
        ) ?: createDataSpecWithLegacyConstructor(
            uri = uri,
            cacheKey = cacheKey,
            position = position,
            length = length
        )
    }

    /**
     * Builds the item with createMediaItem so the custom cache key is set, then dispatches on
     * media type like the uncached path.
     */
    fun createMediaSource(
        context: Context,
        source: ShortVideoSource,
        factory: CacheDataSource.Factory
    ): MediaSource {
        return createMediaSource(
            source = source,
            mediaItem = createMediaItem(source),
            factory = factory
        )
    }

    /**
     * Bypasses the cache entirely. The plain DefaultDataSource.Factory here has no cross-protocol
     * redirect setting.
     */
    fun createNoCacheMediaSource(
        context: Context,
        source: ShortVideoSource
    ): MediaSource {
        val factory = DefaultDataSource.Factory(context.applicationContext)
        val mediaItem = createMediaItem(source)

        // HLS and DASH get their dedicated factories. Any other type goes to
        // DefaultMediaSourceFactory, which picks a source from the item's URI.
        return when (source.mediaType) {
            ShortVideoMediaType.HLS -> {
                HlsMediaSource.Factory(factory).createMediaSource(mediaItem)
            }

            ShortVideoMediaType.DASH -> {
                DashMediaSource.Factory(factory).createMediaSource(mediaItem)
            }

            else -> {
                DefaultMediaSourceFactory(factory).createMediaSource(mediaItem)
            }
        }
    }

    fun createMediaItem(source: ShortVideoSource): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(source.title)
            .setArtist(source.author)
            .setArtworkUri(source.coverUrl?.let(Uri::parse))
            .build()

        val builder = MediaItem.Builder()
            .setUri(source.url)
            .setMediaId(source.id)
            .setMediaMetadata(metadata)

        // setCustomCacheKey is not present in every Media3 version, so it is called reflectively.
        runCatching {
            // The key is the media type name, a colon and the URL: HLS with url "v/a.m3u8" gives
            // "HLS:v/a.m3u8". Range DataSpecs must use the same key to reach the same cache
            // entries. Any failure is ignored, and the item is then built without a custom key.
            MediaItem.Builder::class.java
                .getMethod(
                    "setCustomCacheKey",
                    String::class.java
                )
                .invoke(
                    builder,
                    source.mediaType.name + ":" + source.url
                )
        }

        return builder.build()
    }

    fun createExoPlayer(
        context: Context,
        config: ShortVideoConfig,
        listener: Player.Listener
    ): ExoPlayer {
        // DefaultLoadControl.Builder throws unless minBufferMs is at least both playback
        // thresholds and maxBufferMs is at least minBufferMs.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                config.minBufferMs,
                config.maxBufferMs,
                config.bufferForPlaybackMs,
                config.bufferForPlaybackAfterRebufferMs
            )
            .build()

        return ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // The listener is attached before the player is returned, so it receives events
                // from the first call on.
                addListener(listener)
            }
    }

    fun setMediaSource(
        player: ExoPlayer,
        mediaSource: MediaSource
    ) {
        // This only replaces the player's source. It does not call prepare.
        player.setMediaSource(mediaSource)
    }

    /**
     * Returns null on any failure so createSimpleCache can fall back.
     */
    private fun createSimpleCacheWithDatabase(
        cacheDir: File,
        evictor: CacheEvictor,
        databaseProvider: DatabaseProvider
    ): SimpleCache? = runCatching {
        SimpleCache::class.java
            .getConstructor(
                File::class.java,
                CacheEvictor::class.java,
                DatabaseProvider::class.java
            )
            .newInstance(
                cacheDir,
                evictor,
                databaseProvider
            )
    }.getOrNull()

    private fun createSimpleCacheLegacy(
        cacheDir: File,
        evictor: CacheEvictor
    ): SimpleCache {
        // Not wrapped in runCatching: a missing constructor or a construction error propagates.
        return SimpleCache::class.java
            .getConstructor(
                File::class.java,
                CacheEvictor::class.java
            )
            .newInstance(
                cacheDir,
                evictor
            )
    }

    private fun resolveCacheFragmentSize(
        mediaType: ShortVideoMediaType
    ): Long {
        // HLS and DASH cache in 512 KiB (524288 bytes) fragments. Progressive files use 4 MiB
        // (4194304 bytes), so a 10 MB MP4 is stored as fragments of 4, 4 and 2 MB.
        return when (mediaType) {
            ShortVideoMediaType.HLS,
            ShortVideoMediaType.DASH -> {
                512 * 1024L
            }

            else -> {
                4 * 1024 * 1024L
            }
        }
    }

    private fun createDataSpecWithBuilder(
        uri: Uri,
        cacheKey: String,
        position: Long,
        length: Long
    ): DataSpec? = runCatching {
        // Every step runs inside runCatching. A missing class or method, or a failing call, makes
        // the whole function return null.
        val builderClass = Class.forName(DATA_SPEC_BUILDER_CLASS)
        val builder = builderClass
            .getConstructor()
            .newInstance()

        builderClass
            .getMethod(
                "setUri",
                Uri::class.java
            )
            .invoke(builder, uri)

        builderClass
            .getMethod(
                "setKey",
                String::class.java
            )
            .invoke(builder, cacheKey)

        // Long::class.java is the primitive long type, which matches the setPosition(long) and
        // setLength(long) signatures.
        builderClass
            .getMethod(
                "setPosition",
                Long::class.java
            )
            .invoke(builder, position)

        builderClass
            .getMethod(
                "setLength",
                Long::class.java
            )
            .invoke(builder, length)

        // A result that is not a DataSpec throws ClassCastException, which also becomes null.
        builderClass
            .getMethod("build")
            .invoke(builder) as DataSpec
    }.getOrNull()

    @Suppress("DEPRECATION")
    private fun createDataSpecWithLegacyConstructor(
        uri: Uri,
        cacheKey: String,
        position: Long,
        length: Long
    ): DataSpec {
        // Argument order is Uri, position, length, key. Unlike the builder path, exceptions reach
        // the caller.
        return DataSpec::class.java
            .getConstructor(
                Uri::class.java,
                Long::class.java,
                Long::class.java,
                String::class.java
            )
            .newInstance(
                uri,
                position,
                length,
                cacheKey
            )
    }

    /**
     * The cached path uses this. It mirrors the type dispatch in createNoCacheMediaSource.
     */
    private fun createMediaSource(
        source: ShortVideoSource,
        mediaItem: MediaItem,
        factory: CacheDataSource.Factory
    ): MediaSource {
        return when (source.mediaType) {
            ShortVideoMediaType.HLS -> {
                HlsMediaSource.Factory(factory).createMediaSource(mediaItem)
            }

            ShortVideoMediaType.DASH -> {
                DashMediaSource.Factory(factory).createMediaSource(mediaItem)
            }

            else -> {
                DefaultMediaSourceFactory(factory).createMediaSource(mediaItem)
            }
        }
    }

    private fun deleteRecursively(file: File?) {
        if (file == null || !file.exists()) return

        if (file.isDirectory) {
            // Children go first because File.delete fails on a non-empty directory. listFiles
            // returns null for an unreadable directory, and then nothing inside is visited.
            file.listFiles()?.forEach(::deleteRecursively)
        }

        // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
        if (!file.delete()) {
            file.deleteOnExit()
        }
    }
}
