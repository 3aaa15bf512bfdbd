/*
 * Drives the video component inside a Robolectric page host and checks both what reaches ExoPlayer
 * and which events the page receives. The tests cover attributes and properties, playback to the
 * end and looping, the JS control methods, object-fit sizing, errors, outside audio and focus, and
 * HTTP caching with engine reuse. Every page is built through page, which records the host so
 * tearDown can destroy it. playerOf reaches into the view's engine for state the events do not
 * show.
 */
package uts.sdk.modules.ppVideoPlayer

import android.media.AudioAttributes
import android.media.AudioManager
import android.view.TextureView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PpVideoComponentTest {
    private val hosts = ArrayList<PageHost>()

    private fun page(vararg attrs: Pair<String, Any>) = PageHost(mapOf(*attrs)).also { hosts.add(it) }

    private fun playerOf(h: PageHost) = h.view.field<PpExoEngine>("engine").field<ExoPlayer>("player")

    @After
    fun tearDown() {
        // Destroying each component lets its engine go back for reuse, as the HTTP test shows, so
        // no test leaves a playing engine behind.
        hosts.forEach { it.component.destroy() }
        PageHost.reset()
        // Clears decoder lists cached by one test so they do not carry into the next.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    fun hostCreatesComponentFromPageAttributes() {
        // String values such as "true" and "1" are accepted as booleans: loop "1" ends up as
        // REPEAT_MODE_ONE below.
        val h = page("src" to PageHost.clip, "autoplay" to "true", "loop" to "1", "object-fit" to "cover")
        h.component.updateNativeAttr("muted", true)
        h.component.setProperty("rate", "1.5")
        // A width of 0 ends up as MATCH_PARENT, while the height of 300 is kept.
        h.show(0, 300)
        val engine = h.view.field<PpExoEngine>("engine")
        assertSame(h.view.getChildAt(0) as TextureView, engine.field<TextureView>("textureView"))
        assertEquals(MATCH_PARENT, h.view.layoutParams.width)
        assertEquals(300, h.view.layoutParams.height)
        assertEquals("cover", h.view.field<String>("objectFit"))
        h.runFor(2000) { h.count("play") > 0 }
        val player = engine.field<ExoPlayer>("player")
        assertEquals("file://${PageHost.clip}", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(ExoPlayer.REPEAT_MODE_ONE, player.repeatMode)
        // Setting muted to true shows up as volume 0 rather than as a separate flag.
        assertEquals(0f, player.volume)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun sourcePlaysToEndAndLoopWraps() {
        val h = page("src" to PageHost.clip, "autoplay" to true).show()
        assertTrue(h.runFor(5000) { h.count("ended") > 0 })
        assertEquals(1, h.count("play"))
        // Only ticks after the play event are checked; each reports the clip's 2 second duration,
        // and their times must rise strictly.
        val ticks = h.events.dropWhile { it.first != "play" }.filter { it.first == "timeupdate" }.map { it.second }
        assertTrue(ticks.size >= 5 && ticks.all { it["duration"] == 2.0 })
        assertTrue(ticks.zipWithNext().all { (a, b) -> (b["currentTime"] as Double) > (a["currentTime"] as Double) })
        assertEquals("ended", h.events.last().first)

        val looped = page("src" to PageHost.clip, "autoplay" to true, "loop" to true).show()
        looped.runFor(3000)
        assertEquals(0, looped.count("ended"))
        val times = looped.times("timeupdate")
        // The wrap shows as one tick past 1.5 s followed by a tick at exactly 0.0.
        assertTrue(times.zipWithNext().any { (a, b) -> a > 1.5 && b == 0.0 })
        looped.view.setSrc("/no/such/clip.mp4")
        looped.runFor(100)
        // Switching to a missing file stops playback within 100 ms.
        assertFalse(playerOf(looped).isPlaying)
    }

    @Test
    fun jsMethods() {
        val h = page("src" to PageHost.clip, "autoplay" to true).show()
        // Waits until playback is past 0.5 s, so the seek to 1.5 below moves forward.
        h.runFor(2000) { h.times("timeupdate").lastOrNull() ?: 0.0 > 0.5 }
        h.component.pause()
        val paused = h.count("timeupdate")
        h.component.seek(1.5)
        h.runFor(500)
        // A seek while paused adds no timeupdate ticks and does not start playback.
        assertEquals(paused, h.count("timeupdate"))
        assertFalse(playerOf(h).playWhenReady)
        h.component.play()
        h.runFor(300)
        assertTrue(h.times("timeupdate").drop(paused).all { it >= 1.5 })

        h.component.playbackRate(3)
        assertEquals(3f, playerOf(h).playbackParameters.speed)
        h.component.setRate(0.0)
        // A rate of 0 falls back to normal speed 1 instead of freezing playback.
        assertEquals(1f, playerOf(h).playbackParameters.speed)

        h.component.stop()
        h.runFor(500)
        val stopped = h.count("timeupdate")
        assertFalse(playerOf(h).isPlaying)
        h.component.play()
        // play() after stop() counts as a new start, giving a second play event from near the
        // beginning.
        h.runFor(1000) { h.count("play") == 2 }
        assertEquals(2, h.count("play"))
        assertTrue(h.times("timeupdate").drop(stopped).first() < 0.5)

        h.component.preRender()
        h.runFor(500)
        assertFalse(playerOf(h).playWhenReady)
        // preRender leaves the player paused at 0 with full volume.
        assertEquals(0L, playerOf(h).currentPosition)
        assertEquals(1f, playerOf(h).volume)
        h.component.preRender()
        h.component.play()
        assertTrue(h.runFor(3000) { h.count("ended") > 0 })
        // Volume is still 1 after a second preRender followed by a full playthrough.
        assertEquals(1f, playerOf(h).volume)

        val engine = h.view.field<PpExoEngine>("engine")
        h.component.release()
        // release() hands the engine on, so the next page gets the very same engine.
        assertSame(engine, page().show().view.field<PpExoEngine>("engine"))
    }

    @Test
    fun objectFitSizesTextureFromVideoAndFirstFrameOnce() {
        val h = page("src" to PageHost.clip, "object-fit" to "contain").show().withVideoOutput()
        val texture = h.view.getChildAt(0) as TextureView
        h.component.play()
        h.runFor(5000) { h.count("ended") > 0 }
        assertEquals(1, h.count("firstframe"))
        fun fit(value: String): Pair<Int, Int> {
            h.component.setProperty("objectFit", value)
            h.runFor(40)
            return texture.layoutParams.width to texture.layoutParams.height
        }
        // The view is 1000 by 1000, and these sizes match a frame about 1.78 times as wide as
        // tall: contain keeps the width at 1000 and gives 562, while cover keeps the height at
        // 1000 and gives 1777.
        assertEquals(1000 to 562, fit("contain"))
        assertEquals(1777 to 1000, fit("cover"))
        assertEquals(MATCH_PARENT to MATCH_PARENT, fit("fill"))
        assertEquals(1000 to 1000, texture.width to texture.height)
    }

    @Test
    fun unplayableSourceGivesErrorAndBlankSourceIsIgnored() {
        // The file is deleted at once, so the path names a file that does not exist yet.
        val later = File.createTempFile("later", ".mp4").apply { delete(); deleteOnExit() }
        val h = page("src" to later.path, "autoplay" to true).show()
        assertTrue(h.runFor(8000) { h.count("error") > 0 })
        val error = h.events.first { it.first == "error" }.second
        // 2005 is the media3 code for a missing file.
        assertEquals(2005, error["errCode"])
        assertTrue((error["errMsg"] as String).isNotEmpty())
        File(PageHost.clip).copyTo(later)
        // Once the clip is copied to that path, play() retries the same source and now starts.
        h.component.play()
        assertTrue(h.runFor(2000) { h.count("play") > 0 })

        val kept = page("src" to PageHost.clip).show()
        // A blank src is ignored, so the earlier clip still plays.
        kept.component.updateNativeAttr("src", " ")
        kept.component.play()
        assertTrue(kept.runFor(1000) { kept.count("play") > 0 })
    }

    @Test
    fun outsideAudioPausesAndSuppressesAutoplay() {
        val h = page("src" to PageHost.clip, "autoplay" to true).show()
        val audio = shadowOf(h.activity.application.getSystemService(AudioManager::class.java))
        h.runFor(1000)
        h.component.setProperty("playing", false)
        h.runFor(100)
        // Another app's media playback pauses the player even though it was already paused by the
        // page, and one externalpause is sent.
        audio.setActivePlaybackConfigurationsFor(listOf(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()), true)
        h.runFor(100)
        assertEquals(1, h.count("externalpause"))
        val ticks = h.count("timeupdate")
        h.component.setProperty("autoplay", true)
        h.component.setProperty("playing", true)
        h.runFor(500)
        // While outside audio plays, neither autoplay nor playing=true resumes playback.
        assertEquals(ticks, h.count("timeupdate"))
        audio.setActivePlaybackConfigurationsFor(emptyList())
        h.component.play()
        h.runFor(100)
        assertTrue(h.count("timeupdate") > ticks)

        fun loseFocus() {
            // Uses the listener from the engine's own focus request, so the loss goes exactly
            // where the engine listens.
            audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
            h.runFor(100)
        }
        loseFocus()
        // A focus loss 100 ms after play() is ignored, while one after more than a second of
        // playback pauses and counts.
        assertEquals(1, h.count("externalpause"))
        h.runFor(1000)
        loseFocus()
        assertEquals(2, h.count("externalpause"))
        h.component.play()
        h.runFor(100)
        loseFocus()
        h.component.seek(0.1)
        loseFocus()
        // Losses right after play() and after seek() are ignored too, so playback carries on.
        assertEquals(2, h.count("externalpause"))
        assertTrue(playerOf(h).playWhenReady)
    }

    @Test
    fun httpMediaIsCachedAndEnginesAreReused() {
        val bytes = File(PageHost.clip).readBytes()
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/clip.mp4") { ex ->
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/clip.mp4"
            val h = page("src" to url).show().withVideoOutput()
            h.component.play()
            assertTrue(h.runFor(5000) { h.count("ended") > 0 })
            // After one full playthrough the whole file is in the cache for that URL.
            assertEquals(bytes.size.toLong(), PpPlayerCache.get(h.activity).getCachedBytes(url, 0, bytes.size.toLong()))
            val engine = h.view.field<PpExoEngine>("engine")
            h.component.destroy()
            val next = page().show()
            assertSame(engine, next.view.field<PpExoEngine>("engine"))
            next.component.play()
            next.runFor(500)
            // The reused engine keeps nothing of the old source: with no src, play() sends no
            // events.
            assertEquals(listOf<String>(), next.events.map { it.first })
        } finally {
            server.stop(0)
        }
    }
}
