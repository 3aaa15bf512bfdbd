/*
 * Hosts a pooled playback engine inside a black frame whose only child is a TextureView, and turns
 * the engine's callbacks into named events for an optional EventSink. The engine is taken from
 * PpPlayerPool and bound to the texture during construction, then handed back by destroy. Video
 * size reports, the object-fit mode and the view's own size all feed applyObjectFit, which resizes
 * and centres the texture to letterbox, crop or stretch. Touches pass straight through, so parents
 * such as scrolling lists keep the gestures.
 */
package uts.sdk.modules.ppVideoPlayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 单个「播放视图」：把画面 attach 到唯一的 TextureView。
 *
 * 引擎 [PpExoEngine] 取自全局 [PpPlayerPool]，由 [PpExoEngine.attachTexture] 绑定到本视图。
 */
@SuppressLint("ViewConstructor")
internal class PpVideoView(context: Context) : FrameLayout(context) {

    private val texture = TextureView(context)
    private val engine: PpExoEngine
    /**
     * Null until setEventSink is called and cleared again by destroy; every callback uses a safe
     * call, so events are dropped while no sink is set.
     */
    private var sink: EventSink? = null

    /** `contain` | `cover` | `fill` */
    private var objectFit: String = "contain"
    /**
     * Display size of the current video; zero means unknown, which makes applyObjectFit fall back
     * to filling the view.
     */
    private var videoW = 0f
    private var videoH = 0f

    /**
     * Declared before the init block, so it is already initialised when it is passed to
     * PpPlayerPool.acquire.
     */
    private val engineListener = object : PpExoEngine.Listener {
        override fun onFirstFrame() { sink?.emit("firstframe", 0.0, 0.0, 0, "") }
        override fun onTimeUpdate(positionSec: Double, durationSec: Double) {
            sink?.emit("timeupdate", positionSec, durationSec, 0, "")
        }
        override fun onEnded() { sink?.emit("ended", 0.0, 0.0, 0, "") }
        override fun onBufferingStart() {
            // One buffering start yields two events, waiting first and then bufferingstart.
            sink?.emit("waiting", 0.0, 0.0, 0, "")
            sink?.emit("bufferingstart", 0.0, 0.0, 0, "")
        }
        override fun onBufferingEnd() { sink?.emit("bufferingend", 0.0, 0.0, 0, "") }
        override fun onError(code: Int, message: String) {
            sink?.emit("error", 0.0, 0.0, code, message)
        }
        override fun onExternalPause() { sink?.emit("externalpause", 0.0, 0.0, 0, "") }
        override fun onPlay() { sink?.emit("play", 0.0, 0.0, 0, "") }
        override fun onVideoSize(width: Int, height: Int, pixelRatio: Float, rotationDegrees: Int) {
            // 展示逻辑尺寸 = 像素 * 像素比；旋转 90/270 度时宽高互换
            val pr = if (pixelRatio > 0f) pixelRatio else 1f
            // Only the width is scaled by the pixel ratio. Example: 1280x720 at ratio 1 and
            // rotation 90 is stored as 720 by 1280.
            var dw = width * pr
            var dh = height.toFloat()
            if (rotationDegrees == 90 || rotationDegrees == 270) {
                val t = dw
                dw = dh
                dh = t
            }
            videoW = dw
            videoH = dh
            applyObjectFit()
        }
    }

