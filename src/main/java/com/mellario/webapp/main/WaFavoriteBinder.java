/*
 * Routes events for the favorites screens to the most recently pushed activity or root view. Each
 * dispatch peeks at the tail of a stack and posts the call only if an entry exists, so events sent
 * with nothing pushed are lost. push and pop keep the view and activity lists the same length only
 * when they are called in matching pairs.
 */
package com.mellario.webapp.main;

import android.os.Handler;

import com.mellario.webapp.WaFavoriteActivity;
import com.mellario.webapp.favorite.WaFavoriteRootView;

import java.util.LinkedList;

public final class WaFavoriteBinder {
	static WaFavoriteActivity mTheActivity;
	static WaFavoriteRootView mTheView;
	private static final Handler mWaHandler = new Handler();
	private static final LinkedList<WaFavoriteRootView>  mBinderView = new LinkedList<WaFavoriteRootView>();
	private static final LinkedList<WaFavoriteActivity>  mBinderActivity = new LinkedList<WaFavoriteActivity>();
	public static final void pushBinderData(WaFavoriteActivity activity, WaFavoriteRootView root) {
		mBinderView.add(root);
		mBinderActivity.add(activity);
	}
	/**
	 * pollLast on an empty list returns null, so an unmatched pop is a no-op.
	 */
	public static final void popBinderData() {
		mBinderView.pollLast();
		mBinderActivity.pollLast();
	}
	
	public final static void dispatchPopEvent(final int nEvent, final WaBinder.BinderData data, long delay) {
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
			// delay is in milliseconds; the view is read from the static field when the runnable
			// runs.
			mWaHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					mTheView.handleEvent(nEvent, data);
				}
			}, delay);
		}
	}
}
