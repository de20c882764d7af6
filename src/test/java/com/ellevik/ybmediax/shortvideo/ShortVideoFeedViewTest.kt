/*
 * Drives the short-video feed through paging, skipping, data changes, overlays, gestures,
 * lifecycle, appends after a swipe on the last page, pinch zoom and memory-based defaults. Each
 * test sets items, then waits with awaitState for the provider's recorded state strings such as
 * "v0:play". It then checks the player, the ViewPager position, or what the provider recorded:
 * selections, gestures and load-more calls. Touch input is built from MotionEvents, and idle(ms)
 * lets time pass so that gestures and timeouts based on time can be reached.
 */
package com.ellevik.ybmediax.shortvideo

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ellevik.ybmediax.awaitMain
import com.ellevik.ybmediax.shortvideo.adapter.ShortVideoFeedAdapter
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.core.ShortVideoManager
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.model.ShortVideoSource
import com.ellevik.ybmediax.shortvideo.widget.ShortVideoZoomableFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortVideoFeedViewTest : FeedTestBase() {

    @Test
    fun setDataPlaysPageZeroAndAPageChangeResumesWhereItWasLeft() {
        feed.setData(items(3))
        awaitState("v0:play")
        // A page first reports waiting, then ready and firstFrame, each of which carries a suffix
        // after its name.
        assertEquals("v0:waiting", provider.states.first())
        assertTrue(provider.states.any { it.startsWith("v0:ready:") })
        assertTrue(provider.states.any { it.startsWith("v0:firstFrame:") })
        // Playback must pass one second so that leaving the page has a position worth remembering.
        assertTrue(awaitMain { player()!!.currentPosition > 1000 })

        feed.viewPager.setCurrentItem(1, true)
        awaitState("v1:play")
        assertEquals(1, provider.selected.last())
        // Leaving page 0 stores its position under the source id v0.
        val left = ShortVideoManager.get().getRememberedProgress("v0")
        assertTrue(left > 1000)

        feed.viewPager.setCurrentItem(0, true)
        // times = 2 waits for the second v0:play, the one that follows the return to the page.
        awaitState("v0:play", times = 2)
        // The check uses >= because playback goes on after resuming from the remembered point.
        assertTrue(player()!!.currentPosition >= left)
    }

    @Test
    fun skipScrollToTopAndAnEmptyListRelease() {
        feed.setData(items(3))
        awaitState("v0:play")
        // skipVideo removes the current item from the data, so v1 shifts to page 0 and plays
        // there.
        feed.skipVideo()
        awaitState("v1:play")
        assertEquals(listOf("v1", "v2"), feed.getData().map { it.source.id })

        feed.viewPager.setCurrentItem(1, true)
        awaitState("v2:play")
        feed.scrollToTop()
        // scrollToTop goes back to index 0, which now holds v1, so this is v1's second play.
        awaitState("v1:play", times = 2)
        assertEquals(0, feed.viewPager.currentItem)
        assertEquals(1, feed.diagnostics().ownerCount)

        val exoPlayer = player()!!
        // An empty list drops the owner and releases the player at once; the asserts below run
        // without waiting.
        feed.setData(emptyList())
        assertEquals(0, feed.diagnostics().ownerCount)
        assertTrue(exoPlayer.isReleased)
    }

    @Test
    fun overlayTitleAndGesturesReachTheProvider() {
        // Only v1's title is hidden, so pages 0 and 1 show both visibility cases.
        provider.hiddenTitleId = "v1"
        feed.setData(items(3))
        awaitState("v0:play")
        // Page layout as read here: child 0 is the media layer, child 1 is the title, and child 2
        // is an overlay container whose first child is the label.
        val title = { position: Int -> page(position).getChildAt(1) as TextView }
        val overlay = { position: Int -> (page(position).getChildAt(2) as ViewGroup).getChildAt(0) as TextView }
        assertEquals("title 0\nauthor 0", title(0).text.toString())
        assertEquals(View.VISIBLE, title(0).visibility)
        assertEquals(View.GONE, title(1).visibility)
        assertEquals("overlay:v0", overlay(0).text.toString())

        provider.overlayLabel = "refreshed"
        feed.refreshCurrentOverlay()
        // The half-second wait lets the refresh land; only the current page gets the new label, so
        // page 1 keeps its old one.
        awaitMain(500) { false }
        assertEquals("refreshed:v0", overlay(0).text.toString())
        assertEquals("overlay:v1", overlay(1).text.toString())

        val root = page(0)
        touch(root, 100f to 200f)
        // The first tap is awaited until it is reported, so that it stands alone as a single tap.
        awaitMain(1000) { provider.gestures.isNotEmpty() }
        touch(root, 100f to 200f)
        // Two taps 100 ms apart make a double tap; the 800 ms hold that follows makes a long
        // press.
        idle(100)
        touch(root, 100f to 200f)
        awaitMain(500) { false }
        touch(root, 100f to 200f, holdMs = 800)
        awaitMain(500) { false }
        assertEquals(listOf("tap:v0", "doubleTap:v0", "longPress:v0"), provider.gestures)

        provider.gestures.clear()
        // A 120 px vertical drag is a scroll, so no tap or press reaches the provider.
        touch(root, 100f to 200f, 100f to 260f, 100f to 320f)
        awaitMain(1000) { false }
        assertEquals(emptyList<String>(), provider.gestures)

        // A recycled page bound to an item without a resource cover drops the earlier cover.
        val covered = ShortVideoItem("c", ShortVideoSource.builder("c", clip.toURI().toString())
            .coverUrl("android.resource://${activity.packageName}/${android.R.drawable.ic_media_play}").build())
        // The adapter is driven directly, outside the feed, so that one holder can be bound first
        // to a covered item and then to an uncovered one.
        val adapter = ShortVideoFeedAdapter(listOf(covered, items(1).single()))
        val holder = adapter.onCreateViewHolder(recycler(), 0)
        adapter.onBindViewHolder(holder, 0)
        assertNotNull(holder.coverView.drawable)
        adapter.onBindViewHolder(holder, 1)
        assertNull(holder.coverView.drawable)
    }

    @Test
    fun lifecyclePausesResumesAndReleases() {
        feed.setData(items(2))
        awaitState("v0:play")
        // With the default config, playback keeps the screen on.
        assertTrue(feed.isKeepingScreenOnForPlayback())

        feed.onPause()
        awaitState("v0:pause")
        assertFalse(player()!!.isPlaying)
        assertFalse(feed.isKeepingScreenOnForPlayback())

        feed.onResume()
        assertTrue(awaitMain { player()?.isPlaying == true && feed.isKeepingScreenOnForPlayback() })
        feed.setConfig(ShortVideoConfig().setKeepScreenOnWhilePlaying(false))
        // Turning keep-screen-on off clears the flag at once, even while playing.
        assertFalse(feed.isKeepingScreenOnForPlayback())

        val exoPlayer = player()!!
        feed.onDestroy()
        assertTrue(exoPlayer.isReleased)
        assertNull(player())
    }

    @Test
    fun appendAfterABlockedSwipeMovesToAndPlaysTheFirstNewPage() {
        feed.setData(items(3))
        awaitState("v0:play")
        feed.viewPager.setCurrentItem(2, true)
        awaitState("v2:play")
        // Back and forth before the data arrives asks for no further page.
        feed.viewPager.setCurrentItem(1, true)
        awaitState("v1:play")
        feed.viewPager.setCurrentItem(2, true)
        awaitState("v2:play", times = 2)
        // Reaching the last page asks for more data once; going back and forth to it again adds no
        // further call.
        assertEquals(listOf(1), provider.loadMore)

        // An upward drag on the last page, with no next page to land on, leaves a pending swipe.
        touch(feed, 100f to 300f, 100f to 250f, 100f to 200f)
        // With that swipe pending, the append moves to the first new page, index 3, and plays it.
        feed.addData(items(2, from = 3))
        awaitState("v3:play")
        assertEquals(3, feed.viewPager.currentItem)

        // No swipe pending: the append leaves the page as it is.
        feed.addData(items(1, from = 5))
        awaitMain(1000) { false }
        assertEquals(3, feed.viewPager.currentItem)

        // A swipe older than the 10 s timeout is dropped.
        feed.viewPager.setCurrentItem(5, true)
        awaitState("v5:play")
        touch(feed, 100f to 300f, 100f to 250f, 100f to 200f)
        // idle(11_000) passes the 10 s timeout before the append arrives.
        idle(11_000)
        feed.addData(items(1, from = 6))
        awaitMain(1000) { false }
        assertEquals(5, feed.viewPager.currentItem)
        // No v6 state at all shows the page was never bound for play.
        assertFalse(provider.states.any { it.startsWith("v6:") })
    }

    @Test
    fun pinchZoomScalesTheMediaLayerWhenEnabled() {
        feed.setConfig(ShortVideoConfig().setPinchZoomEnabled(true))
        feed.setData(items(2))
        awaitState("v0:play")
        val zoom = page(0).getChildAt(0) as ShortVideoZoomableFrameLayout
        val media = zoom.getChildAt(0)
        pinch(zoom)
        awaitMain(500) { false }
        // The scale is mirrored onto the media child, and the pinch does not count as a tap or
        // press.
        assertTrue(zoom.getScaleFactor() > 1f)
        assertEquals(zoom.getScaleFactor(), media.scaleX)
        assertEquals(emptyList<String>(), provider.gestures)

        // A full bind, as RecyclerView makes for a recycled page, returns it to 1x.
        @Suppress("UNCHECKED_CAST")
        val adapter = recycler().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.bindViewHolder(recycler().findViewHolderForAdapterPosition(0)!!, 0)
        assertEquals(1f, zoom.getScaleFactor())
        assertEquals(1f, media.scaleX)

        feed.setConfig(ShortVideoConfig())
        // After zoom is disabled, a fresh bind is needed before the pinch so the layer starts at
        // 1x.
        adapter.bindViewHolder(recycler().findViewHolderForAdapterPosition(0)!!, 0)
        pinch(zoom)
        assertEquals(1f, zoom.getScaleFactor())
        assertEquals(1f, media.scaleX)
    }

    /**
     * Sends a two-finger pinch centred on x 150, y 200. The pointers start 40 px apart (spread
     * 20), widen in 13 moves to 300 px apart (spread 150), then lift second finger first.
     */
    private fun pinch(target: View) {
        val down = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, count: Int, spread: Float) {
            val coords = Array(count) { i ->
                MotionEvent.PointerCoords().apply { x = 150f; y = 200f + (if (i == 0) -spread else spread); pressure = 1f; size = 1f }
            }
            // Every event shares the same down time, so together they read as one gesture.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            target.dispatchTouchEvent(event)
            event.recycle()
            idle(16)
        }
        send(MotionEvent.ACTION_DOWN, 1, 20f)
        // Pointer index 1 packed into the action's index bits marks the second finger going down;
        // the same is done for it going up.
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 20f)
        for (spread in 30..150 step 10) send(MotionEvent.ACTION_MOVE, 2, spread.toFloat())
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 150f)
        send(MotionEvent.ACTION_UP, 1, 150f)
    }

    @Test
    fun lowMemoryDevicesGetTheConservativeDefaults() {
        for ((totalGb, expectedWidth) in listOf(2L to 960, 4L to 1280)) {
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // totalMem is in bytes, so shl 30 turns the gigabyte counts 2 and 4 into bytes.
            shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = totalGb shl 30 })
            feed.onDestroy()
            // A new feed is built so that the defaults are chosen again from the faked memory
            // size.
            feed = newFeed()
            feed.setData(items(1))
            // By the second round v0:play is already among the recorded states, so the test waits
            // for its second occurrence.
            awaitState("v0:play", times = if (totalGb == 2L) 1 else 2)
            val config = ShortVideoManager.get().config
            assertEquals(expectedWidth, config.maxVideoWidth)
            // The width reaches the player's track selection too, not just the config.
            assertEquals(expectedWidth, player()!!.trackSelectionParameters.maxVideoWidth)
            if (totalGb == 2L) {
                assertEquals(listOf(540, 0, 1), listOf(config.maxVideoHeight, config.preloadWindowBefore, config.preloadWindowAfter))
                assertEquals(0.08f, config.preloadCacheRatio)
                assertEquals(listOf(750, 5000, 250, 500), listOf(config.minBufferMs, config.maxBufferMs,
                    config.bufferForPlaybackMs, config.bufferForPlaybackAfterRebufferMs))
            }
        }
    }
}
