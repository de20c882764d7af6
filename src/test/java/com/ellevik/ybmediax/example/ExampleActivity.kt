/*
 * The library's example, as a host app would write it: a full-screen short-video feed of three
 * clips, and a MediaX playing a local file. It runs under Robolectric here (ExampleRun, the
 * README's example command), so it lives with the tests.
 */
package com.ellevik.ybmediax.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.ellevik.ybmediax.media.MediaX
import com.ellevik.ybmediax.media.MediaXStatus
import com.ellevik.ybmediax.shortvideo.core.ShortVideoConfig
import com.ellevik.ybmediax.shortvideo.listener.ShortVideoFeedProvider
import com.ellevik.ybmediax.shortvideo.model.ShortVideoItem
import com.ellevik.ybmediax.shortvideo.model.ShortVideoSource
import com.ellevik.ybmediax.shortvideo.widget.ShortVideoFeedView
import java.io.File

class ExampleActivity : Activity() {
    val log = mutableListOf<String>()
    lateinit var feed: ShortVideoFeedView
    private lateinit var mediaX: MediaX

    private fun log(line: String) {
        log += line
        Log.i("example", line)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val clip = File(filesDir, "clip.mp4")
        feed = ShortVideoFeedView(this)
        setContentView(feed)
        feed.setProvider(object : ShortVideoFeedProvider {
            override fun onPageSelected(view: ShortVideoFeedView, position: Int, item: ShortVideoItem<*>) =
                log("feed: page $position selected (${item.source.title})")
            override fun onPlayStateChanged(item: ShortVideoItem<*>, state: String) =
                log("feed ${item.source.id}: $state")
        })
        feed.setConfig(ShortVideoConfig().setVolumePercent(80).setPreloadWindowAfter(1))
        feed.setData((1..3).map {
            val source = ShortVideoSource.builder("clip$it", clip.toURI().toString())
                .title("Clip $it").author("ybmediax").build()
            ShortVideoItem(null, source)
        })

        mediaX = MediaX(this).setOnMediaStatusListener(object : MediaXStatus {
            override fun onPlay() = log("mediaX: play")
            override fun onPause() = log("mediaX: pause")
            override fun onStop() = log("mediaX: stop")
            override fun onReset() = log("mediaX: reset")
            override fun onRelease() = log("mediaX: release")
            override fun onCompletion(index: Int, total: Int, isLast: Boolean) =
                log("mediaX: completion $index/$total last=$isLast")
            override fun onBufferingUpdate(percent: Int) = Unit
            override fun onError(what: Int, extra: Int): Boolean {
                log("mediaX: error $what/$extra")
                return true
            }
        })
        mediaX.setDataSource(clip.path)
        mediaX.play()
    }

    override fun onResume() {
        super.onResume()
        feed.onResume()
    }

    override fun onPause() {
        feed.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        feed.onDestroy()
        mediaX.release()
        super.onDestroy()
    }
}
