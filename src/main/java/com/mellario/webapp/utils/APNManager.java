/*
 * Classifies the active connection as a WAP proxy APN (1) or anything else (0).
 */
package com.mellario.webapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 1 when the active network is a mobile proxy (WAP) APN with a proxy host set, else 0.
 */
public class APNManager {

	@SuppressWarnings("deprecation")
	public static int checkApnType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null == cm ? null : cm.getActiveNetworkInfo();
		// Wi-Fi, no network at all, or a missing service all give 0 before the APN is read.
		if (null == info || ConnectivityManager.TYPE_MOBILE != info.getType())
			return 0;
		String apn = info.getExtraInfo();
		// The match ignores case: an APN named "CMWAP" lowercases to "cmwap" and matches, but it
		// still gives 0 when no default proxy host is set.
		if (null != apn && apn.toLowerCase().contains("wap")
				&& null != android.net.Proxy.getDefaultHost())
			return 1;
		return 0;
	}
}
