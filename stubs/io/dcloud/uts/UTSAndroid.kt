// Stand-in for the host framework's UTS runtime: the host sets appContext when it starts.
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    var appContext: Context? = null
}
