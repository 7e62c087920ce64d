/*
 * Shows one page, given by the ext_detail_url and ext_detail_title extras, in a
 * WaExtDetailRootView registered with WaExtBinder. After building the view it dispatches events
 * 4131 and 4124 carrying the URL and title; event 4157 later repeats the 4131 dispatch. Events
 * from the binder reach handleEvent and close the screen, show the share dialog, view a URI in
 * another app, or open the settings or favorites screen for a result. onActivityResult reapplies
 * brightness after settings and passes file-chooser results to the callback kept in WaUtils.
 * handleStatisticsEvent turns three event codes into extras for StatisticsService.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ValueCallback;

import com.mellario.webapp.ext.WaExtDetailRootView;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtBinder;
import com.mellario.webapp.main.WaUtils;
import com.mellario.webapp.share.ShareExtManager;
import com.mellario.webapp.share.ShareRequestData;
import com.mellario.webapp.statistics.StatisticsConstant;
import com.mellario.webapp.statistics.StatisticsNetworkManager;
import com.mellario.webapp.statistics.StatisticsService;
import com.mellario.webapp.view.WaPopupWindow;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 扩展专栏详情界面<BR>
 * 实现分享、退出、更改状态等
 *
 */
public class WaExtDetailActivity extends Activity{
	
	WaExtDetailRootView mRootView;
	String mStrUrl;
	String mStrTitle;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		PushAgent.getInstance(this).onAppStart();
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		Intent intent = getIntent();
		if (intent != null) {
			mStrUrl = intent.getStringExtra("ext_detail_url");
			mStrTitle = intent.getStringExtra("ext_detail_title");
		}
		
		mRootView = WaExtDetailRootView.newWaExtDetailRootView(mContext);
		mRootView.buildLayoutTree();
		WaExtBinder.pushBinderData(this, mRootView);
		setContentView(mRootView);
		
		WaUtils.setWindowBright(getWindow());
		
		// One BinderData carries both values: the URL as its string and the title as its object.
		// The same instance is sent with both dispatches.
		WaBinder.BinderData binderData = new WaBinder.BinderData().setString(mStrUrl).setObject(mStrTitle);
		WaExtBinder.dispatchPushEvent(4131, binderData, 0);
		WaExtBinder.dispatchPushEvent(4124, binderData, 0);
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view receives event 4140 while this activity's binder entry is still registered; the
		// entry is popped only afterwards.
		WaPopupWindow.destroyWindow();
		mRootView.handleEvent(4140, null);
		WaExtBinder.popBinderData();
	}
	
	/**
     * 注册处理事件方法
     */
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
    	if(4132 == nEvent) {
    		finish();
    	}
    	else if (4104 == nEvent) {
    		if (null != data) {
    			// The event's object must be a ShareRequestData; a null data is ignored.
    			ShareRequestData requestData = (ShareRequestData)data.getObject();
    			ShareExtManager.showShareDialog(this, requestData);
    		}    		
    	}
    	else if (4139 == nEvent) {
    		if (null != data) {
    			Uri uri = data.getUri();
    			if (null != uri) {
    				Intent intent = new Intent();
    				// A null URI is skipped. The implicit ACTION_VIEW intent with
    				// CATEGORY_BROWSABLE lets the system pick the app that opens the link.
    				intent.addCategory(Intent.CATEGORY_BROWSABLE);
        			intent.setAction(Intent.ACTION_VIEW);
        			intent.setData(uri);
        			startActivity(intent);
    			}    			 		
    		}    		
    	}
    	else if (4106 == nEvent) {
    		Intent intent = new Intent();
    		intent.setClass(this, WaSettingActivity.class);
            // Request code 4098 is the one onActivityResult matches for the settings screen.
            startActivityForResult(intent, 4098);
    	}
    	else if (4107 == nEvent) {
    		Intent intent = new Intent();
    		intent.setClass(this, WaFavoriteActivity.class);
            startActivityForResult(intent, 4099);
            // Opening favorites also dispatches statistics event 12293, which
            // handleStatisticsEvent maps to a favorites click record.
            WaExtBinder.dispatchStatisticsEvent(12293, null);
    	}
    	else if (4157 == nEvent) {    		
    		WaBinder.BinderData binderData = new WaBinder.BinderData().setString(mStrUrl).setObject(mStrTitle);
    		WaExtBinder.dispatchPushEvent(4131, binderData, 0);	
    	}
        // Returns -1 for every event.
        return -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (requestCode == 4098) {
			// On return from settings, whatever the result code, the window brightness is
			// reapplied and event 4141 is pushed to the view.
			WaUtils.setWindowBright(getWindow());
			WaExtBinder.dispatchPushEvent(4141, null, 0);
		}				    	
		else if (requestCode == 4161) {
			// 文件选择结果：无返回数据时取拍照的Uri
			Uri result = null;
			ValueCallback<Uri> uploadMessage = WaUtils.getValueCallback();
			// On RESULT_OK with a result intent, its data URI is used; with no intent, the camera
			// URI saved in WaUtils is used. Any other result code delivers null to the callback.
			if (Activity.RESULT_OK == resultCode) {
				if (null != data) {
					result = data.getData();
				}
				else {
					result = WaUtils.getCameraUri();
				}
			}
			
			if (null != uploadMessage) {
				uploadMessage.onReceiveValue(result); 
			}
			
			// Both stored values are cleared after every chooser result, so a later upload cannot
			// pick up this callback or camera URI.
			WaUtils.setCameraUri(null);
			WaUtils.setValueCallback(null);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any back key action finishes the screen without setting a result, unlike the comment
		// screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish(); 			
			return true;
		} 		
		return super.onKeyDown(keyCode, event); 
	}	
	
	public void handleStatisticsEvent(int nEvent, WaBinder.BinderData data) {
		// An event code other than 12292, 12293 or 12301 still starts the service, with an intent
		// that carries no extras.
		Intent intent = new Intent (this, StatisticsService.class);
		if(12292 == nEvent) {
			intent.putExtra("event_type", StatisticsConstant.EVENT_TYPE_FUNCTION_CLICK);
			intent.putExtra("source_type", StatisticsConstant.FUNCTION_CLICK_SOURCE_TYPE_SEARCH);
			intent.putExtra("source_data", "");
			intent.putExtra("source_count", 1);
			intent.putExtra("type", StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		} else if(12293 == nEvent) {
			intent.putExtra("event_type", StatisticsConstant.EVENT_TYPE_FUNCTION_CLICK);
			intent.putExtra("source_type", StatisticsConstant.FUNCTION_CLICK_SOURCE_TYPE_MYFAVORITE);
			intent.putExtra("source_data", "");
			intent.putExtra("source_count", 1);
			intent.putExtra("type", StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		} else if (12301 == nEvent) {
			// With null data, the share record is sent with source type 0 and empty source data.
			int type = 0;
			String sourceData = "";
			if (null != data) {
				type = data.getInt();
				sourceData = data.getString();
			}
			intent.putExtra("event_type", StatisticsConstant.EVENT_TYPE_SHARE);
			intent.putExtra("source_type", type);
			intent.putExtra("source_data", sourceData);
			intent.putExtra("source_count", 1);
			intent.putExtra("type", StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		}
		this.startService(intent);
	}	
}
