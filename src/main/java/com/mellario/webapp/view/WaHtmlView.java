/*
 * Hosts a WebView that loads a page from the app's bundled assets and passes app events into that
 * page through a WaHtmlJSCall, with each instance fixed to one page type chosen when it is built.
 * Construction sets up the clients, the settings and a "webapp" JavaScript interface, then loads
 * the asset index; for the search type, a delayed message switches to the search route one second
 * later. The web view client and the JS object both receive mHandler. Load-finish messages on that
 * handler set searchLoaded and defaultLoaded, and until they do, search results and column ids
 * that arrive through handleEvent are held in pending Bundles and replayed from the handler. A
 * registered listener applies preference changes to image blocking and text size while the view is
 * live.
 */
package com.mellario.webapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.search.SearchResultData;
import com.mellario.webapp.update.web.UpdateFinishEventData;
import com.mellario.webapp.web.WaHtmlJSCall;
import com.mellario.webapp.web.WaHtmlJSObject;
import com.mellario.webapp.web.WaHtmlWebChromeClient;
import com.mellario.webapp.web.WaHtmlWebViewClient;

import java.lang.reflect.Field;

public class WaHtmlView extends WebView {

	/**
	 * Message codes for mHandler. This class posts only the DELAY_ codes it uses itself; the ON_
	 * codes are never sent here, so they can only arrive through the client or JS object that were
	 * handed mHandler.
	 */
	public static final int DELAY_LOAD_SEARCH_URL = 0x5000;

	public static final int DELAY_LOAD_FAVORITE_URL = 0x5001;
	public static final int DELAY_LOAD_SEARCH_DATA = 0x5002;

	public static final int ON_SEARCH_LOAD_FINISH = 0x5003;
	public static final int DELAY_LOAD_DEFAULT_URL = 0x5004;
	public static final int ON_DEFAULT_LOAD_FINISH = 0X5005;
	public static final int ON_FAVORITE_LOAD_FINISH = 0X5006;

	/**
	 * The search and favorite pages are hash routes on the same asset index, so they are built by
	 * appending "#/search" or "#/favorite" to DEFAULT_URL.
	 */
	private static String DEFAULT_URL = "file:///android_asset/htmls/app/index.html";

	private static String DEFAULT_SEARCH_URL = DEFAULT_URL + "#/search";
	private static String DEFAULT_FAVORITE_URL = DEFAULT_URL + "#/favorite";

	private WaHtmlWebViewClient mWebViewClient;
	private WaHtmlWebChromeClient mWebViewChromeClient;

	private WebSettings mSettings = null;
	private ZoomButtonsController mZoomControl;

	private WaHtmlJSCall mRemoteJSCall = null;

	private SharedPreferences.OnSharedPreferenceChangeListener mListener;

	/**
	 * The page type passed to the constructor. It is compared with WaHtmlWebViewClient's type
	 * constants and with 4099 to decide which routes load and which JS callbacks run.
	 */
	private int mHtmlType;

	/**
	 * Stays false until ON_SEARCH_LOAD_FINISH. While it is false, handleEvent stores a search
	 * result in mPendingSearchBundle instead of sending it, and each new result replaces the
	 * previous one, so only the latest is kept.
	 */
	private boolean searchLoaded = false;
	private Bundle mPendingSearchBundle = null;
	private String PENDING_BUNDLE_DATA = "pending_bundle_data";
	private String PENDING_BUNDLE_WORD = "pending_bundle_word";

	/**
	 * Set by ON_DEFAULT_LOAD_FINISH. Before that, positive column ids from event 4117 wait in
	 * mPendingDefaultBundle, and a later id overwrites an earlier one.
	 */
	private boolean defaultLoaded = false;
	private Bundle mPendingDefaultBundle = null;
	private String PENDING_BUNDLE_ID = "pending_bundle_id";

