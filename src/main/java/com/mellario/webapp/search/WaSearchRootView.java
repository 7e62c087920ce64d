/*
 * Builds the search screen as a vertical stack: the top bar over the content view. buildLayoutTree
 * must run after construction and before handleEvent, because both child fields stay null until
 * then. handleEvent passes each event to the top bar, then to the content view, and returns 0.
 */
package com.mellario.webapp.search;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mellario.webapp.main.WaBinder;

public class WaSearchRootView extends LinearLayout {
	public static WaSearchRootView newWaSearchRootView(Context context) {
		return new WaSearchRootView(context);
	}
	
	Context mContext;
	WaSearchTopView mTopView;
	WaSearchContentView mContentView;
	
	private WaSearchRootView(Context context) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public void buildLayoutTree() {
		mTopView = WaSearchTopView.newWaSearchTopView(mContext);
		mContentView = WaSearchContentView.newWaSearchContentView(mContext);
		LayoutParams param = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mTopView, param);
		param = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		addView(mContentView, param);
	}
	
	public int handleEvent(int event, WaBinder.BinderData data) {
		mTopView.handleEvent(event, data);
		mContentView.handleEvent(event, data);
		return 0;
	}
}