    init {
        engine = PpPlayerPool.acquire(context, engineListener)
        setBackgroundColor(Color.BLACK)
        // 不拦截点击/长按/焦点
        isClickable = false
        isLongClickable = false
        isFocusable = false
        isFocusableInTouchMode = false
        texture.isClickable = false
        texture.isFocusable = false

        texture.isOpaque = true
        texture.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // 初始铺满并居中，实际宽高由 [applyObjectFit] 计算
        addView(texture, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        engine.attachTexture(texture)
    }

    /**
     * 版式尺寸变更时重算 `TextureView` 布局。
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            applyObjectFit()
        }
    }

    fun setEventSink(s: EventSink?) { this.sink = s }

    fun setObjectFit(fit: String) {
        // The input is lowercased, so "aspectFill" matches "aspectfill". Any unknown value falls
        // back to contain.
        val n = when (fit.trim().lowercase()) {
            "cover", "aspectfill" -> "cover"
            "fill" -> "fill"
            else -> "contain"
        }
        if (n == objectFit) {
            applyObjectFit()
            return
        }
        objectFit = n
        applyObjectFit()
    }

    /** 切换数据源；清空已知视频尺寸，由 onVideoSize 重新上报后再计算 */
    fun setSrc(url: String) {
        // Until onVideoSize reports the new stream, any fit that runs fills the whole view.
        videoW = 0f
        videoH = 0f
        engine.setSrc(url)
    }

    fun hasMedia(): Boolean = engine.hasMedia()
    fun setLoop(v: Boolean) { engine.setLoop(v) }
    fun setMuted(v: Boolean) { engine.setMuted(v) }
    fun setRate(v: Float) { engine.setRate(v) }
    fun play() { engine.play() }
    fun pause() { engine.pause() }
    fun stop() { engine.stop() }
    fun seek(sec: Double) { engine.seek(sec) }

    /** 列表「预渲染」：交由 [PpExoEngine.preRender] 处理 */
    fun preRender() { engine.preRender() }

    /**
     * 解除事件回调，并把引擎交还 [PpPlayerPool]。
     */
    fun destroy() {
        // Dropping the sink first means any callback the engine still delivers emits nothing.
        sink = null
        PpPlayerPool.release(engine, false)
    }

    private fun applyObjectFit() {
        val cw = width
        val ch = height
        // Before the first layout pass the view has no size, so nothing changes; onSizeChanged
        // runs the fit again once it has one.
        if (cw <= 0 || ch <= 0) return
        // 只有 [onVideoSize] 报上了宽高且非 fill 时才按比例定尺寸；否则 MATCH_PARENT
        val wTex: Int
        val hTex: Int
        if (videoW > 1f && videoH > 1f && objectFit != "fill") {
            val vA = videoW / videoH
            val cA = cw.toFloat() / ch.toFloat()
            when (objectFit) {
                "cover" -> {
                    // Cover makes the texture at least as large as the view on both axes and lets
                    // it overflow. Example: a 1080x1920 view with a 1280x720 video (ratios about
                    // 0.56 and 1.78) gets height 1920 and width 3413.
                    if (vA > cA) {
                        hTex = ch
                        wTex = (hTex * vA).toInt().coerceAtLeast(1)
                    } else {
                        wTex = cw
                        hTex = (wTex / vA).toInt().coerceAtLeast(1)
                    }
                }
                else -> {
                    // Contain fits the whole frame inside the view: the same 1080x1920 view and
                    // 1280x720 video give a centred texture 1080 wide and 607 tall, with black
                    // bars from the background.
                    if (vA > cA) {
                        wTex = cw
                        hTex = (wTex / vA).toInt().coerceAtLeast(1)
                    } else {
                        hTex = ch
                        wTex = (hTex * vA).toInt().coerceAtLeast(1)
                    }
                }
            }
        } else {
            wTex = ViewGroup.LayoutParams.MATCH_PARENT
            hTex = ViewGroup.LayoutParams.MATCH_PARENT
        }
        val lp = texture.layoutParams as? LayoutParams
            ?: LayoutParams(wTex, hTex, Gravity.CENTER)
        // Assigning layoutParams requests a new layout, so identical values return early.
        if (lp.width == wTex && lp.height == hTex && lp.gravity == Gravity.CENTER) return
        lp.width = wTex
        lp.height = hTex
        lp.gravity = Gravity.CENTER
        texture.layoutParams = lp
    }

    /**
     * 本视图不拦截也不消费触摸事件；
     * 同时不向父级 `requestDisallowInterceptTouchEvent(true)`，父级仍可拦截。
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    override fun onTouchEvent(ev: MotionEvent): Boolean = false

    /**
     * Returning false means neither this view nor the texture ever handles the gesture, and
     * clearing the disallow flag lets an ancestor intercept it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        parent?.requestDisallowInterceptTouchEvent(false)
        return false
    }

    /**
     * Receives every event through one call; currentTime and duration carry values only for
     * timeupdate, and errCode and errMsg only for error.
     */
    internal abstract class EventSink {
        abstract fun emit(event: String, currentTime: Double, duration: Double, errCode: Int, errMsg: String)
    }
}
