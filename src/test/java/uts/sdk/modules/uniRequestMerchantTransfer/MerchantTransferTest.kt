/*
 * Calls the merchant transfer entry points against a fake WeChat: a content provider at WeChat's
 * authority that records each query's selection arguments, and an installed package whose metadata
 * carries a chosen OpenSDK level. Each test checks the arguments the provider received and the
 * order in which the success, fail and complete callbacks ran, since all three append to calls.
 */
package uts.sdk.modules.uniRequestMerchantTransfer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MerchantTransferTest {
    /** Stands in for WeChat's provider: records each request the SDK sends. */
    class WeChatProvider : ContentProvider() {
        val sent = ArrayList<List<String?>>()

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
            // Returning null still lets the request count as sent, as the success callbacks in the
            // tests show.
            sent.add(selectionArgs!!.toList())
            return null
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private val calls = ArrayList<String>()
    private lateinit var weChat: WeChatProvider

    /**
     * Makes a callback that records its name and errMsg; the trailing Unit is there because
     * calls.add returns a Boolean.
     */
    private val record = { name: String -> { r: RequestMerchantTransferGeneralCallbackResult -> calls.add("$name ${r.errMsg}"); Unit } }

    private fun options() = RequestMerchantTransferOptions(
        mchId = "1230000109", `package` = "pay 转账 1", appId = "wxTEST", subAppId = "sub 2",
        success = record("success"), fail = record("fail"), complete = record("complete")
    )

    /** Installs a WeChat that reports [api] as its supported OpenSDK level. */
    private fun installWeChat(api: Int) {
        val info = ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            // The level is read from this metadata key, so the tests vary only this number.
            metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", api) }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; applicationInfo = info })
    }

    @Before
    fun setUp() {
        // Gives the UTS runtime the test application as its context before any request.
        UTSAndroid.appContext = app
        weChat = Robolectric.setupContentProvider(WeChatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    @Test
    fun sendsTheTransferRequestToWeChat() {
        installWeChat(0x25020500)
        requestMerchantTransfer(options())
        // Parameters are form-encoded in the given order: spaces become + and the Chinese text
        // becomes percent-encoded UTF-8 bytes.
        val query = "mchId=1230000109&package=pay+%E8%BD%AC%E8%B4%A6+1&appId=wxTEST&subAppId=sub+2"
        // The first three arguments are the appId, the method name and the encoded query.
        assertEquals(listOf("wxTEST", "requestMerchantTransfer", query), weChat.sent.single().take(3))
        assertEquals(listOf("success ok", "complete ok"), calls)
    }

    @Test
    fun noWeChatOrAnOlderOneSendsNothingAndFails() {
        // With no WeChat installed, the call fails the same way as with the lower level installed
        // next.
        requestMerchantTransfer(options())
        installWeChat(0x25020400)
        requestMerchantTransfer(options())
        assertTrue(weChat.sent.isEmpty())
        val tooOld = "当前微信版本过低，请升级微信以使用该功能"
        // Both calls give fail and then complete with the same low-version message, and neither
        // reaches the provider.
        assertEquals(List(2) { listOf("fail $tooOld", "complete $tooOld") }.flatten(), calls)
    }

    @Test
    fun jsOptionsReachTheSameRequestAndTheirCallbacks() {
        installWeChat(0x25020500)
        requestMerchantTransferByJs(
            RequestMerchantTransferOptionsJSONObject(
                mchId = "42", `package` = "p", openId = "o 1", subMchId = "9",
                success = record("success"), fail = record("fail"), complete = record("complete")
            )
        )
        // With no appId the first argument is null; fields that are left unset are dropped from
        // the query, and the ones given keep their order.
        assertEquals(listOf(null, "requestMerchantTransfer", "mchId=42&package=p&openId=o+1&subMchId=9"), weChat.sent.single().take(3))
        assertEquals(listOf("success ok", "complete ok"), calls)
    }
}
