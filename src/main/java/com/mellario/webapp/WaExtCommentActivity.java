/*
 * Hosts the comment screen. It builds a WaExtCommentRootView, registers this activity with the
 * view in WaExtCommentBinder, and pushes the comment count and ext ID from the launching intent
 * into the view. The binder calls handleEvent back. mCommentCount tracks the latest count carried
 * by event 4143. Event 4099 and the back key both hand that count to the caller as comment_count
 * with RESULT_OK. The binder entry pushed in onCreate is popped in onDestroy.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.mellario.webapp.ext.comment.WaExtCommentRootView;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtCommentBinder;
import com.mellario.webapp.main.WaUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 扩展专栏评论界面，继承自Activity<BR>
 * 实现WaExtCommentRootView；并实现评论输入对话框获取焦点弹出软键盘等<BR>
 */
public class WaExtCommentActivity extends Activity{

	WaExtCommentRootView mRootView;
	Context mContext;	
	int mCommentCount;
	int mCommentExtID;
	int mCommentExtColumnId;
	int mCommentExtWidgetId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		mRootView = WaExtCommentRootView.newWaExtCommentRootView(mContext);
		// Registered before buildLayoutTree, so the binder entry already exists while the view
		// tree is built.
		WaExtCommentBinder.pushBinderData(this, mRootView);
		
		mRootView.buildLayoutTree();
		setContentView(mRootView);
		WaUtils.setWindowBright(getWindow());		
		PushAgent.getInstance(this).onAppStart();
		
		Intent intent = getIntent();
		if (intent != null) {
			// An extra that is absent reads as 0 from getInt, so the view is then pushed a count
			// of 0.
			mCommentCount = intent.getExtras().getInt("comment_count");
			mCommentExtID = intent.getExtras().getInt("comment_ext_id");
			mCommentExtColumnId = intent.getExtras().getInt("comment_ext_cid");
			mCommentExtWidgetId = intent.getExtras().getInt("comment_ext_wid");
		}
		
		// 推送评论数和扩展ID给界面
		WaExtCommentBinder.dispatchPushEvent(4143, new WaBinder.BinderData().setInt(mCommentCount), 0);
		WaExtCommentBinder.dispatchPushEvent(4144, new WaBinder.BinderData().setInt(mCommentExtID), 0);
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
		WaExtCommentBinder.popBinderData();
	}	
	
	/**
     * 注册处理事件方法
     */
    public int handleEvent(int nEvent, WaBinder.BinderData data) {    
       	if (4099 == nEvent) {
       		// The count is put on the launching intent itself, which is then returned as the
       		// result data.
       		getIntent().putExtra("comment_count", mCommentCount);
            setResult(RESULT_OK, getIntent());
    		finish();
    	}
       	else if (4143 == nEvent) {
       		mCommentCount = data.getInt();
       		// Besides updating mCommentCount for the result, the same data is dispatched again as
       		// push event 4143.
       		WaExtCommentBinder.dispatchPushEvent(4143, data, 0);
    	}
    	// Returns -1 for every event, handled or not.
    	return -1;        
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key is consumed, and it ends the screen exactly as
		// event 4099 does.
		if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
			getIntent().putExtra("comment_count", mCommentCount);
			setResult(RESULT_OK, getIntent());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);		
	}	
}
