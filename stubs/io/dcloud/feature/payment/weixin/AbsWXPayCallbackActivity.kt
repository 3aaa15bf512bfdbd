// Stand-in for the host framework's WeChat payment callback activity: handled as the sign-in one.
package io.dcloud.feature.payment.weixin

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity

open class AbsWXPayCallbackActivity : AbsWXCallbackActivity()
