/*
 * Tests ShortVideoSource's builder checks and the media type it picks from the URL, then
 * ShortVideoMedia3Compat building the matching Media3 source for each type. For each type it
 * checks both the cached and the uncached form. One custom cache key must be shared by playback
 * and ranged preload requests.
 */
package com.ellevik.ybmediax.shortvideo

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.ellevik.ybmediax.shortvideo.model.ShortVideoMediaType
import com.ellevik.ybmediax.shortvideo.model.ShortVideoSource
import com.ellevik.ybmediax.shortvideo.utils.ShortVideoMedia3Compat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShortVideoSourceTest {

    @Test
    fun builderRejectsAnEmptyIdOrUrlAndTheTypeFollowsTheUrl() {
        assertThrows(IllegalArgumentException::class.java) { ShortVideoSource.builder("", "a.mp4") }
        assertThrows(IllegalArgumentException::class.java) { ShortVideoSource.builder("a", "") }
        // The extension is read from the path, not the query, and case does not matter:
        // a.M3U8?f=.mp4 is HLS. An android.resource URI counts as MP4, and an unknown extension
        // such as webm gets DEFAULT.
        val types = listOf("http://h/a.M3U8?f=.mp4", "http://h/b.mpd", "http://h/c.mp4", "android.resource://p/1", "http://h/d.webm")
            .map { ShortVideoSource.builder("id", it).build().mediaType }
        assertEquals(listOf(ShortVideoMediaType.HLS, ShortVideoMediaType.DASH, ShortVideoMediaType.MP4,
            ShortVideoMediaType.MP4, ShortVideoMediaType.DEFAULT), types)
        // An explicit mediaType overrides the type guessed from the URL.
        assertEquals(ShortVideoMediaType.DASH,
            ShortVideoSource.builder("id", "http://h/c.mp4").mediaType(ShortVideoMediaType.DASH).build().mediaType)
    }

    @Test
    fun mediaSourcesAreBuiltToMatchTheType() {
        val context = RuntimeEnvironment.getApplication()
        // The cache gets its own 8 MiB folder under the app cache dir.
        val cache = ShortVideoMedia3Compat.createSimpleCache(
            File(context.cacheDir, "sources"), 8L shl 20, StandaloneDatabaseProvider(context))
        try {
            for ((url, type) in listOf("http://h/a.m3u8" to HlsMediaSource::class, "http://h/b.mpd" to DashMediaSource::class,
                "http://h/c.mp4" to ProgressiveMediaSource::class)) {
                val source = ShortVideoSource.builder("id", url).build()
                val factory = ShortVideoMedia3Compat.createCacheDataSourceFactory(context, cache, source.mediaType)
                val cached = ShortVideoMedia3Compat.createMediaSource(context, source, factory)
                assertTrue(type.isInstance(cached))
                assertTrue(type.isInstance(ShortVideoMedia3Compat.createNoCacheMediaSource(context, source)))
                // Playback and preload reach the same cache entries through one key.
                val key = "${source.mediaType.name}:$url"
                assertEquals(key, cached.mediaItem.localConfiguration!!.customCacheKey)
                assertEquals(key, ShortVideoMedia3Compat.createRangeDataSpec(url, key, 0, 1024).key)
            }
        } finally {
            // SimpleCache holds its folder until it is released, so release runs even when an
            // assert fails.
            cache.release()
        }
    }
}
