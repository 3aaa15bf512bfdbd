/*
 * Bridges a uni-app component to a PpVideoView host and keeps the requested playback settings in
 * fields, so they are not lost while the host view does not yet exist. Attributes arrive through
 * several framework entry points: property maps, attribute maps, single named keys and annotated
 * setters. All of them end in the apply* methods, which record the value and forward it to
 * hostView when there is one. onHostViewInitialized reads the DOM attributes, replays the stored
 * settings onto the new view, and then starts playback if it was requested. Events raised by the
 * view are rebuilt into payload maps and fired to the page.
 */
package uts.sdk.modules.ppVideoPlayer

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.feature.uniapp.ui.component.UniComponentProp

internal class PpVideoComponent(
    instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    data: AbsComponentData<*>
) : UniComponent<PpVideoView>(instance, parent, data) {

    /**
     * Playback intent. Set by a true playing or autoplay value, load() and play(); cleared by a
     * false playing value, pause(), stop() and an external pause.
     */
    private var wantPlaying = false
    /**
     * While true, applyPlaying and applyAutoplay ignore true values and applySrc does not start
     * playback. Only play() and load() reset it to false.
     */
    private var suppressAutoPlay = false
    /**
     * Last non-blank URL accepted by applySrc. A blank value means there is nothing to play.
     * stop() resets it, so passing the same URL again later is not skipped as a duplicate.
     */
    private var lastSrc = ""
    /**
     * These four fields are stored even when hostView is null, so onHostViewInitialized can push
     * them onto the view once it is created.
     */
    private var pendingLoop = false
    private var pendingMuted = false
    private var pendingRate = 1f
    /**
     * After applyObjectFit runs, this holds only "fill", "cover" or "contain".
     */
    private var pendingFit = "contain"

    override fun initComponentHostView(context: Context): PpVideoView {
        return PpVideoView(context).apply {
            setEventSink(object : PpVideoView.EventSink() {
                override fun emit(
                    event: String,
                    currentTime: Double,
                    duration: Double,
                    errCode: Int,
                    errMsg: String
                ) {
                    // The same four values go both under "detail" and at the top level of the
                    // payload, so a handler can read them from either place.
                    val detail = HashMap<String, Any>()
                    detail["currentTime"] = currentTime
                    detail["duration"] = duration
                    detail["errCode"] = errCode
                    detail["errMsg"] = errMsg
                    val payload = HashMap<String, Any>()
                    payload["detail"] = detail
                    payload["currentTime"] = currentTime
                    payload["duration"] = duration
                    payload["errCode"] = errCode
                    payload["errMsg"] = errMsg
                    // Only "externalpause" changes component state here. Every event, including
                    // that one, is still forwarded by fireEvent.
                    when (event) {
                        // A pause from outside the component keeps autoplay from restarting playback
                        "externalpause" -> {
                            wantPlaying = false
                            suppressAutoPlay = true
                        }
                    }
                    fireEvent(event, payload)
                }
            })
        }
    }

    /**
     * Order matters here. Attributes are read first so lastSrc and the pending fields are current.
     * Settings are pushed before setSrc, and play is called last, only when a source exists,
     * playback was requested and it is not suppressed.
     */
    override fun onHostViewInitialized(host: PpVideoView) {
        super.onHostViewInitialized(host)
        applyAttrFromDom()
        host.setLoop(pendingLoop)
        host.setMuted(pendingMuted)
        host.setRate(pendingRate)
        host.setObjectFit(pendingFit)
        if (lastSrc.isNotBlank()) {
            host.setSrc(lastSrc)
        }
        if (wantPlaying && !suppressAutoPlay && lastSrc.isNotBlank()) {
            host.play()
        }
        Log.w(
            "PPVIDEO",
            "host_ready srcEmpty=${lastSrc.isBlank()} playing=${wantPlaying} ${host.width}x${host.height}"
        )
    }

    override fun setHostLayoutParams(
        host: PpVideoView,
        width: Int,
        height: Int,
        left: Int,
        right: Int,
        top: Int,
        bottom: Int
    ) {
        // Unresolved sizes fall back to filling the parent
        val fixedWidth = if (width <= 0) ViewGroup.LayoutParams.MATCH_PARENT else width
        val fixedHeight = if (height <= 0) ViewGroup.LayoutParams.MATCH_PARENT else height
        // Example: width 0 and height 300 become MATCH_PARENT x 300 and log "layout_fix 0x300 ->
        // MATCH_PARENT".
        if (width <= 0 || height <= 0) {
            Log.w("PPVIDEO", "layout_fix ${width}x${height} -> MATCH_PARENT")
        }
        super.setHostLayoutParams(host, fixedWidth, fixedHeight, left, right, top, bottom)
    }

    /**
     * This override, updateAttrs and nativeUpdateAttrs all apply the map locally before calling
     * super, so component state follows whichever path the framework uses.
     */
    override fun updateProperties(props: Map<String, Any>) {
        applyAttrMap(props)
        super.updateProperties(props)
    }

    override fun updateAttrs(attrs: Map<String, Any>) {
        applyAttrMap(attrs)
        super.updateAttrs(attrs)
    }

    override fun nativeUpdateAttrs(attrs: Map<String, Any>) {
        applyAttrMap(attrs)
        super.nativeUpdateAttrs(attrs)
    }

    override fun updateNativeAttr(key: String?, value: Any?) {
        // A null or empty key is still passed to super, but it is not applied locally.
        if (key != null && key.isNotEmpty()) {
            applyNamedAttr(key, value)
        }
        super.updateNativeAttr(key, value)
    }

    /**
     * Handled keys return true without reaching super; any other key falls through to it.
     */
    override fun setProperty(key: String, param: Any?): Boolean {
        if (applyNamedAttr(key, param)) {
            return true
        }
        return super.setProperty(key, param)
    }

    /**
     * "url" is applied after "src", so when both are non-blank the url value ends up in lastSrc.
     * "playing" is applied before "autoplay", and "object-fit" takes priority over "objectFit".
     */
    private fun applyAttrFromDom() {
        applySrc(getAttrByKey("src"))
        applySrc(getAttrByKey("url"))
        getAttrByKey("playing")?.takeIf { it.isNotBlank() }?.let { applyPlaying(it) }
        getAttrByKey("autoplay")?.takeIf { it.isNotBlank() }?.let { applyAutoplay(it) }
        getAttrByKey("loop")?.takeIf { it.isNotBlank() }?.let { applyLoop(it) }
        getAttrByKey("muted")?.takeIf { it.isNotBlank() }?.let { applyMuted(it) }
        getAttrByKey("rate")?.takeIf { it.isNotBlank() }?.let { applyRate(it) }
        (getAttrByKey("object-fit") ?: getAttrByKey("objectFit"))
            ?.takeIf { it.isNotBlank() }
            ?.let { applyObjectFit(it) }
    }

    /**
     * Unlike applyAttrFromDom, a present key is applied even when its value is null. The result
     * then depends on the PpWeexProps conversion. If both fit keys are present, "objectFit" is
     * applied last and wins.
     */
    private fun applyAttrMap(props: Map<String, Any>?) {
        if (props == null || props.isEmpty()) {
            return
        }
        // Null src or url values are skipped entirely. A non-null but blank value is dropped
        // inside applySrc.
        props["src"]?.let { applySrc(it) }
        props["url"]?.let { applySrc(it) }
        if (props.containsKey("playing")) applyPlaying(props["playing"])
        if (props.containsKey("loop")) applyLoop(props["loop"])
        if (props.containsKey("muted")) applyMuted(props["muted"])
        if (props.containsKey("rate")) applyRate(props["rate"])
        if (props.containsKey("autoplay")) applyAutoplay(props["autoplay"])
        if (props.containsKey("object-fit")) applyObjectFit(props["object-fit"])
        if (props.containsKey("objectFit")) applyObjectFit(props["objectFit"])
    }

    private fun applyNamedAttr(key: String, value: Any?): Boolean {
        return when (key) {
            "src", "url" -> {
                applySrc(value)
                true
            }
            "playing" -> {
                applyPlaying(value)
                true
            }
            "autoplay" -> {
                applyAutoplay(value)
                true
            }
            "loop" -> {
                applyLoop(value)
                true
            }
            "muted" -> {
                applyMuted(value)
                true
            }
            "rate" -> {
                applyRate(value)
                true
            }
            "object-fit", "objectFit" -> {
                applyObjectFit(value)
                true
            }
            else -> false
        }
    }

    /**
     * A blank URL never clears the current source. An unchanged URL is re-sent only when the host
     * reports no loaded media, and with no host the URL is still recorded for
     * onHostViewInitialized.
     */
    private fun applySrc(raw: Any?) {
        val src = PpWeexProps.asPlayUrl(raw)
        if (src.isBlank()) {
            return
        }
        if (src == lastSrc && hostView?.hasMedia() == true) {
            return
        }
        lastSrc = src
        Log.w(
            "PPVIDEO",
            "src empty=${src.isBlank()} playing=$wantPlaying host=${hostView != null}"
        )
        hostView?.setSrc(src)
        // A new source starts playing only if playback was requested and not suppressed.
        if (wantPlaying && !suppressAutoPlay) {
            hostView?.play()
        }
    }

    /**
     * A true value is ignored while suppressed or already wanted, so repeated true updates do not
     * call play again. A false value clears the intent and pauses, but does not set suppression,
     * so a later true can resume playback.
     */
    private fun applyPlaying(raw: Any?) {
        if (PpWeexProps.asBool(raw)) {
            if (suppressAutoPlay) {
                return
            }
            if (wantPlaying) {
                return
            }
            wantPlaying = true
            // With no source yet, only the intent is kept. applySrc or onHostViewInitialized
            // starts playback once a URL arrives.
            if (lastSrc.isNotBlank()) {
                hostView?.play()
            }
        } else {
            wantPlaying = false
            hostView?.pause()
        }
    }

    private fun applyLoop(raw: Any?) {
        pendingLoop = PpWeexProps.asBool(raw)
        hostView?.setLoop(pendingLoop)
    }

    private fun applyMuted(raw: Any?) {
        pendingMuted = PpWeexProps.asBool(raw)
        hostView?.setMuted(pendingMuted)
    }

    private fun applyRate(raw: Any?) {
        pendingRate = PpWeexProps.asFloat(raw, 1f)
        hostView?.setRate(pendingRate)
    }

    /**
     * Unlike applyPlaying, a false value is ignored and a true value does not check wantPlaying,
     * so a repeated true calls play again.
     */
    private fun applyAutoplay(raw: Any?) {
        if (PpWeexProps.asBool(raw)) {
            if (suppressAutoPlay) {
                return
            }
            wantPlaying = true
            if (lastSrc.isNotBlank()) {
                hostView?.play()
            }
        }
    }

    private fun applyObjectFit(raw: Any?) {
        // Example: " AspectFill " is trimmed and lowercased to "aspectfill", which maps to
        // "cover". An empty or unknown value falls back to "contain".
        val fit = PpWeexProps.asString(raw).trim().lowercase()
        pendingFit = when (fit) {
            "fill" -> "fill"
            "cover", "aspectfill" -> "cover"
            else -> "contain"
        }
        hostView?.setObjectFit(pendingFit)
    }

    /**
     * Each annotated setter, including the String, Boolean, Int, Double and Float overloads below,
     * routes into the matching apply* method, which converts the raw value through PpWeexProps.
     */
    @UniComponentProp(name = "src")
    fun setSrc(src: String) {
        applySrc(src)
    }

    @UniComponentProp(name = "url")
    fun setUrl(url: String) {
        applySrc(url)
    }

    @UniComponentProp(name = "playing")
    fun setPlayingProp(playing: String) {
        applyPlaying(playing)
    }

    @UniComponentProp(name = "playing")
    fun setPlayingBool(playing: Boolean) {
        applyPlaying(playing)
    }

    @UniComponentProp(name = "playing")
    fun setPlayingInt(playing: Int) {
        applyPlaying(playing)
    }

    @UniComponentProp(name = "loop")
    fun setLoopProp(loop: String) {
        applyLoop(loop)
    }

    @UniComponentProp(name = "loop")
    fun setLoopBool(loop: Boolean) {
        applyLoop(loop)
    }

    @UniComponentProp(name = "loop")
    fun setLoopInt(loop: Int) {
        applyLoop(loop)
    }

    @UniComponentProp(name = "muted")
    fun setMutedProp(muted: String) {
        applyMuted(muted)
    }

    @UniComponentProp(name = "muted")
    fun setMutedBool(muted: Boolean) {
        applyMuted(muted)
    }

    @UniComponentProp(name = "muted")
    fun setMutedInt(muted: Int) {
        applyMuted(muted)
    }

    @UniComponentProp(name = "rate")
    fun setRateProp(rate: String) {
        applyRate(rate)
    }

    @UniComponentProp(name = "rate")
    fun setRateDouble(rate: Double) {
        applyRate(rate)
    }

    @UniComponentProp(name = "rate")
    fun setRateFloat(rate: Float) {
        applyRate(rate)
    }

    @UniComponentProp(name = "autoplay")
    fun setAutoplay(autoplay: String) {
        applyAutoplay(autoplay)
    }

    @UniComponentProp(name = "autoplay")
    fun setAutoplayBool(autoplay: Boolean) {
        applyAutoplay(autoplay)
    }

    @UniComponentProp(name = "autoplay")
    fun setAutoplayInt(autoplay: Int) {
        applyAutoplay(autoplay)
    }

    @UniComponentProp(name = "object-fit")
    fun setObjectFitProp(fit: String) {
        applyObjectFit(fit)
    }

    @UniComponentProp(name = "objectFit")
    fun setObjectFitCamel(fit: String) {
        applyObjectFit(fit)
    }

    @UniJSMethod(uiThread = true)
    fun load(url: String) {
        suppressAutoPlay = false
        wantPlaying = true
        applySrc(url)
        if (lastSrc.isNotBlank()) {
            hostView?.play()
        }
    }

    @UniJSMethod(uiThread = true)
    fun play() {
        suppressAutoPlay = false
        wantPlaying = true
        if (lastSrc.isNotBlank()) {
            hostView?.setSrc(lastSrc)
        }
        hostView?.play()
    }

    @UniJSMethod(uiThread = true)
    fun pause() {
        wantPlaying = false
        suppressAutoPlay = true
        hostView?.pause()
    }

    @UniJSMethod(uiThread = true)
    fun stop() {
        // Besides stopping, clears lastSrc. Until a new URL arrives, play() then has no source to
        // re-send and preRender has none to load.
        wantPlaying = false
        suppressAutoPlay = true
        hostView?.stop()
        lastSrc = ""
    }

    @UniJSMethod(uiThread = true)
    fun seek(position: Double) {
        // Negative positions are clamped, for example -5.0 becomes 0.0. The Int and Float
        // overloads convert their argument and delegate here.
        hostView?.seek(if (position > 0) position else 0.0)
    }

    @UniJSMethod(uiThread = true)
    fun seek(position: Int) {
        seek(position.toDouble())
    }

    @UniJSMethod(uiThread = true)
    fun seek(position: Float) {
        seek(position.toDouble())
    }

    @UniJSMethod(uiThread = true)
    fun setRate(rate: Double) {
        applyRate(rate)
    }

    @UniJSMethod(uiThread = true)
    fun setRate(rate: Float) {
        applyRate(rate)
    }

    @UniJSMethod(uiThread = true)
    fun setRate(rate: Int) {
        applyRate(rate)
    }

    @UniJSMethod(uiThread = true)
    fun playbackRate(rate: Double) {
        applyRate(rate)
    }

    @UniJSMethod(uiThread = true)
    fun playbackRate(rate: Float) {
        applyRate(rate)
    }

    @UniJSMethod(uiThread = true)
    fun playbackRate(rate: Int) {
        applyRate(rate)
    }

    @UniJSMethod(uiThread = true)
    fun preRender() {
        if (lastSrc.isNotBlank()) {
            hostView?.setSrc(lastSrc)
        }
        hostView?.preRender()
    }

    @UniJSMethod(uiThread = true)
    fun release() {
        hostView?.destroy()
    }

    override fun destroy() {
        // The host view is destroyed before the framework's own teardown in super.destroy().
        hostView?.destroy()
        super.destroy()
    }
}
