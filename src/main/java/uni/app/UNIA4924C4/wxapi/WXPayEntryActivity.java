/*
 * Empty activity subclass, so all of its behaviour comes from the imported payment base class.
 */
package uni.app.UNIA4924C4.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity{

}
