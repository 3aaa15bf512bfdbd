// Stand-in for the host framework's page instance (the host app framework is not served here).
package io.dcloud.feature.uniapp

import android.content.Context

class UniSDKInstance(val context: Context) {
    /** Set by the host: receives each event that a component of this page fires. */
    var eventListener: ((type: String, params: Map<String, Any>) -> Unit)? = null
}
