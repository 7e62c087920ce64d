// Stand-in for the Umeng share SDK: the WeChat app is found when a share is posted.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {

	/**
	 * Both ids are ignored here; the real handler registers the app id with the WeChat SDK.
	 */
	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean toCircle) {
	}

	public void addToSocialSDK() {
	}
}
