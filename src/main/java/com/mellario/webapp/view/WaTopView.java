/*
 * Title bar of the main screen: it shows the app name or the page title with a back button, and
 * its back, search, share and more buttons send WaBinder events. handleEvent updates the bar from
 * title info events, relays 4103 and sets the back button on 4156. It returns -1 for every event.
 */
package com.mellario.webapp.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.share.ShareRequestData;
import com.mellario.webapp.web.BaseTitleInfo;
import com.umeng.analytics.MobclickAgent;

/**
 *　框架主ＵＩ顶部
 */
public class WaTopView extends FrameLayout {
	
	TextView mTopName;
	View mTopBack;
	View mTopSearch;
	View mTopShare;
	View mTopMore;
	
	/**
	 * The last title info received with event 4124; it may be null.
	 */
	BaseTitleInfo mTitleInfo;
	
	Context mContext;
	
	public static WaTopView newWaTopView(Context context) {
		return new WaTopView(context);
	}
	
	private WaTopView(Context context) {
		super(context);
		mContext = context;
		// This id lets WaRootView place the content view below this bar.
		setId(R.id.topView);
		constructView(context);
	}
	
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		if (4124 == nEvent) {
			// For 4124, data must not be null; the object inside may be null, and a null object
			// resets the bar to the app name with no back button.
			BaseTitleInfo info = (BaseTitleInfo) data.getObject();
			mTitleInfo = info;
			if (null != info) {
				if (!info.canGoBack) {
					mTopBack.setVisibility(View.GONE);
				} else {
					mTopBack.setVisibility(View.VISIBLE);
				}
				
				// When the navigation is not forward, sends statistics event 12294 carrying the
				// current column id.
				if (!info.isForward)
					WaBinder.dispatchStatisticsEvent(12294, new WaBinder.BinderData().setInt(info.currentColumnId));
					
				// On a page that cannot go back, the app name replaces the page title.
				if (!info.canGoBack) {
					mTopName.setText(PreferencesManager.getAppName());
				} else {
					mTopName.setText(info.title);
				}
			} else {
				mTopBack.setVisibility(View.GONE);
				mTopName.setText(PreferencesManager.getAppName());
			}
		} else if (4103 == nEvent) {
			// 4103 is what the more button dispatches; here the same data is sent on as push event
			// 4100.
			WaBinder.dispatchPushEvent(4100, data, 0);
		} else if (4156 == nEvent) {
			if (null != data) {
				// 1 shows the back button, 0 hides it, and any other value leaves it unchanged.
				if (1 == data.getInt()) {
					mTopBack.setVisibility(View.VISIBLE);
				} else if (0 == data.getInt()) {
					mTopBack.setVisibility(View.GONE);
				}
			}
			
		}
		
		return -1;
	}

	
	protected void constructView(Context context) {
		View rootView = View.inflate(context, R.layout.top_main, null);
		// Returning false leaves touches unconsumed, so they pass on to other handlers.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		addView(rootView);

		mTopName = (TextView) rootView.findViewById(R.id.topName);
		mTopBack = rootView.findViewById(R.id.topBack);
		mTopBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WaBinder.dispatchPushEvent(4099, null, 0);
			}
		});
		
		mTopSearch = rootView.findViewById(R.id.topSearch);
		mTopSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				WaBinder.dispatchPopEvent(4105, null, 0);
				MobclickAgent.onEvent(mContext, "search");
			}
		});

		mTopShare = rootView.findViewById(R.id.topShare);
		mTopShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(mContext, "share");
				
				String title = PreferencesManager.getAppName();
				String imageUrl = PreferencesManager.getDimensionalUrl();
				// With a share URL u and app id 7, url becomes u?aid=7&cid=-1&type=1; the same url
				// also ends the description text.
				String url = PreferencesManager.getShareOpenUrl() + "?aid=" + PreferencesManager.getAppId() + "&cid=-1&type=1";
				Resources res = mContext.getResources();
				String description = res.getString(R.string.share_description_msg_a) 
									+ PreferencesManager.getAppName()
									+ res.getString(R.string.share_description_msg_b)
									+ url;
				ShareRequestData shareRequestData = new ShareRequestData(url, imageUrl, title, description);
				
				
				// The share data travels as the binder object of pop event 4104.
				WaBinder.dispatchPopEvent(4104, new WaBinder.BinderData().setObject(shareRequestData), 0);
			}
		});
		
		mTopMore = rootView.findViewById(R.id.topMore);
		mTopMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Passes the button view itself as the event's object.
				WaBinder.dispatchPushEvent(4103, new WaBinder.BinderData().setObject(mTopMore), 0);
			}
		});
	}
}
