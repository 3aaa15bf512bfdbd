/*
 * Checks three rules without a page: how PpWeexProps reads loose values, how PpPlayerPool keeps
 * idle engines, and how PpPlaybackScene tells foreign media apart; tearDown clears the
 * process-wide pool, cache and scene after each test.
 */
package uts.sdk.modules.ppVideoPlayer

import android.media.AudioAttributes
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PpRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = PageHost.reset()

    @Test
    fun weexProps_parseEachKindOfValue() {
        // 0.5 reads as false even with default true, "maybe" also gives false, and an empty list
        // keeps the default.
        assertFalse(PpWeexProps.asBool(0.5, true))
        assertTrue(PpWeexProps.asBool(" YES "))
        assertFalse(PpWeexProps.asBool("maybe", true))
        assertTrue(PpWeexProps.asBool(listOf<Any>(), true))
        assertEquals(2f, PpWeexProps.asFloat(-1, 2f))
        assertEquals(2f, PpWeexProps.asFloat("fast", 2f))
        assertEquals(0.5f, PpWeexProps.asFloat("0.5"))
        assertEquals(3.0, PpWeexProps.asDouble("x", 3.0), 0.0)
        assertEquals(1.5, PpWeexProps.asDouble("1.5"), 0.0)
        // Play URLs are trimmed, a bare file name is kept as given, and null reads as empty.
        assertEquals("content://media/1", PpWeexProps.asPlayUrl(" content://media/1 "))
        assertEquals("clip.mp4", PpWeexProps.asPlayUrl("clip.mp4"))
        assertEquals("", PpWeexProps.asPlayUrl(null))
    }

    @Test
    fun pool_keepsTwoIdleEnginesEachOnceAndReleasesTheRest() {
        val (a, b, c) = List(3) { PpExoEngine(app, PageHost.silent) }
        PpPlayerPool.release(a, false)
        // The second release of a is ignored, so b fills the other idle slot, and c, past
        // MAX_IDLE, is released.
        PpPlayerPool.release(a, false)
        PpPlayerPool.release(b, false)
        PpPlayerPool.release(c, false)
        assertTrue(c.field<Boolean>("released"))
        assertFalse(a.field<Boolean>("released"))
        // acquire takes the last engine put in, so b comes before a; the third acquire finds the
        // pool empty and builds a new one.
        assertSame(b, PpPlayerPool.acquire(app, PageHost.silent))
        assertSame(a, PpPlayerPool.acquire(app, PageHost.silent))
        assertTrue(PpPlayerPool.acquire(app, PageHost.silent).let { it !== a && it !== b && it !== c })
    }

    @Test
    fun scene_foreignIsAnActiveMediaPlayerNotRecordedAtLocalPause() {
        val audio = app.getSystemService(AudioManager::class.java)!!
        fun playing(usage: Int) = shadowOf(audio).setActivePlaybackConfigurationsFor(listOf(AudioAttributes.Builder().setUsage(usage).build()))
        playing(AudioAttributes.USAGE_ALARM)
        assertFalse(PpPlaybackScene.isForeign(audio))
        playing(AudioAttributes.USAGE_MEDIA)
        assertTrue(PpPlaybackScene.isForeign(audio))
        // Recording the active player at pause makes it local; clearing the record on play makes
        // it foreign again.
        PpPlaybackScene.onLocalPause(PpPlaybackScene.activeMediaPlayerIds(audio))
        assertFalse(PpPlaybackScene.isForeign(audio))
        PpPlaybackScene.onLocalPlay()
        assertTrue(PpPlaybackScene.isForeign(audio))
    }
}
