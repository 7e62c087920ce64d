/*
 * Body of the detail page: a RelativeLayout with a progress bar at the top, a navigation bar at
 * the bottom, a WebView between them and a reload view that covers everything when shown.
 * handleEvent acts on the numbered events it recognises and then passes every event on to the
 * navigation view. Pages load through loadUrl. The WebViewClient sends tel: links to a dial
 * confirmation and turns load errors into event 4137, which shows the reload view. mHandler checks
 * navigation history once a second to show the back and forward buttons. A preference listener
 * copies image-blocking and text-size changes into the live WebSettings.
 */
package com.mellario.webapp.ext;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.mellario.webapp.R;
import com.mellario.webapp.favorite.FavoriteManager;
import com.mellario.webapp.main.WaBinder.BinderData;
import com.mellario.webapp.main.WaExtBinder;
import com.mellario.webapp.network.WaNetworkManager;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.view.WaPopupWindow;
import com.mellario.webapp.web.WaHtmlWebChromeClient;

public class WaExtDetailContentView extends RelativeLayout  {
     
    /**
     * The constructor is private, so views are created only through this factory.
     */
    public static WaExtDetailContentView newWaExtDetailContentView(Context context) {
        return new WaExtDetailContentView(context);
    }
    
    private WaExtDetailContentView(Context context) {
        super(context);
        mContext = context;
        constructView(context);
    }
    
    /**
     * Events 4100, 4111 and 4110 use mStrUrl and mStrTitle, which stay null until a 4131 event has
     * set them. Whichever branch runs, the event then reaches mNavigateView, and the method
     * returns -1.
     */
    public int handleEvent(int nEvent, BinderData data) {
        
        if(4131 == nEvent) {
            // Event 4131 carries the url in getString and the title in getObject. The title is
            // cast to String, so any other object type throws ClassCastException.
            mStrUrl = data.getString();
            mStrTitle = (String) data.getObject();
            Log.d("zhbolweb", mStrUrl);
            loadUrl(mStrUrl);
        }
        else if(4100 == nEvent) {
            // For 4100, getObject holds the View the popup window is anchored to.
            WaPopupWindow.showWindow(mContext, (View)data.getObject(), mStrUrl, mStrTitle, 256);
        }
        else if(4111 == nEvent) {
            FavoriteManager.addFavorite(mStrUrl, mStrTitle);
        }
        else if(4110 == nEvent) {
            FavoriteManager.removeFavorite(mStrUrl, mStrTitle);
        }
        else if(4138 == nEvent) {
            // The reload happens only when Wi-Fi or mobile data is connected. Otherwise the event
            // changes nothing here, and the reload view stays as it is.
            if (WaNetworkManager.isWifiConnected(mContext) || WaNetworkManager.isMobileConnected(mContext)) {
                try {
                    // Any exception from reload is swallowed, so the event still continues on to
                    // mNavigateView.
                    mWebView.reload();
                } catch (Exception e) {
                }
            }
        }
        else if(4137 == nEvent) {
            // onReceivedError dispatches 4137, so a failed load ends up showing the reload view.
            mErrorView.setVisibility(View.VISIBLE);
        }
        else if (4140 == nEvent) {
            // The current page is replaced with a blank one before the WebView is destroyed; the
            // poll is cancelled and the field cleared, so nothing holds the destroyed view.
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
            mHandler.removeCallbacksAndMessages(null);
            mWebView = null;
        }
        else if (4141 == nEvent) {
            // Event 4141 reads both preferences again, the same way initWebViewConfig does at
            // construction.
            if (null != mWebSettings) {
                mWebSettings.setBlockNetworkImage(!getCurrentSupportVivid());
            }
            if (null != mWebSettings) {
                mWebSettings.setTextSize(getCurrentTextSize());
            }
        }

        mNavigateView.handleEvent(nEvent, data);
        
        return -1;
    }
    
    /**
     * 加载地址
     *
     * @param urlStr
     */
    public void loadUrl(String urlStr) {
        // Null or empty urls are ignored, and so are all loads once event 4140 has cleared
        // mWebView.
        if (!TextUtils.isEmpty(urlStr)) {
            if (mWebView != null) {
                mWebView.loadUrl(urlStr);
                Log.d("zhbolload", urlStr);
            }
        }

    }
    
