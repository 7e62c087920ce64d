package com.mellario.webapp.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信登录或者分享的回调
 *
 */
public class WXEntryActivity extends WXCallbackActivity {

}
