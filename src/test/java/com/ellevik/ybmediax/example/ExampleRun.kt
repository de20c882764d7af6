/*
 * Starts the example under Robolectric, the host here, with the device's stand-ins: the feed's
 * decoder and Surface, and MediaPlayer's shadow told the clip's length. It moves to the second
 * page once and prints what the example logged. Run by the README's example command only.
 */
package com.ellevik.ybmediax.example

import com.ellevik.ybmediax.awaitMain
import com.ellevik.ybmediax.installDecoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        installDecoder()
        val clip = File(RuntimeEnvironment.getApplication().filesDir, "clip.mp4")
        javaClass.getResourceAsStream("/clip.mp4")!!.use { input -> clip.writeBytes(input.readBytes()) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(2000, 100))

        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val activity = controller.get()
        awaitMain { "feed clip1: play" in activity.log }
        activity.feed.viewPager.setCurrentItem(1, true)
        awaitMain { "feed clip2: play" in activity.log && activity.log.any { it.startsWith("mediaX: completion") } }
        controller.pause().stop().destroy()
        activity.log.forEach { println("example | $it") }
    }
}
