/*
 * Checks that the short-video feed preloads the page after the current one into the disk cache and
 * cuts that preload off when the page moves away. It also checks that diagnostics report the
 * playing source against that cache and that clearCache empties it. ClipServer serves the clip's
 * bytes and logs start, done and aborted lines, which the tests poll with awaitMain. The server is
 * built on first use and stopped after each test.
 */
package com.ellevik.ybmediax.shortvideo

import com.ellevik.ybmediax.awaitMain
import com.ellevik.ybmediax.shortvideo.cache.ShortVideoCache
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortVideoCacheTest : FeedTestBase() {
    private val server by lazy { ClipServer(clip.readBytes()) }

    @After
    fun stopServer() = server.stop()

    @Test
    fun neighboursArePreloadedAndANewPageCancelsTheOldWindow() {
        // With no window before the current page, the test only watches pages ahead. Index 3 is
        // served from the slow path so that its transfer is still running when the page changes.
        feed.setConfig(ShortVideoConfig().setPreloadWindowBefore(0))
        val items = items(4) { if (it == 3) server.url("slow/clip3.mp4") else server.url("clip$it.mp4") }
        feed.setData(items)
        awaitState("v0:play")
        // Page 1 counts as preloaded only once the cached byte count equals the whole clip length,
        // not merely once a transfer has begun.
        assertTrue(awaitMain { ShortVideoCache.getCachedBytes(activity, items[1].source) == clip.length() })

        feed.viewPager.setCurrentItem(2, true)
        // From page 2, page 3 falls inside the preload window, and this log line shows that its
        // transfer began.
        assertTrue(awaitMain { "start:/slow/clip3.mp4" in server.log })
        // Going back to page 1 moves page 3 out of the window while its slow transfer is still
        // under way.
        feed.viewPager.setCurrentItem(1, true)
        // Once the slow transfer has ended, only what came before the cancel is in the cache.
        assertTrue(awaitMain { server.log.any { it == "done:/slow/clip3.mp4" || it == "aborted:/slow/clip3.mp4" } })
        assertTrue(ShortVideoCache.getCachedBytes(activity, items[3].source) < clip.length())
    }

    @Test
    fun diagnosticsReportThePlayingSourceAndClearCacheEmptiesIt() {
        val url = server.url("clip0.mp4")
        feed.setData(items(1) { url })
        awaitState("v0:play")
        // The playing clip counts as fully cached only once currentCachedBytes reaches the file
        // length, so the asserts below wait for that first.
        assertTrue(awaitMain { feed.diagnostics().currentCachedBytes == clip.length() })
        val diagnostics = feed.diagnostics()
        assertEquals(url, diagnostics.currentUrl)
        assertEquals(1, diagnostics.ownerCount)
        assertTrue(diagnostics.cacheBytes >= clip.length())
        assertTrue(diagnostics.currentCacheHit)
        val text = diagnostics.toString().lines()
        // toString writes one key=value pair per line, so each expected pair must match a whole
        // line.
        assertTrue(text.containsAll(listOf("url=$url", "owners=1", "cacheHit=true", "currentCachedBytes=${clip.length()}")))

        feed.clearCache()
        // cacheBytes drops to zero straight after clearCache, with no wait.
        assertEquals(0L, feed.diagnostics().cacheBytes)

        // Files of an earlier process go too, before this process has opened the cache.
        feed.clearCache()
        // The path must match where the cache lives: the external cache dir when there is one,
        // else the internal one.
        val dir = File(activity.externalCacheDir ?: activity.cacheDir, "ybmediax-short-video")
        File(dir.apply { mkdirs() }, "earlier.exo").writeBytes(ByteArray(16))
        feed.clearCache()
        // The whole directory is removed, not just the planted file.
        assertFalse(dir.exists())
    }
}
