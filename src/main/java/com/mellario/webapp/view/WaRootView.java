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
	
	public static WaRootView newWaRootView(Context context) {
		return new WaRootView(context);
	}
	
	private WaRootView(Context context) {
		super(context);
		mContext = context;
	}
	 
	/**
	 * The start-up screen fills the root until event 4097 replaces it.
	 */
	public void buildLayoutTree_1() {
		View startUpView = View.inflate(mContext, R.layout.start_up, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(startUpView, params);
	}
	
	/**
	 * The children are only created here. They are attached on event 4097, and until then
	 * handleEvent returns -1.
	 */
	public void buildLayoutTree_2() {
		Context context = mContext;
		
		mTopView = WaTopView.newWaTopView(context);
		mNavigateView = WaNavigateView.newWaNavigateView(context);
		mContentView = WaContentView.newWaContentView(context);
	}
	
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		if (mTopView != null) {
			if (4097 == nEvent) { 
				// Clears the start-up view and any earlier children, so a repeated 4097 does not
				// add them twice.
				removeAllViews();
				
				LayoutParams laytParamsTopView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				laytParamsTopView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				addView(mTopView, laytParamsTopView);
				
				LayoutParams laytParamsTabView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				laytParamsTabView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
				addView(mNavigateView, laytParamsTabView);
				
				LayoutParams laytParamsContentView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// ABOVE and BELOW resolve against sibling ids. WaTopView sets R.id.topView on
				// itself, and the navigate view must carry R.id.bottomView.
				laytParamsContentView.addRule(RelativeLayout.ABOVE, R.id.bottomView);
				laytParamsContentView.addRule(RelativeLayout.BELOW, R.id.topView);
				addView(mContentView, laytParamsContentView);
				
				LayoutParams bLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				bLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomView);
				bLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				bLayoutParams.setMargins(40, 0, 40, 60);
				
			} else {
				// Every event other than 4097, including 4154, reaches all three children in this
				// order.
				mTopView.handleEvent(nEvent, data);
				mNavigateView.handleEvent(nEvent,data);
				mContentView.handleEvent(nEvent, data);
			}
			
			/**
			 * 隐藏底部导航
			 */
			if (4154 == nEvent) {
				mNavigateView.setVisibility(View.GONE);
			}
			
			// Returns 0 once the children exist, otherwise -1.
			return 0;
		}
		return -1;
	}
}
