// Stand-in for the Umeng push SDK: keeps the app's settings and click handler; clickMessage plays
// the push service's part, a click on a delivered notification.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class PushAgent {

	private static PushAgent sInstance;
	private Context mContext;
	private UmengNotificationClickHandler mClickHandler;
	private boolean mEnabled;

	public static synchronized PushAgent getInstance(Context context) {
		if (null == sInstance)
			sInstance = new PushAgent(context.getApplicationContext());
		return sInstance;
	}

	private PushAgent(Context context) {
		mContext = context;
	}

	public void setDebugMode(boolean debug) {
		Log.i("Umeng", "PushAgent.setDebugMode " + debug);
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		mClickHandler = handler;
	}

	/**
	 * Only sets a flag that onAppStart logs; the real agent registers the device with the push
	 * service here.
	 */
	public void enable() {
		mEnabled = true;
	}

	public void onAppStart() {
		Log.i("Umeng", "PushAgent.onAppStart enabled=" + mEnabled);
	}

	public void setMessageChannel(String channel) {
		Log.i("Umeng", "PushAgent.setMessageChannel " + channel);
	}

	public void setAppkeyAndSecret(String key, String secret) {
		Log.i("Umeng", "PushAgent.setAppkeyAndSecret " + key);
	}

	/** The push service's part: the user clicked the notification of msg. */
	public void clickMessage(UMessage msg) {
		if (null != mClickHandler)
			mClickHandler.dealWithCustomAction(mContext, msg);
	}
}
