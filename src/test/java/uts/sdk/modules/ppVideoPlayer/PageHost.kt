package uts.sdk.modules.ppVideoPlayer

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.cache.Cache
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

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

    /**
     * Gives the view what Robolectric lacks for video: a surface for its TextureView and a fake
     * H.264 decoder, so that frames are decoded and the video size is known.
     */
    fun withVideoOutput(): PageHost {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 160, 90))
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc").setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder("fake.avc", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
        MediaCodecUtil.clearDecoderInfoCache()
        (view.getChildAt(0) as TextureView).setSurfaceTexture(SurfaceTexture(0))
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

        val silent = Proxy.newProxyInstance(PpExoEngine::class.java.classLoader, arrayOf(PpExoEngine.Listener::class.java)) { _, _, _ -> null } as PpExoEngine.Listener

        /**
         * Clears the process-wide state that would outlive a test's app: the pool's engines, the
         * cache in that app's folder and the scene's record.
         */
        fun reset() {
            repeat(3) { PpPlayerPool.release(PpPlayerPool.acquire(RuntimeEnvironment.getApplication(), silent), true) }
            PpPlayerCache.javaClass.getDeclaredField("cache").apply { isAccessible = true }.run {
                (get(null) as Cache?)?.release()
                set(null, null)
            }
            PpPlaybackScene.onLocalPlay()
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
