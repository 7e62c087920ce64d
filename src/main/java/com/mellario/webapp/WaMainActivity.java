/*
 * Hosts the main screen. onCreate parses configuration, sets up the analytics and push agents,
 * shows a start-up layout from WaRootView and registers the activity and view with WaBinder. It
 * then runs AsyncInitWork to create the data managers off the main thread before building the main
 * layout. Views raise requests through handleEvent, which opens other activities or starts web and
 * apk update checks that report back to mHandler. The handler turns those results into toasts and
 * WaBinder push events for the views. mbFinish, set first in onDestroy, stops the handler,
 * handleEvent and the init task from touching views once teardown begins.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.mellario.webapp.base.WaConfigParser;
import com.mellario.webapp.database.ColumnData;
import com.mellario.webapp.database.DbDataManager;
import com.mellario.webapp.favorite.FavoriteManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaCheckVersion;
import com.mellario.webapp.main.WaUtils;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.sessionid.SessionIdManager;
import com.mellario.webapp.share.ShareRequestData;
import com.mellario.webapp.statistics.StatisticsConstant;
import com.mellario.webapp.statistics.StatisticsManager;
import com.mellario.webapp.statistics.StatisticsNetworkManager;
import com.mellario.webapp.update.apk.ApkUpdateManager;
import com.mellario.webapp.update.web.WebUpdateManager;
import com.mellario.webapp.utils.ApplicationUtils;
import com.mellario.webapp.utils.UpdatePictureCompress;
import com.mellario.webapp.utils.WaTerminalInfo;
import com.mellario.webapp.view.WaContentView;
import com.mellario.webapp.view.WaRootView;
import com.mellario.webapp.web.BaseWidgetInfo;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

public class WaMainActivity extends Activity {

	Context mContext;
	
	WaRootView mRootView;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * finishes the activity.
	 */
	long mlExitTime = 0;
	/**
	 * Set in onCreate; it sets the minimum start-up screen time in AsyncInitWork and gives the
	 * session length in onDestroy.
	 */
	long mlAppStartTime = 0;
	/**
	 * Set true at the start of onDestroy; the handler, handleEvent and AsyncInitWork check it and
	 * then do nothing.
	 */
	boolean mbFinish = false;
	/**
	 * Becomes true only after buildMainLayout has run. onDestroy relies on it to send 4140 only
	 * to a fully built tree.
	 */
	boolean mbInitWork = false;
	private PushAgent mPushAgent;
	
	public ValueCallback<Uri> mUploadMessage;
	
	/**
	 * Created on the main thread with the activity, so results the managers post here run on the
	 * main thread; arg1 carries an outcome code.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mbFinish)
				return;
			int msgID = msg.what;
			// For 4119, only an arg1 of 1 passes msg.obj to WaCheckVersion.showCheckVersion; any
			// other value is dropped.
			if (4119 == msgID) {
				if (1 == msg.arg1)
					WaCheckVersion.showCheckVersion(mHandler, mContext,
							msg.obj);
			} else if (4117 == msgID) {
					// On success the first stored column is pushed as 4117 with its id and as 4124
					// with its title; an empty column list or a failure pushes 4117 with no data.
					if (1 == msg.arg1) {
						ArrayList<ColumnData> items = DbDataManager.getColumns();
						if (items.size() <= 0) {
							WaBinder.dispatchPushEvent(
									4117, null, 0);
						} else {
							ColumnData column = items.get(0);
							WaBinder.dispatchPushEvent(
									4117, new WaBinder.BinderData()
											.setInt(column.getId()), 0);
							WaBinder.dispatchPushEvent(
									4124,
									new WaBinder.BinderData()
											.setString(column.getTitle()), 0);
						}
					} else {
						WaBinder.dispatchPushEvent(4117,
								null, 0);
					}
					// Pushed in every 4117 case with empty data, after any titled 4124 push above.
					WaBinder.dispatchPushEvent(4124,
							new WaBinder.BinderData(), 0);
			} else if (4121 == msgID) {
				// An arg1 of -1 toasts a load failure and pushes null, 0 toasts that nothing more
				// exists and forwards msg.obj only if present, and 1 forwards msg.obj silently;
				// other values do nothing.
				if (-1 == msg.arg1) {
					Toast.makeText(mContext, R.string.ext_comment_more_loadfail,
							Toast.LENGTH_SHORT).show();
					WaBinder.dispatchPushEvent(4121, null, 0);
				} else if (0 == msg.arg1) {
					Toast.makeText(mContext, R.string.widget_no_more,
							Toast.LENGTH_SHORT).show();
					if(null != msg.obj){
						WaBinder.dispatchPushEvent(4121,
								new WaBinder.BinderData().setObject(msg.obj), 0);
					}
				}else if(1 == msg.arg1){
					if(msg.obj!=null)
					WaBinder.dispatchPushEvent(4121,
							new WaBinder.BinderData().setObject(msg.obj), 0);
				}
			} else if (4123 == msgID) {
				
				// Any arg1 other than -1 or 0 counts as an update with content, and arg2 is
				// forwarded as the pushed int.
				if (-1 == msg.arg1) {
					Toast.makeText(mContext, R.string.web_update_fail,
							Toast.LENGTH_SHORT).show();
					WaBinder.dispatchPushEvent(4123, null, 0);
				} else if (0 == msg.arg1) {
					Toast.makeText(mContext, R.string.web_update_success_no,
							Toast.LENGTH_SHORT).show();
					WaBinder.dispatchPushEvent(4123, null, 0);
				}
				else {
					Toast.makeText(mContext, R.string.web_update_success_yes,
							Toast.LENGTH_SHORT).show();
					WaBinder.dispatchPushEvent(4123, 
							new WaBinder.BinderData().setInt(msg.arg2), 0);
				}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
		mlAppStartTime = System.currentTimeMillis();
		
		// requestWindowFeature must run before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//完成静态变量的赋值
		ApplicationUtils.mainActivity = this;
		//解析配置数据
		WaConfigParser.parseConfigData(this);
		// The push agent is fetched before initMobAgentData, which sets its channel, key and
		// secret.
		mPushAgent = PushAgent.getInstance(this);
		//友盟数据的初始化
		initMobAgentData(this);
		//初始化工具类数据
		WaUtils.initUtilsData(this);
		// Only the start-up layout is built here; the main layout waits for
		// AsyncInitWork.onPostExecute.
		mRootView = WaRootView.newWaRootView(this);
		mRootView.buildStartUpLayout();
		
		// WaBinder gets the activity and root view before the init task or handler dispatch any
		// event through it.
		WaBinder.setBinderData(this, mRootView);
		setContentView(mRootView);
		
		WaUtils.setWindowBright(getWindow());
		new AsyncInitWork().execute(0);
		//友盟推送接口调用
		mPushAgent.enable();
		PushAgent.getInstance(this).onAppStart();
		
	}
	
	/**
	 * Reads the app key, channel and message secret from PreferencesManager and hands them to the
	 * analytics config and the push agent, so mPushAgent must already be set.
	 */
	protected void initMobAgentData(Context c) { 
		// 初始化项目渠道等相关数据
		AnalyticsConfig.setAppkey(PreferencesManager.getUmengAppKey());
		AnalyticsConfig.setChannel(PreferencesManager.getUmengChannel());
		mPushAgent.setMessageChannel(PreferencesManager.getUmengChannel());
		mPushAgent.setAppkeyAndSecret(PreferencesManager.getUmengAppKey(), PreferencesManager.getUmengMessageSecret());
		// 获取友盟在线参数
		MobclickAgent.updateOnlineConfig(this);
		
	}

	
	/**
	 * Dispatches a view request by event id and always returns -1; requests arriving once the
	 * activity is finishing are ignored. Activities started for a result use request codes 4097 to
	 * 4099, and onActivityResult acts only on 4098 among these.
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData eventData) {
		if (mbFinish || isFinishing())
			return -1;
		//设置模块
		if (4106 == nEvent) {
			Intent intent = new Intent();
			intent.setClass(this, WaSettingActivity.class);
			startActivityForResult(intent, 4098);
		} else if (4121 == nEvent) {
			if (null != eventData) {
				// The payload must be a BaseWidgetInfo; its column, widget, page, rows and version
				// fields drive the widget update, and mHandler receives the result.
				BaseWidgetInfo widgetdata = (BaseWidgetInfo) eventData.getObject();
				if(null != widgetdata)
					WebUpdateManager.updateWidget(widgetdata.columnID,widgetdata.widgetId,widgetdata.page,widgetdata.rows,widgetdata.version, mHandler);				
			}
		}
		//搜索模块
		else if (4105 == nEvent) {
			Intent intent = new Intent();
			intent.setClass(this, WaSearchActivity.class);
			startActivityForResult(intent, 4097);
			WaBinder.dispatchStatisticsEvent(12292, null);
		}
		//其它APP推荐
		else if (4104 == nEvent) {
			if(null != eventData) {
				Intent intent = new Intent();
				ShareRequestData data = (ShareRequestData)(eventData.getObject());
				intent.putExtra("data", data);
				intent.setClass(this, WaShareAppActivity.class);
				startActivity(intent);
			}
		}
		//收藏夹模块
		else if (4107 == nEvent) {
			Intent intent = new Intent();
			intent.setClass(this, WaFavoriteActivity.class);
			startActivityForResult(intent, 4099);
			WaBinder.dispatchStatisticsEvent(12293, null);
		}
		//客户端及WEB更新检查
		else if (4097 == nEvent) {
			// The checks run only when the root view does not answer 4097 with -1. In that case
			// 4118 and 4125 go to the view first, then the web and apk checks start, both
			// reporting to mHandler.
			if (-1 != mRootView.handleEvent(4097, null)) {
				mRootView.handleEvent(4118, null);
				mRootView.handleEvent(4125, null);
				WebUpdateManager.updateApp(mHandler);
				ApkUpdateManager.apkUpdateCheck(ApkUpdateManager.CHECK_UPDATE_TYPE_MANUAL, mHandler);
				WaBinder.dispatchStatisticsEvent(12289, null);			
			}
		}
		//第三方浏览器打开
		else if (4139 == nEvent) {
			if (null != eventData) {
				Uri uri = eventData.getUri();
				if (null != uri) {
					Intent intent = new Intent();
					// A BROWSABLE ACTION_VIEW intent hands the uri to whichever installed app
					// opens such links.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
				    startActivity(intent);				          
				}
			}
		}
		return -1;
	}

	/**
	 * Creates the singletons off the main thread so the start-up layout stays responsive;
	 * onPostExecute then switches to the main layout.
	 */
	protected class AsyncInitWork extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			PreferencesManager.getInstance();
			SessionIdManager.getInstance();
			StatisticsManager.initStatisticsService(getApplicationContext());
			DbDataManager.getInstance();
			WebUpdateManager.getInstance();
			FavoriteManager.getInstance();
			WaTerminalInfo.init(mContext);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The screen was left before init ended: its views are gone.
			if (mbFinish)
				return;
			mbInitWork = true;
			mRootView.buildMainLayout();
			// Keeps the start-up screen up for at least 3000 ms from onCreate. If init took 1200
			// ms, lDiff is 1800 and the 4097 pop waits 1800 ms; if it took 3500 ms, lDiff is -500
			// and the delay is clamped to 0.
			long lDiff = 3000 - (System.currentTimeMillis() - mlAppStartTime);
			long lDelay = 0 > lDiff ? 0 : lDiff;
			WaBinder.dispatchPopEvent(4097, null, lDelay);
			WaBinder.dispatchPushEvent(4124, 
					new WaBinder.BinderData(), 0);
			super.onPostExecute(result);
		}

	}

	/**
	 * Request code 4098 reapplies brightness, and 4161 returns a picked or captured image uri to
	 * the waiting web view callback; other codes do nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//设置Activity
		if (4098 == requestCode) {
			//当屏幕时间有变化时，设置主屏幕亮度
			WaUtils.setWindowBright(getWindow());
		}
		else if (4100 == requestCode) {
		}
		else if (4161 == requestCode){
			// Stays null when the result is not OK, so the callback receives null.
			Uri result = null;
			boolean bIsKitkat = false;
			int currentapiVersion = Build.VERSION.SDK_INT;
			//请求来自于哪个WEBVIEW,记录下来

			ValueCallback<Uri> webviewloadresult = WaUtils.getValueCallback();
			if (Activity.RESULT_OK == resultCode) {
				if (null != data) {
					// 说明是从选择照片过来的
					result = data.getData();
					if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
						try{
							// Document uris need getPath instead of the older lookup; an exception
							// here is swallowed and leaves bIsKitkat false, so the older lookup is
							// used.
							bIsKitkat = DocumentsContract.isDocumentUri(this, result);
						}catch(Exception e){}
					}
					String strPicpath = null;
					if (bIsKitkat)
						strPicpath = UpdatePictureCompress.getPath(this, result);
					else
						strPicpath = UpdatePictureCompress
								.getRealPathFromURI(result, this);
					// A lookup result of "error" keeps the uri the picker returned.
					if (!strPicpath.equals("error"))
						result = UpdatePictureCompress.FilePathToUri(strPicpath,
								this);
				} else {
					// 说明是从拍照过来的，那么就读取拍照之后生成的文件路径，然后生成URI
					result = UpdatePictureCompress
							.FilePathToUri(WaUtils.getCameraUri().toString()
									.substring(7), this);
				}
			}
			
			// The callback and camera uri are cleared whether or not a callback was waiting, so
			// the next chooser starts fresh.
			if (null != webviewloadresult)
				webviewloadresult.onReceiveValue(result);
			WaUtils.setCameraUri(null);
			WaUtils.setValueCallback(null);		
		}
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
	
		// Set first so any handler message or init result arriving during teardown is ignored.
		mbFinish = true;
		UpdatePictureCompress.delTempFile(this);
		DbDataManager.clearCacheData();
		long lAppTime = System.currentTimeMillis() - mlAppStartTime;
		if (mbInitWork)
			mRootView.handleEvent(4140, null);
		//使用时长大于15秒的情况
		if (lAppTime > 15000) {
			// The text size is reported one higher than the stored setting.
			int nTextSize = PreferencesManager.getSettingTextSize()+1; 
			// Goes through handleStatisticsEvent, which reads the session length from the
			// BinderData long.
			handleStatisticsEvent(12290,
									new WaBinder.BinderData().setLong(lAppTime));			
			// Records "2" when vivid HTML support is on and "1" when it is off.
			if (PreferencesManager.getSettingHtmlSupportVivid())
				StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_USER_STATES, 
						StatisticsConstant.USER_STATES_SOURCE_TYPE_IMG, "2", 1,
						StatisticsNetworkManager.SEND_RECORDS_TYPE_ALL);	
			else
				StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_USER_STATES, 
						StatisticsConstant.USER_STATES_SOURCE_TYPE_IMG, "1", 1,
						StatisticsNetworkManager.SEND_RECORDS_TYPE_ALL);		
			StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_USER_STATES, 
					StatisticsConstant.USER_STATES_SOURCE_TYPE_TEXTSIZE, ""+nTextSize, 1,
					StatisticsNetworkManager.SEND_RECORDS_TYPE_ALL);
			StatisticsManager.sendAllStatistics();
		}
		super.onDestroy();
	}
	
	/**
	 * Maps a statistics event id to one StatisticsManager record and ignores unknown ids. 12289
	 * records the app start time; 12290, 12291 and 12294 read a value from data, so data must be
	 * non-null for them.
	 */
	public void handleStatisticsEvent(int nEventid, WaBinder.BinderData data) {
		if (12289 == nEventid) {
			StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_LOGIN, 
					1, ""+mlAppStartTime, 1, StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		} 
		else if (12290 == nEventid) {
			StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_EXIT, 
					1, ""+data.getLong(), 1, StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		}
		else if (12291 == nEventid) {
			StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_TOP_COLUMN_CLICK, 
					1, ""+data.getInt(), 1, StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		}
		else if (12292 == nEventid) {
			StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_FUNCTION_CLICK, 
					StatisticsConstant.FUNCTION_CLICK_SOURCE_TYPE_SEARCH, "", 1,
					StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		}
		else if (12293 == nEventid) {
			StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_FUNCTION_CLICK, 
					StatisticsConstant.FUNCTION_CLICK_SOURCE_TYPE_MYFAVORITE, "", 1,
					StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		}
		else if (12294 == nEventid) {
			StatisticsManager.addStatistic(StatisticsConstant.EVENT_TYPE_COLUMN_SHOW, 
					1, ""+data.getInt(), 1, StatisticsNetworkManager.SEND_RECORDS_TYPE_INTERVAL);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		// Back on an external page (WA_ISEXTURL set, WA_ISCOLUMNEXTURL clear) pushes 4177 instead
		// of exiting. Otherwise two presses within 2000 ms are needed: a press at t=0 shows the
		// toast, one at t=1500 finishes, and one at t=2500 would show the toast again.
		if (KeyEvent.KEYCODE_BACK == keyCode &&
				event.getAction() == KeyEvent.ACTION_DOWN) {
			if(true == WaContentView.WA_ISEXTURL && false == WaContentView.WA_ISCOLUMNEXTURL){
				WaBinder.dispatchPushEvent(4177, null, 0);
			}else{
				if (System.currentTimeMillis() - mlExitTime > 2000) {
					Toast.makeText(this, R.string.exit_confirm,
							Toast.LENGTH_SHORT).show();
					mlExitTime = System.currentTimeMillis();
				} else {
					finish();
				}
			}
		} else {
			// Other keys keep the default handling and its return value; back presses are always
			// reported as consumed.
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
}
