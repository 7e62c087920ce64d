// Stand-in for the Umeng analytics SDK: logs each call, nothing more.
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {

	public static void setAppkey(String key) {
		Log.i("Umeng", "AnalyticsConfig.setAppkey " + key);
	}

	public static void setChannel(String channel) {
		Log.i("Umeng", "AnalyticsConfig.setChannel " + channel);
	}
}
