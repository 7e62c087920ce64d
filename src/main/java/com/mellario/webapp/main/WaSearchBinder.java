/*
 * Routes events for the search screens: the pop path goes to the top activity and the push path
 * goes to the top root view. Both are taken from stacks that push and pop grow and shrink
 * together. An empty stack makes a dispatch a no-op. Delivery is deferred on the class's Handler
 * by the given number of milliseconds.
 */
package com.mellario.webapp.main;

import android.os.Handler;

import com.mellario.webapp.WaSearchActivity;
import com.mellario.webapp.search.WaSearchRootView;

import java.util.LinkedList;

public final class WaSearchBinder {
	static WaSearchActivity mTheActivity;
	static WaSearchRootView mTheView;
	private static final Handler mWaHandler = new Handler();
	private static final LinkedList<WaSearchRootView>  mBinderView = new LinkedList<WaSearchRootView>();
	private static final LinkedList<WaSearchActivity>  mBinderActivity = new LinkedList<WaSearchActivity>();
	public static final void pushBinderData(WaSearchActivity activity, WaSearchRootView root) {
		mBinderView.add(root);
		mBinderActivity.add(activity);
	}
	
	/**
	 * pollLast returns null on an empty list, so this is safe to call extra times.
	 */
	public static final void popBinderData() {
		mBinderView.pollLast();
		mBinderActivity.pollLast();
	}
	
	public final static void dispatchPopEvent(final int nEvent, final WaBinder.BinderData data, long delay) {
		mTheActivity = mBinderActivity.peekLast();
		if (mTheActivity != null) {
			// The activity is read again from the static field when the runnable runs, not
			// captured here.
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
}
