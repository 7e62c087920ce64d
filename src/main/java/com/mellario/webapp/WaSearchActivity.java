/*
 * Hosts the search screen as a layer over the main one. onCreate builds a WaSearchRootView and
 * pushes it and this activity onto WaSearchBinder; onDestroy tells the view to tear down with
 * 4140, then pops them. Views send requests to handleEvent, which starts searches and column
 * updates or opens WaExtDetailActivity. Search and update results come back on mHandler and are
 * pushed to the views as events.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.mellario.webapp.base.WaColumnDetailInfo;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaSearchBinder;
import com.mellario.webapp.main.WaUtils;
import com.mellario.webapp.search.SearchManager;
import com.mellario.webapp.search.WaSearchRootView;
import com.mellario.webapp.update.web.WebUpdateManager;
import com.mellario.webapp.web.WaExtWebInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class WaSearchActivity extends Activity {

	WaSearchRootView mRootView;
	Context mContext;

	/**
	 * SearchManager and WebUpdateManager post to this handler; for 4128 it forwards arg1 and obj
	 * together in one push.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A late result of a screen being left must not reach the screen under it.
			if (isFinishing())
				return;
			int msgID = msg.what;
			if (4128 == msgID) {
				WaSearchBinder.dispatchPushEvent(4128,
						new WaBinder.BinderData().setInt(msg.arg1)
								.setObject(msg.obj), 0);
			}else if (4123 == msgID) {
				// An arg1 of -1 or 0 pushes null, while any other arg1 pushes arg2 as an int;
				// unlike the main screen, no toast is shown.
				if (-1 == msg.arg1) {
					WaSearchBinder.dispatchPushEvent(4123, null, 0);
				} else if (0 == msg.arg1) {
					WaSearchBinder.dispatchPushEvent(4123, null, 0);
				}
				else {
					WaSearchBinder.dispatchPushEvent(4123, 
							new WaBinder.BinderData().setInt(msg.arg2), 0);
				}
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		//隐藏TITLE
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 初始化布局层对象
		mRootView = WaSearchRootView.newWaSearchRootView(this);
		mRootView.buildLayoutTree();
		WaSearchBinder.pushBinderData(this, mRootView);
		setContentView(mRootView);
		PushAgent.getInstance(this).onAppStart();
		WaUtils.setWindowBright(getWindow());
		// 初化动画层
		WaSearchBinder.dispatchPushEvent(4129, null,
				0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Always returns 0. 4105 ignores input that is blank after trimming but still searches the
	 * untrimmed string from page 1; 4126 searches without that check.
	 */
	public int handleEvent(int nEventid, WaBinder.BinderData eventData) {
		if (4105 == nEventid) {
			String trimmedInput = eventData.getString().trim();
			if (!trimmedInput.isEmpty()) {
				WaSearchBinder.dispatchPushEvent(4126,
						eventData, 0);
				SearchManager.search(eventData.getString(), 1, mHandler);
			}
		} else if (4126 == nEventid) {
			WaSearchBinder.dispatchPushEvent(4126,
					eventData, 0);
			SearchManager.search(eventData.getString(), 1, mHandler);
		} else if (4122 == nEventid) {
			// The results page asks for a column update; the answer comes back as 4123.
			WebUpdateManager.updateColumn(eventData.getInt(), Long.parseLong(eventData.getString()), 0, mHandler, 0);
		} else if (4099 == nEventid) {
			finish();
		} else if (4130 == nEventid) {
			// Both 4130 and 4115 open WaExtDetailActivity with a url and title under request code
			// 4100, and onActivityResult ignores every result.
			WaColumnDetailInfo detailInfo = (WaColumnDetailInfo) eventData.getObject();
			if (null != detailInfo) {
				Intent intent = new Intent();
				intent.putExtra("ext_detail_url", detailInfo.getUrl());
				intent.putExtra("ext_detail_title", detailInfo.getTitle());
				intent.setClass(this, WaExtDetailActivity.class);
				startActivityForResult(intent, 4100);
			}
		} 
		else if (4115 == nEventid) {
			if (null != eventData) {
				// For 4115, the url and title come from the origin fields of a WaExtWebInfo
				// payload.
				WaExtWebInfo extWebInfo = (WaExtWebInfo) eventData
						.getObject();
				String strWebTitle = extWebInfo.originTitle;
				String strWebUrl = extWebInfo.originUrl;
				Intent intent = new Intent();
				intent.putExtra("ext_detail_url", strWebUrl);
				intent.putExtra("ext_detail_title", strWebTitle);
				intent.setClass(this, WaExtDetailActivity.class);
				startActivityForResult(intent, 4100);
			}
		}
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		//删除浮层动画等
		mRootView.handleEvent(4140, null);
		//恢复原有界面
		WaSearchBinder.popBinderData();
		super.onDestroy();
	}

}
