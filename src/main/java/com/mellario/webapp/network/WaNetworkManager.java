/*
 * Answers whether a given network type, Wi-Fi or mobile, is currently connected, by querying
 * ConnectivityManager for that type.
 */
package com.mellario.webapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a Wi-Fi or a mobile network is connected.
 */
public class WaNetworkManager {

	public static boolean isWifiConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Returns false when the connectivity service is missing or the device has no network of this
	 * type; getNetworkInfo returns null in that case.
	 */
	static boolean isConnected(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm)
			return false;
		NetworkInfo info = cm.getNetworkInfo(type);
		return null != info && info.isConnected();
	}
}