    /**
     * The reload view is shown only when neither Wi-Fi nor mobile data is connected. Clearing
     * mbReloadClicked stops onProgressChanged from hiding the view again.
     */
    private void checkNetworkStateShowErrorView() {
        if (!WaNetworkManager.isWifiConnected(mContext) && !WaNetworkManager.isMobileConnected(mContext)) {
            mbReloadClicked = false;
            if (null != mErrorView) {
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    Context mContext;
    WebView mWebView;
    WaExtDetailNavigateView mNavigateView;
    
    ProgressBar mProgressBar;
    View mErrorView;
    ImageView mGoBack;
    ImageView mGoForward;
    View mCommentIndicator;
    WebSettings mWebSettings;
    /**
     * The reload button sets this flag. It is cleared once progress reaches 60, on a load error,
     * and whenever the offline check shows the reload view.
     */
    boolean mbReloadClicked = false;
    SharedPreferences.OnSharedPreferenceChangeListener mListener;
    
    protected void constructView(Context context) {
        
        //进度
        View progressView = View.inflate(context, R.layout.progress_bar, null);
        // The id is needed because the WebView's BELOW rule refers to this view. Likewise, the
        // navigation view's id is what the ABOVE rule uses.
        progressView.setId(R.id.progress_view);
        mProgressBar = (ProgressBar)progressView.findViewById(R.id.progress_horizontal);
        RelativeLayout.LayoutParams progressLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressLp.addRule(ALIGN_PARENT_TOP);
        addView(progressView, progressLp);
        
        //导航
        mNavigateView = WaExtDetailNavigateView.newWaExtDetailNavigateView(context);
        mNavigateView.setId(R.id.webNavigationView);
        RelativeLayout.LayoutParams navigateLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        navigateLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mNavigateView, navigateLp);
        mNavigateView.setVisibility(View.GONE);
        
        //web
        mWebView = new WebView(context);
        RelativeLayout.LayoutParams webViewLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webViewLp.addRule(RelativeLayout.ABOVE, R.id.webNavigationView);
        webViewLp.addRule(RelativeLayout.BELOW, R.id.progress_view);
        addView(mWebView, webViewLp);
        
        //error page
        mErrorView = View.inflate(context, R.layout.wireless_reload, null);
        RelativeLayout.LayoutParams reloadLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The reload view is added last, so it draws above the progress bar, the WebView and the
        // bar whenever it is visible.
        addView(mErrorView, reloadLp);
        mErrorView.setVisibility(View.GONE);
        
        View wirelessLoad = mErrorView.findViewById(R.id.wirlessReload);
        wirelessLoad.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The button does not reload directly. It dispatches 4138, and handleEvent's 4138
                // branch performs the reload when that event reaches this view.
                mbReloadClicked = true;
                WaExtBinder.dispatchPushEvent(4138, null, 0);
            }
        });
        
        // This runs after mErrorView has been created, so being offline at construction shows the
        // reload view straight away.
        checkNetworkStateShowErrorView();
        
        // These controls are looked up inside the navigation view, so their ids must exist in the
        // ext_navigate_view layout.
        mGoBack = (ImageView)mNavigateView.findViewById(R.id.webGoBack);
        mGoForward = (ImageView)mNavigateView.findViewById(R.id.webGoForward);
        mCommentIndicator = mNavigateView.findViewById(R.id.commentIndicator);
        
        mWebView.setWebViewClient(new ExtWebViewClient());
        mWebView.setWebChromeClient(new ExtWebChromeClient(mContext));
        
        // Settings are applied after both clients are set. They read the current preferences.
        initWebViewConfig();
        
