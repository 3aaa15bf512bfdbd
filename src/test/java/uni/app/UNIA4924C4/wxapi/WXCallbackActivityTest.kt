/*
 * Runs the two WeChat callback activities under Robolectric with intents built like the ones
 * WeChat sends back. Each test checks what the activity logged under the WXCallback tag and that
 * it finished, including an unsigned intent, which is logged nothing yet still finishes.
 * fromWeChat builds the intent, start resolves and launches it, and taken reads the log lines.
 */
package uni.app.UNIA4924C4.wxapi

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WXCallbackActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The explicit intent that WeChat sends back with [resp], signed as WeChat signs it. */
    private fun fromWeChat(activity: Class<out Activity>, resp: BaseResp): Intent {
        val sdkVersion = 0x28000000
        // The checksum is the MD5 of the SDK version in decimal followed by a fixed slice of a
        // constant string; it is hex-encoded and sent as the bytes of that hex text.
        val md5 = MessageDigest.getInstance("MD5").digest("${sdkVersion}com.tencent.mmmMcShCsTr".substring(1, 9).toByteArray())
        // The response's fields become extras in the same form the response writes into its own
        // bundle.
        val extras = Bundle().apply { resp.toBundle(this) }
        return Intent().setComponent(ComponentName(app, activity)).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_checksum", md5.joinToString("") { "%02x".format(it) }.toByteArray())
    }

    private fun start(activity: Class<out Activity>, intent: Intent): Boolean {
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // Android lets another app start an activity only if it is exported, so the manifest entry
        // must say so.
        assertTrue(resolved.exported)
        // setup() runs create, start and resume, so isFinishing is true only if the activity
        // called finish during them.
        return Robolectric.buildActivity(activity, intent).setup().get().isFinishing
    }

    private fun taken() = ShadowLog.getLogsForTag("WXCallback").map { it.msg }

    @Test
    fun signInResultIsTakenAndTheActivityFinishes() {
        assertEquals("uni.app.UNIA4924C4", app.packageName)
        val resp = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL; code = "c1" }
        assertTrue(start(WXEntryActivity::class.java, fromWeChat(WXEntryActivity::class.java, resp)))
        // Type 1 is the sign-in response, logged with the user-cancel code -2 that was set above.
        assertEquals(listOf("resp type=1 errCode=-2"), taken())
    }

    @Test
    fun paymentResultIsTakenAndTheActivityFinishes() {
        val resp = PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK; prepayId = "wx201410272009395522657a690389285100" }
        assertTrue(start(WXPayEntryActivity::class.java, fromWeChat(WXPayEntryActivity::class.java, resp)))
        assertEquals(listOf("resp type=5 errCode=0"), taken())
    }

    @Test
    fun anIntentNotFromWeChatIsRefusedAndFinishes() {
        val intent = Intent().setComponent(ComponentName(app, WXEntryActivity::class.java)).putExtra("_mmessage_appPackage", "com.example.other")
        assertTrue(start(WXEntryActivity::class.java, intent))
        // The empty log shows the response was not handled, while the assertion above shows the
        // activity still finished.
        assertEquals(listOf<String>(), taken())
    }
}
