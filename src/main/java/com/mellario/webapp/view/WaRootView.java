/*
 * Root layout of the main screen. It shows a start-up view first; buildMainLayout then creates the
 * top, navigation and content views. Event 4097 lays these out, and every other event is forwarded
 * to all three.
 */
package com.mellario.webapp.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;

/**
 *　框架主ＵＩ
 */
public class WaRootView extends RelativeLayout {
	
	protected WaTopView mTopView;
	protected WaNavigateView mNavigateView;
	protected WaContentView mContentView;
	
	Context mContext;
	
	/**
	 * The constructor is private, so instances come only from here.
	 */
	public static WaRootView newWaRootView(Context context) {
		return new WaRootView(context);
	}
	
	private WaRootView(Context context) {
		super(context);
		mContext = context;
	}
	 
	public void buildStartUpLayout() {
		View startUpView = View.inflate(mContext, R.layout.start_up, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(startUpView, params);
	}
	
	/**
	 * Creates the children without adding them; they are attached only when event 4097 arrives,
	 * and handleEvent returns -1 until this has run.
	 */
	public void buildMainLayout() {
		mTopView = WaTopView.newWaTopView(mContext);
		mNavigateView = WaNavigateView.newWaNavigateView(mContext);
		mContentView = WaContentView.newWaContentView(mContext);
	}
	
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		if (mTopView != null) {
			if (4097 == nEvent) { 
				// Clears the start-up view and any earlier children, so a repeated 4097 does not
				// add the children twice.
				removeAllViews();
				
				LayoutParams layoutParamsTopView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParamsTopView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				addView(mTopView, layoutParamsTopView);
				
				LayoutParams layoutParamsTabView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParamsTabView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
				addView(mNavigateView, layoutParamsTabView);
				
				LayoutParams layoutParamsContentView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The content fills the space between the sibling with id bottomView and the top
				// view, whose id R.id.topView is set in WaTopView's constructor.
				layoutParamsContentView.addRule(RelativeLayout.ABOVE, R.id.bottomView);
				layoutParamsContentView.addRule(RelativeLayout.BELOW, R.id.topView);
				addView(mContentView, layoutParamsContentView);
				
			} else {
				// 4097 itself is not forwarded; every other event reaches all three children in
				// this order.
				mTopView.handleEvent(nEvent, data);
				mNavigateView.handleEvent(nEvent,data);
				mContentView.handleEvent(nEvent, data);
			}
			
			/**
			 * 隐藏底部导航
			 */
			if (4154 == nEvent) {
				// Applied after forwarding, so the children also see 4154.
				mNavigateView.setVisibility(View.GONE);
			}
			
			return 0;
		}
		return -1;
	}
}
