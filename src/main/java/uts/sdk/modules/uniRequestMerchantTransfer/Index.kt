/*
 * Opens the WeChat merchant-transfer business view with an encoded query built from the caller's
 * options, and reports the outcome through the success or fail callback, each followed by
 * complete. The JS-facing entry point copies its JSON-object options into the typed form and
 * forwards them to the same function.
 */
package uts.sdk.modules.uniRequestMerchantTransfer

import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.dcloud.uts.UTSAndroid

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

val requestMerchantTransfer = fun (option: RequestMerchantTransferOptions) {
    val wxAPIHandler = WXAPIFactory.createWXAPI(UTSAndroid.appContext, option.appId, false);
    val openBusinessViewReq = WXOpenBusinessView.Req();
    // On WeChat versions below the open-business-view level, no request is sent and fail receives
    // an upgrade message.
    if (
        wxAPIHandler.getWXAppSupportAPI() >= Build.OPEN_BUSINESS_VIEW_SDK_INT
    ) {
        openBusinessViewReq.businessType = "requestMerchantTransfer"
        // Each pair ends with an ampersand, and the last one is cut off below. For example,
        // mchId=1 and package=abc with no optional fields give mchId=1&package=abc.
        var query = "mchId=${encodeParams(option.mchId)}&package=${encodeParams(option.`package`)}&"
        if (option.appId != null) {
            query += "appId=${encodeParams(option.appId)}&"
        }
        if (option.openId != null) {
            query += "openId=${encodeParams(option.openId)}&"
        }
        if (option.subAppId != null) {
            query += "subAppId=${encodeParams(option.subAppId)}&"
        }
        if (option.subMchId != null) {
            query += "subMchId=${encodeParams(option.subMchId)}&"
        }
        openBusinessViewReq.query = query.substring(0, query.length - 1)
        // Success here only means that sendReq returned true when handing off the request.
        if (wxAPIHandler.sendReq(openBusinessViewReq)) {
            val result = RequestMerchantTransferGeneralCallbackResult("ok")
            option.success?.invoke(result)
            option.complete?.invoke(result)
        } else {
            val result = RequestMerchantTransferGeneralCallbackResult("fail")
            option.fail?.invoke(result)
            option.complete?.invoke(result)
        }
    } else {
        val result = RequestMerchantTransferGeneralCallbackResult("当前微信版本过低，请升级微信以使用该功能")
        option.fail?.invoke(result)
        option.complete?.invoke(result)
    }
}

/**
 * Uses form encoding, so a space becomes a plus sign and non-ASCII text is percent-encoded as
 * UTF-8.
 */
fun encodeParams(params: String?): String {
    return URLEncoder.encode(params, StandardCharsets.UTF_8.toString())
}

fun requestMerchantTransferByJs(option: RequestMerchantTransferOptionsJSONObject) {
    requestMerchantTransfer(
        RequestMerchantTransferOptions(mchId = option.mchId,
            `package` = option.`package`,
            appId = option.appId,
            openId = option.openId,
            subAppId = option.subAppId,
            subMchId = option.subMchId,
            success = { res: RequestMerchantTransferGeneralCallbackResult ->
                option.success?.invoke(res)
            },
            fail = { res: RequestMerchantTransferGeneralCallbackResult ->
                option.fail?.invoke(res)
            },
            complete = { res: RequestMerchantTransferGeneralCallbackResult ->
                option.complete?.invoke(res)
            })
    )
}
