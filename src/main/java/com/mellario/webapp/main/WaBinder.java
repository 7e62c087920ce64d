/*
 * Delivers integer-coded events with a payload to one activity and one root view by posting them
 * on a static Handler, so each target's handleEvent runs later from the message queue rather than
 * inside the caller. setBinderData has to store both targets before any posted runnable runs. The
 * pop path goes to the activity, the push path goes to the view, and statistics events go to the
 * activity after a fixed delay. BinderData is the shared mutable payload.
 */
package com.mellario.webapp.main;

import android.net.Uri;
import android.os.Handler;

import com.mellario.webapp.WaMainActivity;
import com.mellario.webapp.view.WaRootView;

public final class WaBinder {
	private static WaMainActivity mTheActivity = null;
	private static WaRootView mTheView = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that first initializes this class,
	 * and every dispatch below shares its queue, so runnables with equal delays run in the order
	 * they were posted.
	 */
	private static final Handler mWaHandler = new Handler();
	
	/**
	 * Both runnables read these static fields when they run, not when they are posted, so queued
	 * events reach whichever targets were set last.
	 */
	public static final void setBinderData(WaMainActivity activity, WaRootView rootview) {
		mTheView = rootview;
		mTheActivity = activity;
	}
	
	/**
	 * delay is in milliseconds; even 0 defers the call until the current message finishes.
	 */
	public final static void dispatchPopEvent(final int nEvent, final BinderData data, long delay) {
		mWaHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				mTheActivity.handleEvent(nEvent, data);
			}			
		}, delay);
	}
	
	public final static void dispatchPushEvent(final int nEvent, final BinderData data, long delay) {
		mWaHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				mTheView.handleEvent(nEvent, data);
			}			
		}, delay);
	}
	
	public final static void dispatchStatisticsEvent(final int nEvent, final BinderData data) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				mTheActivity.handleStatisticsEvent(nEvent, data);
			}
		};
		// Statistics take a fixed 10 ms delay instead of a caller-supplied one.
		mWaHandler.postDelayed(run, 10);
	}

	/**
	 * Holds one value of each kind, and any field that is not set stays 0 or null. Each setter
	 * returns the same instance, so a payload can be built in one expression, e.g. new
	 * BinderData().setInt(3).setString("a").
	 */
	public static final class BinderData {
		int mInt = 0;
		long mLong = 0;
		String mStr = null;
		Uri mUri = null;
		Object mObject = null;
		
		public BinderData() {
		}
		
		public BinderData setInt(int nData) {
			mInt = nData;
			return this;
		}
		
		public BinderData setLong(long lData) {
			mLong = lData;
			return this;
		}
		
		public BinderData setString(String strData) {
			mStr = strData;
			return this;
		}
		
		public BinderData setUri(Uri uri) {
			mUri = uri;
			return this;
		}
		
		public BinderData setObject(Object obj) {
			mObject = obj;
			return this;
		}
		
		public int	getInt() {
			return mInt;
		}
		
		public long getLong() {
			return mLong;
		}
		
		public String getString() {
			return mStr;
		}
		
		public Uri getUri() {
			return mUri;
		}
		
		public Object getObject() {
			return mObject;
		}
	}
}
