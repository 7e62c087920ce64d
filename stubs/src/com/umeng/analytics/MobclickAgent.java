// Stand-in for the Umeng analytics SDK: logs each call, nothing more.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
		Log.i("Umeng", "MobclickAgent.updateOnlineConfig");
	}

	public static void onResume(Context context) {
		Log.i("Umeng", "MobclickAgent.onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i("Umeng", "MobclickAgent.onPause " + context.getClass().getSimpleName());
	}

	/**
	 * The real agent records and uploads this event; here nothing is kept.
	 */
	public static void onEvent(Context context, String eventId) {
		Log.i("Umeng", "MobclickAgent.onEvent " + eventId);
	}
}