        mGoBack.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if (mWebView != null) {
                    mWebView.goBack();
                }
            }
        });
        
        mGoForward.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if (mWebView != null) {
                    mWebView.goForward();
                }
            }
        });
        
        // Starts the one-second history check. handleMessage schedules the next check each time
        // until mWebView becomes null.
        mHandler.sendEmptyMessageDelayed(0, 1000);
        
        initConfigChangeListener();
        
        //download
        mWebView.setDownloadListener(new DownloadListener() {
            
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                
                if (!TextUtils.isEmpty(url)) {
                    Uri downloadUri = Uri.parse(url);
                    BinderData binderData = new BinderData().setUri(downloadUri);
                    // The WebView does not download anything itself. The url goes out as event
                    // 4139, wrapped as a Uri.
                    WaExtBinder.dispatchPopEvent(4139, binderData, 0);
                }
            }
        });
    }
    
    private void initWebViewConfig() {
        
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setSupportMultipleWindows(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebSettings.setUseWideViewPort(false);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        // Network images are blocked when the vivid preference is false. It defaults to true, so
        // images load unless the user turns it off.
        mWebSettings.setBlockNetworkImage(!getCurrentSupportVivid());
        mWebSettings.setTextSize(getCurrentTextSize());
    }
    
    private WebSettings.TextSize getCurrentTextSize() {
        
        WebSettings.TextSize textSize;
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // The stored values run in reverse: 0 is LARGEST, 1 LARGER, 2 NORMAL and 3 SMALLER. A
        // missing key reads as 2, and any other value also falls back to NORMAL.
        int nSavedValue = preference.getInt("settingTextSize", 2);
        switch (nSavedValue) {
            case 3:
                textSize = WebSettings.TextSize.SMALLER;
                break;
            case 2:
                textSize = WebSettings.TextSize.NORMAL;
                break;
            case 1:
                textSize = WebSettings.TextSize.LARGER;
                break;
            case 0:
                textSize = WebSettings.TextSize.LARGEST;
                break;
            default:
                textSize = WebSettings.TextSize.NORMAL;
                break;
        }
        return textSize;
    }
    
    private boolean getCurrentSupportVivid() {
        
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preference.getBoolean("settingHtmlSupportVivid",true);
    }

    /**
     * One handler with two jobs. Messages with what 4123 carry a BinderData result, and any other
     * what is treated as a tick of the history check.
     */
    Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            
            if (4123 == msg.what) {
                BinderData data = (BinderData) msg.obj;
                if (null != data) {
                    // A value of 1 dispatches event 4157. Any other value hides the reload view
                    // and loads the bundled error page, so the page itself is what the user sees.
                    if (1 == data.getInt()) {
                        WaExtBinder.dispatchPopEvent(4157, null, 0);
                    }
                    else {
                        if (null != mErrorView) {
                            if (mErrorView.getVisibility() == View.VISIBLE) {
                                mErrorView.setVisibility(View.GONE);
                            }
                        }
                        
                        loadUrl(DEFAULT_ERROR_URL);
                    }
                }
            }
            else {
                
                WebView webView = WaExtDetailContentView.this.mWebView;
                if (null != webView) {
                    // Once mGoBack is visible, that check keeps both buttons visible. When the
                    // page can go neither back nor forward, both buttons simply switch to their
                    // disabled icons instead of disappearing.
                    if (webView.canGoBack() || webView.canGoForward() || mGoBack.getVisibility() == View.VISIBLE) {
                        mGoBack.setVisibility(View.VISIBLE);
                        mGoForward.setVisibility(View.VISIBLE);
                        // The comment indicator is hidden from the first time the buttons appear.
                        mCommentIndicator.setVisibility(View.GONE);
                        if (webView.canGoBack()) {
                            mGoBack.setImageResource(R.drawable.web_back);
                        } else {
                            mGoBack.setImageResource(R.drawable.web_back_disable);
                        }
                        if (webView.canGoForward()) {
                            mGoForward.setImageResource(R.drawable.web_forward);
                        } else {
                            mGoForward.setImageResource(R.drawable.web_forward_disable);
                        }
                    }
                    // The next check is scheduled only while mWebView is non-null. Event 4140
                    // clears the field and removes pending messages, which ends the loop.
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };
    
    private static final String DEFAULT_ERROR_URL = "file:///android_asset/htmls/app/errorPage.html";
    
    protected class ExtWebChromeClient extends WaHtmlWebChromeClient {

        
        public ExtWebChromeClient(Context context) {
        
            super(context);
        }

        

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        
            mProgressBar.setProgress(newProgress);
            // Example: after the reload button is pressed, progress 30 leaves the reload view up.
            // Progress 60 hides it and clears the flag, so later progress values no longer touch
            // it.
            if (mbReloadClicked && newProgress >= 60) {
                if (mErrorView.getVisibility() == View.VISIBLE) {
                    mErrorView.setVisibility(View.GONE);
                }
                mbReloadClicked = false;
            }
        }
        
    }
    
    private class ExtWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // tel: links open the call dialog and return true, so the WebView does not load them.
            // Every other non-empty url is loaded into this same WebView with loadUrl, and true is
            // returned, so the WebView does not load it a second time.
            boolean bResult = false;

            do{
            if (TextUtils.isEmpty(url)) {
                    // A null or empty url is left to WebViewClient's default handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
                if (url.startsWith("tel:")) {
                    WaExtDetailCall.show(mCallHandler, mContext, url);
                    bResult = true;
                    break;
                }
            } while (false);

            if (!bResult) {
                view.loadUrl(url);
                bResult = true;
            }
            
            return bResult;
            
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The flag is cleared first, so a later progress callback cannot hide the reload view
            // that event 4137 is about to show.
            mbReloadClicked = false;
            Log.d("zhbolerrorwirless", "" + errorCode);
            WaExtBinder.dispatchPushEvent(4137, null, 0);
        }
        
    }
    
    private void initConfigChangeListener() {

        mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // Each key reapplies only its own setting. The vivid value comes from
                // PreferencesManager, and the text size is read again from the default
                // preferences.
                if (key.equals("settingHtmlSupportVivid")) {
                    if (null != mWebSettings) {
                        mWebSettings.setBlockNetworkImage(!PreferencesManager.getSettingHtmlSupportVivid());
                    }
                } else if (key.equals("settingTextSize")) {
                    if (null != mWebSettings) {
                        mWebSettings.setTextSize(getCurrentTextSize());
                    }
                }
            }
        };
        // The listener object is kept in mListener, and the same reference is handed to
        // PreferencesManager.
        PreferencesManager.registerConfigChangeListener(mListener);
    }
    
    /**
     * Both fields are set by event 4131 and are used by the popup, add-favourite and
     * remove-favourite events.
     */
    String mStrUrl;
    String mStrTitle;
    Handler mCallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            // Only the OK code leads to an action. Any other message reaching this handler is
            // ignored.
            if(WaExtDetailCall.EXTDETAILCALL_MESSAGE_OK == msg.what) {
                final String url = (String) msg.obj;
                
                // ACTION_DIAL opens the dialer with the number filled in from the tel: Uri.
                Intent newIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                mContext.startActivity(newIntent);
            }
        }
    };
}
