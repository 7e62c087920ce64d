/*
 * Exposes one method that page script can call, which turns the script's back-navigation state
 * into an int (1 for true, 0 for false) and pushes it to the container through WaBinder.
 */
package com.mellario.webapp.web;

import android.webkit.JavascriptInterface;
import com.mellario.webapp.main.WaBinder;

public class WaExtHtmlJSObject {	
	public WaExtHtmlJSObject(){
		
	}
	// 将JS的canGoBack状态通知给容器(事件4156)
	@JavascriptInterface
	public void canGoBack(boolean canGoBack) {
		WaBinder.BinderData nd = new WaBinder.BinderData();
		if (canGoBack) {
			nd.setInt(1);
			WaBinder.dispatchPushEvent(4156,
					nd, 0);
		} else {
			nd.setInt(0);
			WaBinder.dispatchPushEvent(4156,
					nd, 0);
		}
	}
}
