/*
 * Builds the top bar of an extension detail page from the extwebview_top layout and turns its
 * buttons into binder events: back pops 4132, share pops 4104 with a ShareRequestData, and more
 * pushes 4100. Event 4124 supplies the page URL and title, which handleEvent stores and the share
 * click later reads, so a share always uses whatever the most recent 4124 delivered.
 */
package com.mellario.webapp.ext;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtBinder;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.share.ShareRequestData;
import com.umeng.analytics.MobclickAgent;

public class WaExtDetailTopView extends FrameLayout {

	Context mContext;
	TextView mTopName;

	private WaExtDetailTopView(Context context) {
		super(context);
		mContext = context;
		constructView(context);
	}
	
	/**
	 * The constructor is private, so this factory is the only way to get an instance; construction
	 * inflates and wires the whole bar.
	 */
	public static WaExtDetailTopView newWaExtDetailTopView(Context context){
		return new WaExtDetailTopView(context);
	}
	
	/**
	 * For 4124 the data must hold the URL as its string and the title as its object, since a
	 * non-String object throws ClassCastException. Every event, handled or not, returns -1.
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData data){
		if (4124 == nEvent){
			mStrUrl = data.getString();
			mStrTitle = (String)data.getObject();
			setTopTitle(mStrTitle);
		}
		return -1;
	}
	
	/**
	 * A null or empty title leaves the previous text in place, though mStrTitle still takes the
	 * new value.
	 */
	public void setTopTitle(String title){
		if(!TextUtils.isEmpty(title)){
			mTopName.setText(title);
		}
	}
	String mStrTitle ;
	String mStrUrl;
	protected void constructView(Context context){
		View topView = View.inflate(context, R.layout.extwebview_top, null);
		addView(topView);
		View backView = topView.findViewById(R.id.ext_top_back);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				WaExtBinder.dispatchPopEvent(4132, null, 0);
			}
		});
		mTopName = (TextView)topView.findViewById(R.id.ext_top_title);
		View shareView = topView.findViewById(R.id.ext_top_share);
		shareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both mStrUrl and mStrTitle stay null until the first 4124 arrives. The text is
				// head, app name, tail, title, ": ", URL, so title News and URL u give head + app
				// + tail + "News: u".
				MobclickAgent.onEvent(mContext, "share");
				String appName = PreferencesManager.getAppName();
				Resources res = mContext.getResources();
				String msgHead = res.getString(R.string.share_description_msg_i);
				String msgTail = res.getString(R.string.share_description_msg_j);
				ShareRequestData data = new ShareRequestData(mStrUrl,
						"", appName, msgHead + appName + msgTail + mStrTitle
								+ ": " + mStrUrl);
				WaExtBinder.dispatchPopEvent(4104,
						new WaBinder.BinderData().setObject(data), 0);
			}
		});
		// INVISIBLE rather than GONE keeps the search button's layout space while hiding it.
		topView.findViewById(R.id.ext_top_search).setVisibility(View.INVISIBLE);
		final View moreView = topView.findViewById(R.id.ext_top_more);
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The more button itself is the event object, so receivers of 4100 get the view
				// that was tapped.
				WaExtBinder.dispatchPushEvent(4100, new WaBinder.BinderData().setObject(moreView), 0);
			}
		});
	}
}
