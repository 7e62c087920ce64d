/*
 * Routes events for the comment screens the same way: each open screen's activity and root view
 * are pushed onto parallel stacks, and each dispatch targets the tail. A pop removes the tail of
 * both stacks. When nothing is pushed, a dispatch drops the event silently. Pushes and pops must
 * be paired so the tails always belong to one screen.
 */
package com.mellario.webapp.main;

import android.os.Handler;

import com.mellario.webapp.WaExtCommentActivity;
import com.mellario.webapp.ext.comment.WaExtCommentRootView;

import java.util.LinkedList;

public class WaExtCommentBinder {
	static WaExtCommentActivity mTheActivity;
	static WaExtCommentRootView mTheView;
	private static final Handler mWaHandler = new Handler();
	private static final LinkedList<WaExtCommentRootView>  mBinderView = new LinkedList<WaExtCommentRootView>();
	private static final LinkedList<WaExtCommentActivity>  mBinderActivity = new LinkedList<WaExtCommentActivity>();
	
	public static final void pushBinderData(WaExtCommentActivity activity, WaExtCommentRootView root) {
		mBinderView.add(root);
		mBinderActivity.add(activity);
	}
	
	/**
	 * Popping an empty stack is harmless because pollLast returns null.
	 */
	public static final void popBinderData() {
		mBinderView.pollLast();
		mBinderActivity.pollLast();
	}
	
	public final static void dispatchPopEvent(final int nEvent, final WaBinder.BinderData data, long delay) {
		mTheActivity = mBinderActivity.peekLast();
		if (mTheActivity != null) {
			// The runnable reads mTheActivity when it runs, so a later dispatch can change its
			// target first.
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
