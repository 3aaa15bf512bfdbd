// Stand-in for the host framework's annotation of a component method that JS may call.
package io.dcloud.feature.uniapp.annotation

annotation class UniJSMethod(val uiThread: Boolean)
