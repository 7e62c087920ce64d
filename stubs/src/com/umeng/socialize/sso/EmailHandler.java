// Stand-in for the Umeng share SDK: the composer is found when a share is posted.
package com.umeng.socialize.sso;

public class EmailHandler {

	public void addToSocialSDK() {
	}
}
