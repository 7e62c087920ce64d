/*
 * Starts the push agent and the HTTP request pool when the process starts, stores this application
 * in ApplicationUtils as the shared context, and installs a handler for taps on custom push
 * notifications. When a tap arrives, the handler first starts WaMainActivity if it is not the root
 * of the top running task. It then opens WaExtDetailActivity, using the message's custom field as
 * the page URL and its title as the page title.
 */
package com.mellario.webapp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.mellario.webapp.pool.WaHttpRequest;
import com.mellario.webapp.utils.ApplicationUtils;
import com.mellario.webapp.web.WaExtWebInfo;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.List;

/**
 * 项目的app名字，方便所有类快速拿到ApplicationContext<BR>
 */

public class WaApplication extends Application{
	
	PushAgent mPushAgent;	
	
	@Override
	public void onCreate() {
		super.onCreate();		
		mPushAgent = PushAgent.getInstance(this);		
		mPushAgent.setDebugMode(false); 
		
		WaHttpRequest.init();
		// Stored before any notification tap can be handled, so code that reads
		// ApplicationUtils.context gets this application object.
		ApplicationUtils.context = this;	
		
		UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler() {	
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				Intent mainIntent = new Intent(context, WaMainActivity.class);
				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);
				// getRunningTasks(1) returns at most the top task. If there is none, or its root
				// activity is not WaMainActivity, the main screen is started before the detail
				// screen.
				if( appTask.size() <= 0 || appTask.get(0).baseActivity.equals(mainIntent.getComponent()) == false ) // 没有任务或不是主界面
				{
					// FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
					// application, not on an activity.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mainIntent);
				}
				Intent detailIntent = new Intent(context, WaExtDetailActivity.class);
				String url = msg.custom;
				String title = msg.title;
				WaExtWebInfo extWebInfo = new WaExtWebInfo(url, null, title, 0, null, 0, 0);
				detailIntent.putExtra("ext_detail_title", extWebInfo.originTitle); 
				detailIntent.putExtra("ext_detail_url", extWebInfo.originUrl); 
				detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(detailIntent);
			}			
		};	
		mPushAgent.setNotificationClickHandler(clickHandler);
	}
}
