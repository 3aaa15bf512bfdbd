/*
 * Empty activity subclass, so all of its behaviour comes from the imported base class.
 */
package uni.app.UNIA4924C4.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
