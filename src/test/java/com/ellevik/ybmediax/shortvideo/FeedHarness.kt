/*
 * What the feed tests share: an Activity holding a ShortVideoFeedView as a host app would, a
 * provider that records what reaches it, the test clip as a file and over HTTP on 127.0.0.1, and
 * touch helpers. The manager and the cache are process-wide, so each test releases them.
 */
package com.ellevik.ybmediax.shortvideo

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ellevik.ybmediax.awaitMain
import com.ellevik.ybmediax.installDecoder
import com.ellevik.ybmediax.shortvideo.core.ShortVideoManager
import com.ellevik.ybmediax.shortvideo.listener.ShortVideoFeedProvider
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.model.ShortVideoSource
import com.ellevik.ybmediax.shortvideo.widget.ShortVideoFeedView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class Recorder : ShortVideoFeedProvider {
    val states = mutableListOf<String>()
    val selected = mutableListOf<Int>()
    val loadMore = mutableListOf<Int>()
    val gestures = mutableListOf<String>()
    var overlayLabel = "overlay"
    var hiddenTitleId: String? = null

    override fun onPlayStateChanged(item: ShortVideoItem<*>, state: String) {
        states += "${item.source.id}:$state"
    }
    override fun onPageSelected(view: ShortVideoFeedView, position: Int, item: ShortVideoItem<*>) {
        selected += position
    }
    override fun onLoadMore(view: ShortVideoFeedView, nextPage: Int) {
        loadMore += nextPage
    }
    override fun onCreateOverlay(parent: ViewGroup): View = TextView(parent.context)
    override fun onBindOverlay(overlay: View, item: ShortVideoItem<*>, position: Int) {
        (overlay as TextView).text = "$overlayLabel:${item.source.id}"
    }
    override fun shouldShowDefaultTitle(item: ShortVideoItem<*>, position: Int) = item.source.id != hiddenTitleId
    override fun onSingleTap(view: View, event: MotionEvent, item: ShortVideoItem<*>) {
        gestures += "tap:${item.source.id}"
    }
    override fun onDoubleTap(view: View, event: MotionEvent, item: ShortVideoItem<*>) {
        gestures += "doubleTap:${item.source.id}"
    }
    override fun onLongPress(view: View, event: MotionEvent, item: ShortVideoItem<*>) {
        gestures += "longPress:${item.source.id}"
    }
}

/** Serves the clip on 127.0.0.1; paths under /slow/ trickle it out. Records each request's end. */
class ClipServer(private val clip: ByteArray) {
    val log = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val slow = path.startsWith("/slow/")
            log += "start:$path"
            exchange.sendResponseHeaders(200, clip.size.toLong())
            try {
                exchange.responseBody.use { body ->
                    clip.asList().chunked(if (slow) 256 else clip.size).forEach {
                        body.write(it.toByteArray())
                        body.flush()
                        if (slow) Thread.sleep(100)
                    }
                }
                log += "done:$path"
            } catch (e: IOException) {
                log += "aborted:$path"
            }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    fun stop() = server.stop(0)
}

open class FeedTestBase {
    protected lateinit var activity: Activity
    protected lateinit var feed: ShortVideoFeedView
    protected val provider = Recorder()
    protected lateinit var clip: File

    @Before
    fun setUpFeed() {
        installDecoder()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        clip = File(activity.cacheDir, "clip.mp4")
        javaClass.getResourceAsStream("/clip.mp4")!!.use { input -> clip.writeBytes(input.readBytes()) }
        feed = newFeed()
    }

    @After
    fun tearDownFeed() {
        feed.onDestroy()
        ShortVideoManager.get().releaseAll()
        ShortVideoManager.get().clearAllProgress()
        feed.clearCache()
    }

    protected fun newFeed() = ShortVideoFeedView(activity).also {
        activity.setContentView(it)
        it.setProvider(provider)
    }

    protected fun items(count: Int, from: Int = 0, url: (Int) -> String = { clip.toURI().toString() }) =
        (from until from + count).map {
            ShortVideoItem("payload$it", ShortVideoSource.builder("v$it", url(it)).title("title $it").author("author $it").build())
        }

    protected fun awaitState(state: String, times: Int = 1) =
        assertTrue("$state in ${provider.states}", awaitMain { provider.states.count { it == state } >= times })

    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun recycler() = feed.viewPager.getChildAt(0) as RecyclerView

    /** The page's root: the zoom container, the title and the overlay container, in that order. */
    protected fun page(position: Int) = recycler().findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup

    protected fun player() = findPlayerView(feed)?.player as ExoPlayer?

    private fun findPlayerView(view: View): PlayerView? = when {
        view is PlayerView && view.player != null -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findPlayerView(view.getChildAt(it)) }
        else -> null
    }

    /** Sends a one-finger gesture through [target]: down at the first point, moves, up at the last. */
    protected fun touch(target: View, vararg points: Pair<Float, Float>, holdMs: Long = 0) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, point: Pair<Float, Float>) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point.first, point.second, 0)
            target.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, points.first())
        if (holdMs > 0) idle(holdMs)
        points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, points.last())
    }
}
