/*
 * Runs one page end to end on a Robolectric activity. It creates the video component from
 * system-property attributes with autoplay on, pumps the main looper until the component reports
 * ended or error or a minute passes, and destroys it. It then sends a merchant-transfer request
 * through the JS entry point and prints each callback.
 */
package example

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.ppVideoPlayer.PpVideoComponent
import uts.sdk.modules.uniRequestMerchantTransfer.RequestMerchantTransferGeneralCallbackResult
import uts.sdk.modules.uniRequestMerchantTransfer.RequestMerchantTransferOptionsJSONObject
import uts.sdk.modules.uniRequestMerchantTransfer.requestMerchantTransferByJs

/**
 * The start: does the host framework's part for one page on a Robolectric device, and prints what
 * the project answers. The README's start command runs it; the test command does not.
 * Inputs: -Dvideo.src, -Dtransfer.mchId, -Dtransfer.package, -Dtransfer.appId, -Dtransfer.openId.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.appContext = activity.applicationContext

        var done = false
        val instance = UniSDKInstance(activity)
        // Prints each event and ends the loop on the first ended or error.
        instance.eventListener = { type, p ->
            println("event $type currentTime=${p["currentTime"]} duration=${p["duration"]} errCode=${p["errCode"]} errMsg=${p["errMsg"]}")
            done = done || type == "ended" || type == "error"
        }
        // An unset video.src gives an empty source; autoplay arrives as the string "true", as page
        // attributes do.
        val attrs = mapOf<String, Any>("src" to System.getProperty("video.src", ""), "autoplay" to "true")
        val component = PpVideoComponent(instance, AbsVContainer<Any>(), AbsComponentData<Any>(attrs))
        component.createView()
        // The page gives no size: the component fills the screen.
        component.setHostLayoutParams(component.hostView!!, 0, 0, 0, 0, 0, 0)
        activity.setContentView(component.hostView, component.hostView!!.layoutParams)
        val end = SystemClock.uptimeMillis() + 60_000
        while (!done && SystemClock.uptimeMillis() < end) {
            // Each turn advances the main looper's clock 20 ms and sleeps 2 ms of real time so
            // ExoPlayer's threads can post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        component.destroy()

        // print(name) builds a callback that prints that name with the result's errMsg.
        val print = { name: String -> { r: RequestMerchantTransferGeneralCallbackResult -> println("$name errMsg=${r.errMsg}") } }
        // appId and openId stay null when unset; mchId and package fall back to empty strings.
        requestMerchantTransferByJs(
            RequestMerchantTransferOptionsJSONObject(
                mchId = System.getProperty("transfer.mchId", ""),
                `package` = System.getProperty("transfer.package", ""),
                appId = System.getProperty("transfer.appId"),
                openId = System.getProperty("transfer.openId"),
                success = print("success"),
                fail = print("fail"),
                complete = print("complete")
            )
        )
    }
}
