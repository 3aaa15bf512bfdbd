// Stand-in for the host framework's native component base: does the host's part plainly.
package io.dcloud.feature.uniapp.ui.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData

abstract class UniComponent<T : View>(
    val instance: UniSDKInstance,
    parent: AbsVContainer<*>,
    private val data: AbsComponentData<*>
) {
    var hostView: T? = null
        private set

    /** The host's step after construction: makes the host view and hands it to the component. */
    fun createView() {
        val host = initComponentHostView(instance.context)
        hostView = host
        onHostViewInitialized(host)
    }

    abstract fun initComponentHostView(context: Context): T

    open fun onHostViewInitialized(host: T) {}

    open fun setHostLayoutParams(host: T, width: Int, height: Int, left: Int, right: Int, top: Int, bottom: Int) {
        // This stub drops left, right, top and bottom, setting only width and height, unlike the
        // host framework, which also positions the view.
        host.layoutParams = ViewGroup.LayoutParams(width, height)
    }

    open fun updateProperties(props: Map<String, Any>) {}

    open fun updateAttrs(attrs: Map<String, Any>) {}

    open fun nativeUpdateAttrs(attrs: Map<String, Any>) {}

    open fun updateNativeAttr(key: String?, value: Any?) {}

    open fun setProperty(key: String, param: Any?): Boolean = false

    open fun destroy() {}

    fun getAttrByKey(key: String): String? = data.attrs[key]?.toString()

    fun fireEvent(type: String, params: Map<String, Any>) {
        instance.eventListener?.invoke(type, params)
    }
}
