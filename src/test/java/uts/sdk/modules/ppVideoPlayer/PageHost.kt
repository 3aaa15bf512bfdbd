package uts.sdk.modules.ppVideoPlayer

import android.app.Activity
import android.os.Looper
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part, as the example does it: a page's attributes in, the component's events out. */
internal class PageHost(attrs: Map<String, Any>) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = ArrayList<Pair<String, Map<String, Any>>>()
    val component = PpVideoComponent(
        UniSDKInstance(activity).apply { eventListener = { type, params -> events.add(type to params) } },
        AbsVContainer<Any>(),
        AbsComponentData<Any>(attrs)
    )
    val view: PpVideoView get() = component.hostView!!

    fun show(width: Int = 1000, height: Int = 1000): PageHost {
        component.createView()
        component.setHostLayoutParams(view, width, height, 0, 0, 0, 0)
        activity.setContentView(view, view.layoutParams)
        return this
    }

    fun count(type: String) = events.count { it.first == type }

    fun times(type: String) = events.filter { it.first == type }.map { it.second["currentTime"] as Double }

    /** Drives ExoPlayer's threads and Robolectric's clock until [done], at most [maxMs] of that clock. */
    fun runFor(maxMs: Long, done: () -> Boolean = { false }): Boolean {
        repeat((maxMs / 20).toInt()) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        return done()
    }

    companion object {
        val clip: String = File("src/test/resources/clip.mp4").absolutePath

        /** Empties the process-wide pool, so that no engine of an earlier test's app is reused. */
        fun drainPool(activity: Activity) {
            val none = Proxy.newProxyInstance(PpExoEngine::class.java.classLoader, arrayOf(PpExoEngine.Listener::class.java)) { _, _, _ -> null }
            repeat(3) { PpPlayerPool.release(PpPlayerPool.acquire(activity, none as PpExoEngine.Listener), true) }
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
