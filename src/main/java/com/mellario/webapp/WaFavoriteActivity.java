/*
 * Hosts the favorites list in a WaFavoriteRootView registered with WaFavoriteBinder. Through
 * handleEvent the view can close the screen with event 4099. With event 4130 it can open a
 * WaColumnDetailInfo's URL and title in WaExtDetailActivity. onDestroy sends event 4140 to the
 * view and pops the binder entry, both before calling the superclass.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.mellario.webapp.base.WaColumnDetailInfo;
import com.mellario.webapp.favorite.WaFavoriteRootView;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaFavoriteBinder;
import com.mellario.webapp.main.WaUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 扩展专栏收藏界面，继承自Activity<BR>
 * 实现WaFavoriteRootView<BR>
 */
public class WaFavoriteActivity extends Activity{
	
	WaFavoriteRootView mRootView;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE); 		
		mRootView = WaFavoriteRootView.newWaFavoriteRootView(this);
		mRootView.buildLayoutTree();
		WaFavoriteBinder.pushBinderData(this, mRootView);
		setContentView(mRootView);
		
		PushAgent.getInstance(this).onAppStart();
		WaUtils.setWindowBright(getWindow());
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
     * 注册处理事件方法
     */
    public int handleEvent(int nEvent, WaBinder.BinderData data) {
    	// Events that arrive while the activity is finishing are dropped and return -1; all other
    	// events return 0.
    	if (isFinishing()) {
    		return -1;
    	}
    	
    	if (4099 == nEvent) {
    		finish();
        }
    	else if (4130 == nEvent) {
    		// Event 4130 data must hold a WaColumnDetailInfo; a null object opens nothing.
    		WaColumnDetailInfo info = (WaColumnDetailInfo)data.getObject();
    		if (null != info) {
    			Intent intent = new Intent();
    			// Uses the same extra keys that WaExtDetailActivity reads in onCreate.
    			intent.putExtra("ext_detail_url", info.getUrl());
            	intent.putExtra("ext_detail_title", info.getTitle());
    			intent.setClass(this, WaExtDetailActivity.class);
                startActivityForResult(intent, 4100);
    		}    		    		
    	} 
    	
    	return 0;
	}
    

	@Override
	protected void onDestroy() {
		
		// The view is told to finish its work, and the binder entry is removed, before
		// super.onDestroy runs.
		mRootView.handleEvent(4140, null);
		WaFavoriteBinder.popBinderData();
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
