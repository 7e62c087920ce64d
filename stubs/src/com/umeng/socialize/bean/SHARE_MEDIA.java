// Stand-in for the Umeng share SDK: the share targets, with the app package each one needs.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN("com.tencent.mm"), WEIXIN_CIRCLE("com.tencent.mm"), SINA("com.sina.weibo"),
	TENCENT("com.tencent.WBlog"), SMS(null), EMAIL(null);

	public final String appPackage;

	SHARE_MEDIA(String appPackage) {
		this.appPackage = appPackage;
	}
}
