package uts.sdk.modules.ppVideoPlayer

import android.view.TextureView
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PpVideoComponentTest {
    private var host: PageHost? = null

    private fun page(vararg attrs: Pair<String, Any>) = PageHost(mapOf(*attrs)).also { host = it }

    @After
    fun tearDown() {
        host?.let { it.component.destroy(); PageHost.drainPool(it.activity) }
        PpPlaybackScene.onLocalPlay()
    }

    @Test
    fun v1_hostCreatesComponentFromPageAttributes() {
        val h = page("src" to PageHost.clip, "autoplay" to "true", "loop" to "1", "object-fit" to "cover")
        h.component.updateNativeAttr("muted", true)
        h.component.setProperty("rate", "1.5")
        h.show(0, 300)
        val engine = h.view.field<PpExoEngine>("engine")
        assertSame(h.view.getChildAt(0) as TextureView, engine.field<TextureView>("textureView"))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, h.view.layoutParams.width)
        assertEquals(300, h.view.layoutParams.height)
        assertEquals("cover", h.view.field<String>("objectFit"))
        h.runFor(2000) { h.count("play") > 0 }
        val player = engine.field<ExoPlayer>("player")
        assertEquals("file://${PageHost.clip}", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(ExoPlayer.REPEAT_MODE_ONE, player.repeatMode)
        assertEquals(0f, player.volume)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertTrue(player.playWhenReady)
    }
}