	/**
	 * The no-argument Handler binds to the Looper of the thread running the constructor, so the
	 * view has to be built on a thread with a looper, such as the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Reads the result code from arg1 and a SearchResultData from obj, and ignores every
			// code except 200. It keeps the page number from the result and passes bF5 as false,
			// unlike the handleEvent path, which always uses page 1 and true.
			case 4128:
				// 搜索结果返回
				if (msg.arg1 == 200) {
					SearchResultData resultData = (SearchResultData) msg.obj;
					int resultPage = resultData.getPage();
					String data = resultData.getData();
					String keyWord = resultData.getWord();
					loadSearchResult(data, keyWord, resultPage, false);
				}
				break;
			case DELAY_LOAD_SEARCH_URL:
				loadSearchUrl();
				break;
			case DELAY_LOAD_FAVORITE_URL:
				loadFavoriteUrl();
				break;
			case ON_SEARCH_LOAD_FINISH:
				// 搜索页加载完成后，处理等待中的搜索结果
				searchLoaded = true;
				// Replays a parked result as page 1 with bF5 true, matching an immediate load from
				// handleEvent. Clearing the Bundle afterwards stops it from replaying on a later
				// finish message.
				if (mPendingSearchBundle != null) {
					loadSearchResult(mPendingSearchBundle.getString(PENDING_BUNDLE_DATA),
							mPendingSearchBundle.getString(PENDING_BUNDLE_WORD), 1, true);
					mPendingSearchBundle = null;
				}
				break;
			case ON_DEFAULT_LOAD_FINISH:
				// 默认页加载完成后，加载等待中的栏目
				defaultLoaded = true;
				// Only positive ids are ever stored, so loadTopColumn always makes the view
				// visible and asks the page for that column.
				if (mPendingDefaultBundle != null) {
					int pendingColumnId = mPendingDefaultBundle.getInt(PENDING_BUNDLE_ID);
					loadTopColumn(pendingColumnId);
					mPendingDefaultBundle = null;
				}
				break;
			case ON_FAVORITE_LOAD_FINISH:
				// loadFavoriteUrl does nothing unless this view has the favorite type.
				loadFavoriteUrl();
				break;
			default:
				break;
			}
		}
	};

	// 初始化内部JAVASCRIPT对象
	private void initRemoteCall() {
		mRemoteJSCall = new WaHtmlJSCall();
	}

	/**
	 * Every type starts on DEFAULT_URL. Only the search type schedules DELAY_LOAD_SEARCH_URL after
	 * 1000 ms, and loadSearchUrl skips the load if the search page has already reported that it
	 * finished.
	 */
	private void loadDefaultUrl() {
		if (mHtmlType == WaHtmlWebViewClient.SEARCH_HTML_TYPE) {
			loadUrl(DEFAULT_URL);
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(DELAY_LOAD_SEARCH_URL, 1000);
			}

		} else if (mHtmlType == WaHtmlWebViewClient.FAVORITE_HTML_TYPE) {
			loadUrl(DEFAULT_URL);
		} else {
			loadUrl(DEFAULT_URL);
		}
	}

	/**
	 * 创建函数体部分
	 * 
	 * @param context
	 */
	private WaHtmlView(Context context, int nType) {
		// The order matters: mHtmlType has to be set before createWebView, because the client and
		// the JS object receive it there, and mRemoteJSCall has to exist before handleEvent or
		// handler messages call into it.
		super(context);
		// 设置页面类型
		mHtmlType = nType;
		// 创建视图
		createWebView(context);

		// 初始化内部JAVASCRIPT对象
		initRemoteCall();

		// 首次加载网页的时候，需要优先加载默认网页
		loadDefaultUrl();
	}

	/**
	 * 创建函数体部分
	 * 
	 * @param context
	 * @return
	 */
	public static WaHtmlView newWaHtmlView(Context context, int nType) {
		// The only way to create this view, because the constructor is private.
		return new WaHtmlView(context, nType);
	}

	public static String getDefaultSearchUrl() {
		return DEFAULT_SEARCH_URL;
	}

	public static String getDefaultUrl() {
		return DEFAULT_URL;
	}

	/**
	 * 处理各类事件响应
	 * 
	 * @param nEvent
	 *            事件ID
	 * @param data
	 *            事件参数
	 * @return 始终返回 -1
	 */
	public int handleEvent(int nEvent, WaBinder.BinderData data) {
		// 处理事件
		if (4117 == nEvent) {
			// 处理事件
			if (data != null) {
				// Event 4117 first notifies the page through onUpdateApplicationComplete, then
				// shows the column only when the id is positive; an id of zero or less gets the JS
				// call alone.
				int nColumnId = data.getInt();
				mRemoteJSCall.onUpdateApplicationComplete(this, nColumnId);

				if (nColumnId > 0) {

					if (defaultLoaded) {
						loadTopColumn(nColumnId);
					} else {
						mPendingDefaultBundle = new Bundle();
						mPendingDefaultBundle.putInt(PENDING_BUNDLE_ID,
								nColumnId);
					}

				}
			}

		} else if (4123 == nEvent) {
			// 处理事件
			if (data != null) {
				int nColumnId = data.getInt();
				// The type decides the callback: the search type and type 4099 have their own
				// variants, and every other type uses the generic one.
				if( mHtmlType == WaHtmlWebViewClient.SEARCH_HTML_TYPE ){
					mRemoteJSCall.onUpdateColumnCompletedForSearch(this, nColumnId);
					
				}else if( mHtmlType == 4099 ){
					mRemoteJSCall.onUpdateColumnCompletedForDetail(this, nColumnId);
					
				}else {
					mRemoteJSCall.onUpdateColumnCompleted(this, nColumnId);
				}

			}

		} else if (4121 == nEvent) {
			// 处理事件

			if (data != null) {
				// The payload is an UpdateFinishEventData taken from the binder's object slot; if
				// the data or the payload is null, the event is dropped.
				UpdateFinishEventData widgetData = (UpdateFinishEventData) data
						.getObject();

				if (widgetData != null) {
					int nColumnId = widgetData.getColumnId();
					int nWidgetId = widgetData.getWidgetId();
					int nPage = widgetData.getPage();
					if( mHtmlType == 4099 ){
						mRemoteJSCall.onUpdateWidgetCompletedInDetail(this, nColumnId, nWidgetId, nPage);
						
					}else {
						mRemoteJSCall.onUpdateWidgetCompleted(this, nColumnId, nWidgetId, nPage);
					}
					

				}

			}

		} else if (4099 == nEvent) {
			mRemoteJSCall.onBackParentColumn(this);

		} else if (4102 == nEvent) {
			// Only type-4099 views react to event 4102; every other type ignores it.
			if( mHtmlType == 4099 ){
				mRemoteJSCall.onBackParentColumnInDetail(this);
			}

		} else if (4128 == nEvent) {
			if (data != null) {
				// Here the result code comes from data.getInt and the result from getObject. The
				// result is sent at once as page 1 with bF5 true if the search page has loaded,
				// otherwise it is parked until ON_SEARCH_LOAD_FINISH.
				int resultCode = data.getInt();
				if (200 == resultCode) {
					SearchResultData searchResult = (SearchResultData) data.getObject();
					if (searchResult != null) {
						if (searchLoaded) {
							loadSearchResult(searchResult.getData(), searchResult.getWord(),
									1, true);
						} else {
							mPendingSearchBundle = new Bundle();
							mPendingSearchBundle.putString(PENDING_BUNDLE_DATA, searchResult.getData());
							mPendingSearchBundle.putString(PENDING_BUNDLE_WORD, searchResult.getWord());
						}
					}
				}
			}
		} else if ( 4138 == nEvent ) {
			mRemoteJSCall.onReloadCurrentColumn(this);
		}

		return -1;
	}

	/**
	 * The null checks mean the clients and settings are created only once. Both clients and the JS
	 * object receive mHtmlType and mHandler, so this method depends on the constructor having set
	 * the type first. The long-click listener returns true, which consumes every long press so no
	 * default action runs.
	 */
	@SuppressLint("NewApi")
	private void createWebView(Context context) {
		// WebView Chrome client
		if (mWebViewChromeClient == null) {
			mWebViewChromeClient = new WaHtmlWebChromeClient(context);
		}

		// give a webview client
		if (mWebViewClient == null) {
			mWebViewClient = new WaHtmlWebViewClient(context, this.mHtmlType, mHandler);
		}

		if (mSettings == null) {
			// initialize the webview settings
			initWaHtmlViewSettings(context);
		}

		setWebChromeClient(mWebViewChromeClient);
		setWebViewClient(mWebViewClient);
		// 为了和javascript通信，设置JAVA的调用代码
		
		this.addWebAppJavaScriptInterface(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		}

		setFocusable(true);
		
		setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
			
		});
	}

	/**
	 * bind the web application with webage
	 * 
	 * @param context
	 *            context of application
	 */
	private void addWebAppJavaScriptInterface(Context context) {

		/*
		 * JSObject, which is bind to javascript side, must have window
		 * association, or will throw a WindowManager$BadTokenException(
		 * Unable to add window -- token android.os.BinderProxy is not valid; is
		 * your activity running? ). if you want to create a Dialog or TOAST.
		 */
		WaHtmlJSObject jsObject = new WaHtmlJSObject(context, mHandler,
				mHtmlType);

		// Script in the page reaches the JS object under the name "webapp"; that object shares
		// mHandler and the page type with this view.
		addJavascriptInterface(jsObject, "webapp");
	}

	/**
	 * initialize the web view settings
	 * 
	 * @param context
	 */
	@SuppressLint("NewApi")
	private void initWaHtmlViewSettings(Context context) {

		// Some settings below are set more than once, and the later call is the one that stays in
		// effect; for example, render priority ends as HIGH.
		mSettings = getSettings();
		// Support javascript
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setSupportMultipleWindows(true);
		// JS
		mSettings.setJavaScriptEnabled(true);
		// Loading images automatically
		mSettings.setLoadsImagesAutomatically(true);

		// if the viewport is wider than the display.
		mSettings.setUseWideViewPort(false);

		mSettings.setLoadWithOverviewMode(true);

		mSettings.setSaveFormData(true);

		mSettings.setSavePassword(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}

		mSettings.setSupportZoom(true);

		mSettings.setSupportMultipleWindows(true);

		mSettings.setAppCacheMaxSize(1024 * 1024 * 5);

		mSettings.setAppCacheEnabled(true);

		mSettings.setDatabaseEnabled(true);

		mSettings.setDomStorageEnabled(true);

		mSettings.setNeedInitialFocus(false);

		mSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);

		mSettings.setBuiltInZoomControls(true);

		mSettings.setSupportZoom(true);

		// Network images are blocked when the vivid preference is off. The preference listener
		// re-applies the same expression whenever that key changes.
		mSettings.setBlockNetworkImage(!PreferencesManager
				.getSettingHtmlSupportVivid());

		mSettings.setTextSize(getCurrentTextSize());
		mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// From Honeycomb on, setDisplayZoomControls hides the on-screen zoom buttons while pinch
		// zoom stays on; older versions fall back to the reflection path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSettings.setDisplayZoomControls(false);
		} else {
			// hide the zoom control after load data from web.
			hideZoomControl();
		}

		mSettings.setUserAgentString(mSettings.getUserAgentString());

		setLongClickable(false);

		setScrollbarFadingEnabled(true);

		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		setDrawingCacheEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);

		// register change listener
		initConfigChangeListener();
	}

	/**
	 * finally, if will show the zoom control again, so hide it from JAVA Reflection Class.
	 */
	private void hideZoomControl() {
		try {
			// Replaces WebView's private mZoomButtonsController field with a controller whose
			// controls are set to GONE. Any failure, such as the field not existing, is printed
			// and ignored, and the default controls stay.
			Field field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			mZoomControl = new ZoomButtonsController(this);
			mZoomControl.getZoomControls().setVisibility(View.GONE);

			try {
				field.set(this, mZoomControl);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();

			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param nColumnId
	 */
	public void loadTopColumn(int nColumnId) {
		// Negative ids are ignored. Zero hides the whole view, for example loadTopColumn(0) sets
		// it GONE, and a positive id shows the view and asks the page to load that column.
		if (nColumnId >= 0) {
			if (0 == nColumnId) {
				// 隐藏
				setVisibility(GONE);

			} else {
				// 显示
				setVisibility(VISIBLE);
				mRemoteJSCall.onLoadTopColumn(this, nColumnId);

			}
		}
	}
	
	public void loadSearchUrl() {
		// The searchLoaded check turns the delayed message into a no-op once the search page has
		// already finished loading.
		if ((mHtmlType == WaHtmlWebViewClient.SEARCH_HTML_TYPE) && !searchLoaded) {
			loadUrl(DEFAULT_SEARCH_URL);
		}
	}
	
	public void loadFavoriteUrl() {
		if (mHtmlType == WaHtmlWebViewClient.FAVORITE_HTML_TYPE) {
			loadUrl(DEFAULT_FAVORITE_URL);
		}
	}
	
	public void loadSearchResult(String json, String word, int page, boolean bF5) {
		mRemoteJSCall.onSetSearchResult(this, word, json, page, bF5);
	}
	
	private void initConfigChangeListener() {

		// Reacts to only two keys; changes to any other key are logged and nothing else happens.
		// The mSettings checks guard the case where settings have not been built yet.
		mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				  Log.e("onSharedPreferenceChanged", key);
				if (key.equals("settingHtmlSupportVivid")) {
					if (WaHtmlView.this.mSettings != null) {
						WaHtmlView.this.mSettings
								.setBlockNetworkImage(!PreferencesManager
										.getSettingHtmlSupportVivid());
					}
				} else if (key.equals("settingTextSize")) {
					if (WaHtmlView.this.mSettings != null) {
						WaHtmlView.this.mSettings.setTextSize(getCurrentTextSize());
					}
				}

			}
		};
		PreferencesManager.registerConfigChangeListener(mListener);

	}
	
    /**
     * Maps the stored setting to a WebView size: 0 gives LARGEST, 1 LARGER, 2 NORMAL and 3
     * SMALLER. Any other value, for example 7, falls through to the NORMAL default.
     */
    private WebSettings.TextSize getCurrentTextSize() {
        int size = PreferencesManager.getSettingTextSize();
        WebSettings.TextSize textSize = WebSettings.TextSize.NORMAL;
        switch (size) {
            case 0:
                textSize = WebSettings.TextSize.LARGEST;
                break;
            case 1:
                textSize = WebSettings.TextSize.LARGER;
                break;
            case 2:
                textSize = WebSettings.TextSize.NORMAL;
                break;
            case 3:
                textSize = WebSettings.TextSize.SMALLER;
                break;
            default:
                break;
        }

        return textSize;
    }

}
