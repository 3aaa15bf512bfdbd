/*
 * Declares a merchant-transfer request and its result: two required strings, four optional ids,
 * and optional success, fail and complete callbacks that each receive the result.
 */
package uts.sdk.modules.uniRequestMerchantTransfer

/** The result that each callback gets: "ok" or why the call failed. */
class RequestMerchantTransferGeneralCallbackResult(var errMsg: String)

/**
 * The native options; the JSON-object class below has the same fields, and MerchantTransferTest
 * checks that both reach the same request.
 */
class RequestMerchantTransferOptions(
    var mchId: String,
    var `package`: String,
    var appId: String? = null,
    var openId: String? = null,
    var subAppId: String? = null,
    var subMchId: String? = null,
    var success: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null,
    var fail: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null,
    var complete: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null
)

/** The same options as the JS side hands them over. */
class RequestMerchantTransferOptionsJSONObject(
    var mchId: String,
    var `package`: String,
    var appId: String? = null,
    var openId: String? = null,
    var subAppId: String? = null,
    var subMchId: String? = null,
    var success: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null,
    var fail: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null,
    var complete: ((result: RequestMerchantTransferGeneralCallbackResult) -> Unit)? = null
)
