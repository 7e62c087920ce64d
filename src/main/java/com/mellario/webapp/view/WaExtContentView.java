/*
 * A web page pane: a RelativeLayout holding a progress bar at the top and a WebView laid out below
 * it, driven by numeric events through handleEvent. The constructor builds the swipe detector and
 * calls createWebView. createWebView lays out both children, attaches the chrome and view clients,
 * and applies settings through initWaHtmlViewSettings. Image blocking and text size follow two
 * preference keys through a listener registered with PreferencesManager. The chrome client copies
 * load progress into the bar, and horizontal flings fed in from outside through mGestureDetector
 * move the WebView forward or back.
 */
package com.mellario.webapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import com.mellario.webapp.R;
import com.mellario.webapp.favorite.FavoriteManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.web.WaHtmlWebChromeClient;
import com.mellario.webapp.web.WaHtmlWebViewClient;

import java.lang.reflect.Field;

public class WaExtContentView extends RelativeLayout {

	private int						mHtmlType;
	
	/**
	 * The progress bar is package-visible because WaContentView resets it directly.
	 */
	ProgressBar 					mProgressBar;
	private WebSettings 			mSettings = null;
	
    private ZoomButtonsController 	mZoomControl;
    /**
     * The listener is held in a field so it stays reachable for as long as this view is.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;
    
	public WebView                  mWebView;    
	
	Context                         mContext;    
	/**
	 * Set only on event 4155 from the data object. It is reused for favorites and for the popup
	 * title in WaContentView.
	 */
	String                          mStrTitle;
	
	private WaHtmlWebViewClient     mWebViewClient;
	private ExtWebChromeClient      mExtWebViewChromeClient;
	
	/**
	 * No touch listener is set here. WaContentView feeds touches from the WebView into this
	 * detector.
	 */
	public GestureDetector          mGestureDetector;	
	
    private WaExtContentView (Context context, int htmlType) {
        super(context);
        
        mContext = context;
        mHtmlType = htmlType;
        
        mGestureDetector = new GestureDetector(context, new SwipeGestureListener());
        
        createWebView(context);
    }
    
    public static WaExtContentView newWaExtContentView(Context context, int type) {
	    return new WaExtContentView(context, type);
	}
		
    public String getWebUrl() {
        return mWebView.getUrl();
    }
    
    public String getWebTitle() {
        return mStrTitle;
    }
    
    /**
     * Always returns -1. Event numbers not listed below are ignored.
     */
    public int handleEvent (int nEvent, WaBinder.BinderData data) {
        
	    if (4155 == nEvent) {
	        
		      // The cache is cleared on every 4155, even when no data is supplied.
		      mWebView.clearCache(true);              
	          if (data != null) {                  
	              WaContentView.WA_EXTWEBVIEW_OUT = true;                 
	              // History is cleared before the new URL loads, so back navigation is not meant
	              // to reach pages from the previous request.
	              mWebView.clearHistory();                
	              mWebView.loadUrl(data.getString());
	              // The cast requires the payload object to be a String or null.
	              mStrTitle = (String)data.getObject();
	          }
		} else if (4159 == nEvent) {

		    this.setVisibility(View.GONE);

		} else if (4160 == nEvent) {
		    
		    this.setVisibility(View.VISIBLE);

		} else if (4111 == nEvent) {
		    
		    // Uses the WebView's current URL, which may differ from the loaded one after in-page
		    // navigation, paired with the title from the last 4155.
		    FavoriteManager.addFavorite(mWebView.getUrl(), mStrTitle);
		} else if (4110 == nEvent) {
		    
            FavoriteManager.removeFavorite(mWebView.getUrl(), mStrTitle);
		} else if (4099 == nEvent) {
		    
		    // This does nothing when there is no back entry. The 4177 branch below behaves the
		    // same way.
		    if (mWebView != null && mWebView.canGoBack()) {
		        mWebView.goBack();
		    }
		} else if (4177 == nEvent) {
		    
		    if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            }
		}
	    
