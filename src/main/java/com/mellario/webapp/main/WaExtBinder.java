/*
 * Routes events to the detail screen that is currently on top. It keeps the activity and root view
 * of each open screen in two parallel stacks. pushBinderData and popBinderData have to be called
 * in pairs so that the tails of both lists belong to the same screen. Each dispatch peeks at the
 * tail and drops the event when the stack is empty; otherwise it posts the call with the given
 * delay.
 */
package com.mellario.webapp.main;

import android.os.Handler;

import com.mellario.webapp.WaExtDetailActivity;
import com.mellario.webapp.ext.WaExtDetailRootView;

import java.util.LinkedList;

public class WaExtBinder {
	static WaExtDetailActivity mTheActivity;
	static WaExtDetailRootView mTheView;
	private static final Handler mWaHandler = new Handler();
	/**
	 * Each list is used as a stack, and the entries at the same index were pushed together.
	 */
	private static final LinkedList<WaExtDetailRootView>  mBinderView = new LinkedList<WaExtDetailRootView>();
	private static final LinkedList<WaExtDetailActivity>  mBinderActivity = new LinkedList<WaExtDetailActivity>();
	
	public static final void pushBinderData(WaExtDetailActivity activity, WaExtDetailRootView root) {
		mBinderView.add(root);
		mBinderActivity.add(activity);
	}
	
	/**
	 * pollLast returns null on an empty list, so an extra pop does nothing.
	 */
	public static final void popBinderData() {
		mBinderView.pollLast();
		mBinderActivity.pollLast();
	}
	
	public final static void dispatchPopEvent(final int nEvent, final WaBinder.BinderData data, long delay) {
		// The target is stored in the shared static field and read again when the runnable runs,
		// so the call goes to whatever that field holds at that moment.
		mTheActivity = mBinderActivity.peekLast();
		if (mTheActivity != null) {
			mWaHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					mTheActivity.handleEvent(nEvent, data);
				}			
			}, delay);
		}
	}
	
	public final static void dispatchPushEvent(final int nEvent, final WaBinder.BinderData data, long delay) {
		mTheView = mBinderView.peekLast();
		if (mTheView != null) {
			mWaHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					mTheView.handleEvent(nEvent, data);
				}
			}, delay);
		}
	}
	
	public final static void dispatchStatisticsEvent(final int nEvent, final WaBinder.BinderData data) {
		mTheActivity = mBinderActivity.peekLast();
		if (mTheActivity != null) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					mTheActivity.handleStatisticsEvent(nEvent, data);
				}
			};
			// Statistics take a fixed 10 ms delay.
			mWaHandler.postDelayed(run, 10);
		}
	}
}
