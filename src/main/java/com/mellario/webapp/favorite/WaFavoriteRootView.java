/*
 * Stacks the favorites header above the content list and forwards every event to both, in that
 * order. The constructor only sets orientation, so buildLayoutTree must run before handleEvent,
 * because both child fields stay null until then.
 */
package com.mellario.webapp.favorite;

import android.content.Context;
import android.widget.LinearLayout;

import com.mellario.webapp.main.WaBinder;

/**
 * FavoriteRootView
 * |__TopView
 * |__ContentView
 */
public class WaFavoriteRootView extends LinearLayout {

	Context mContext;

	WaFavoriteTopView mTopView;
	WaFavoriteContentView mContentView;

	public static WaFavoriteRootView newWaFavoriteRootView(Context context) {
		return new WaFavoriteRootView(context);
	}

	private WaFavoriteRootView(Context context) {
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
	}

	public void buildLayoutTree() {
		mTopView = WaFavoriteTopView.newWaFavoriteTopView(mContext);
		mContentView = WaFavoriteContentView.newWaFavoriteContentView(mContext);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mTopView, params1);
		// Weight 1 lets the content take all the height left after the header's wrapped height.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0F);
		addView(mContentView, params2);
	}

	public void handleEvent(int nEvent, WaBinder.BinderData data) {
		mTopView.handleEvent(nEvent, data);
		mContentView.handleEvent(nEvent, data);
	}

}