	    return -1;
	}
        
    @SuppressLint("NewApi")
    private void createWebView(Context context){        
        
        View view = View.inflate(context, R.layout.progress_bar, null);
        mWebView = new WebView(context);
        
        // This id must match the BELOW rule given to the WebView below, so the page sits under the
        // progress bar.
        view.setId(65541);
        
        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_horizontal);
        
        // 动态添加布局 progress_bar
        LayoutParams paramsProgress = 
                new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);       
        paramsProgress.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(view, paramsProgress);
        
        // 动态添加布局 Webview
        LayoutParams paramsWebView =  
                new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        paramsWebView.addRule(RelativeLayout.ABOVE, R.id.bottomView);
        paramsWebView.addRule(RelativeLayout.BELOW,65541);// 65541是进度条布局的id
        addView(mWebView,paramsWebView);
        
        // The clients and settings are created on first use only. They are built here from the
        // constructor.
        if (null == mExtWebViewChromeClient) {
            mExtWebViewChromeClient = new ExtWebChromeClient(context);
        }
        
        if (null == mWebViewClient) {
            mWebViewClient = new WaHtmlWebViewClient(context, mHtmlType, null);
        }
    
        if(null == mSettings){
            // This must come after mWebView is created above, because the settings are read from
            // it.
            initWaHtmlViewSettings(context);
        }
        
        mWebView.setWebChromeClient(mExtWebViewChromeClient);
        mWebView.setWebViewClient(mWebViewClient);                      
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        setFocusable(true);    
        // Long clicks on the container are consumed and do nothing.
        setOnLongClickListener(new OnLongClickListener() {            
            @Override
            public boolean onLongClick(View v) {
                return true;// 屏蔽长按
            }
        });
        
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 判断url是否合法
                if (!TextUtils.isEmpty(url)) {                    
                    Uri uri = Uri.parse(url);
                    
                    WaBinder.dispatchPopEvent(4139, new WaBinder.BinderData().setUri(uri), 0);
                }                
            }            
        });
    }
    
    @SuppressLint("NewApi")
    private void initWaHtmlViewSettings(Context context){// 初始化网页信息设置
        mSettings = mWebView.getSettings();
                
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置是否允许 JavaScript 打开新窗口,默认false
        mSettings.setSupportMultipleWindows(true); 
        mSettings.setJavaScriptEnabled(true);// 设置是否允许执行JS,默认为false
        mSettings.setLoadsImagesAutomatically(true); // 加载网络图像
        mSettings.setUseWideViewPort(false); // HTML的 viewport meta tag
        mSettings.setLoadWithOverviewMode(true); // 设置WebView推荐使用的窗口，使html界面自适应屏幕
        mSettings.setSaveFormData(true);  // 保存表单数据
        mSettings.setSupportZoom(true);// 支持缩放
        mSettings.setSupportMultipleWindows(true);

        mSettings.setAppCacheEnabled(true); 
        mSettings.setDatabaseEnabled(true);  
        mSettings.setDomStorageEnabled(true);   
        
        mSettings.setNeedInitialFocus(false);
        
        mSettings.setBuiltInZoomControls(true);
        mSettings.setSupportZoom(true);        
        
        // A true preference means network images load. False blocks them.
        mSettings.setBlockNetworkImage(!PreferencesManager.getSettingHtmlSupportVivid());
        mSettings.setTextSize(getCurrentTextSize());
		// On API 11 and above the on-screen zoom buttons are hidden while pinch zoom stays
		// enabled. Older systems use the reflection path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    mSettings.setDisplayZoomControls(false);
		}else{
			hideZoomControl();
		}
        
        String ua = mSettings.getUserAgentString();
        String userUA =  ua + "";
        mSettings.setUserAgentString(userUA);
        
        setLongClickable(false);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setDrawingCacheEnabled(true);
        // CookieManager is a process-wide singleton, so this applies to every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);
        
        initConfigChangeListener();
    }
    // 低版本系统无法直接隐藏缩放控件,通过反射替换
    private void hideZoomControl(){
    	try{
    		// Replaces the WebView's private zoom controller with one whose controls are hidden.
    		// Any failure is printed and the default controls remain.
    		final Field zoomControl  = WebView.class.getDeclaredField("mZoomButtonsController");
    		zoomControl.setAccessible(true);
    		mZoomControl = new ZoomButtonsController(this);
    		mZoomControl.getZoomControls().setVisibility(View.GONE);
    		zoomControl.set(mWebView,mZoomControl);
    	}catch(Exception e){
            e.printStackTrace();
        }
   }
    
    private void initConfigChangeListener() {
        mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                
                Log.e("onSharedPreferenceChanged", key);
                // Only these two keys are handled. The new value is reread through
                // PreferencesManager rather than from the passed preferences.
                if (key.equals("settingHtmlSupportVivid")) {
                    if (null != mSettings) {
                        mSettings.setBlockNetworkImage(!PreferencesManager.getSettingHtmlSupportVivid());
                    }                    
                    
                } else if(key.equals("settingTextSize")) {
                    if (null != mSettings) {
                        mSettings.setTextSize(getCurrentTextSize());
                    }
                }
            }
        };
        
        PreferencesManager.registerConfigChangeListener(mListener);
    }
    
    /**
     * Lower stored values mean larger text. For example, 0 gives LARGEST and 3 gives SMALLER,
     * while 2 or any value outside 0 to 3, such as 4, stays NORMAL.
     */
    private WebSettings.TextSize getCurrentTextSize() {
        
        int textSize = PreferencesManager.getSettingTextSize();
        
        WebSettings.TextSize result = WebSettings.TextSize.NORMAL;
        
        switch (textSize) {
        case 0:
            result = WebSettings.TextSize.LARGEST;
            break;
            
        case 1:
            result = WebSettings.TextSize.LARGER;
            break;
            
        case 2:
            result = WebSettings.TextSize.NORMAL;
            break;
            
        case 3:
            result = WebSettings.TextSize.SMALLER;            
            break;
            
        default:
            break;
        }
        
        return result;
    }
    
    protected class ExtWebChromeClient extends WaHtmlWebChromeClient {

        public ExtWebChromeClient(Context context) {
            super(context);
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            
            // Progress runs from 0 to 100 and is copied to the bar before the superclass handles
            // it.
            mProgressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }
    
    protected class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            
            // A fling counts only when horizontal travel exceeds 250, vertical drift stays under
            // 200 and speed exceeds 300. For example, going from x=600 to x=200 at velocityX -800
            // with 50 vertical drift goes forward, and the mirror case goes back.
            if ((Math.abs(e1.getX() - e2.getX()) > 250) && velocityX < -300 && (Math.abs(e1.getY() - e2.getY()) < 200)) {
                
                if (mWebView.canGoForward()) {// 向左滑动,前进
                    mWebView.goForward();
                }
                
            } else if ((Math.abs(e2.getX() - e1.getX()) > 250) && velocityX > 300 && (Math.abs(e1.getY() - e2.getY()) < 200)) {
                // Going back also needs the shared WA_CANBACK flag, while going forward does not.
                if (mWebView.canGoBack() && WaContentView.WA_CANBACK) {// 向右滑动,后退
                    mWebView.goBack();
                }
            }
            
            // The fling is never reported as consumed, so the touch sequence still reaches other
            // handlers.
            return false;
        }
    }    
}
