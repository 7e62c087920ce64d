/*
 * Drives navigation for one WebView of the page type given at construction. The type is one of the
 * constants 4096 to 4098, which WaHtmlJSObject also compares against. onPageStarted updates static
 * flags in WaContentView that record whether the view is on its entry URL and whether back is
 * possible. onPageFinished tells mHtmlHandler when that type's default page has loaded. tel: links
 * go to WaExtDetailCall, which is given mCallHandler; an OK message on that handler opens the
 * dialer.
 */
package com.mellario.webapp.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellario.webapp.ext.WaExtDetailCall;
import com.mellario.webapp.view.WaContentView;
import com.mellario.webapp.view.WaHtmlView;

/**
 * 类功能说明：修改WebViewClient让他不弹出系统的对话框，而是在当前WebView里面打开
 */
public class WaHtmlWebViewClient extends WebViewClient {

	public static final int DEFAULT_HTML_TYPE = 4096;
	public static final int SEARCH_HTML_TYPE = 4097;
	public static final int FAVORITE_HTML_TYPE = 4098;
			
	private Context mContext = null;
	private int mHtmlType = DEFAULT_HTML_TYPE;
	private Handler mHtmlHandler = null;
	/**
	 * Base URL of the current external page, recorded the first time a non-file page starts after
	 * WA_EXTWEBVIEW_OUT was set.
	 */
	private String mUrl = null;
	
	public WaHtmlWebViewClient(Context context,int type,Handler handler) {
		
		mContext =context;
		mHtmlType = type;
		mHtmlHandler = handler;	
	}

	@Override	
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
		super.onPageStarted(view, url, favicon);
		Log.e("console onPageStarted", "url:"+url);
		
		// The reset runs only once per external page, because the flag is cleared here. Later
		// loads therefore keep the same base mUrl. file URLs never become the base.
		if (WaContentView.WA_EXTWEBVIEW_OUT && !url.startsWith("file") ) {
			view.clearHistory();
			view.clearCache(true);
			WaContentView.WA_EXTWEBVIEW_OUT = false;
			WaContentView.WA_CANBACK = false;  
			mUrl = url;
		}
	
		// A URL other than the base means navigation inside the page, so back is enabled. If mUrl
		// is still null, or the base itself loads, the view counts as on its column URL and back
		// is off.
		if (mUrl != null && !mUrl.equals(url)) {			
			WaContentView.WA_ISCOLUMNEXTURL = false;			
			WaContentView.WA_CANBACK = true;			
		} else  {
		   	WaContentView.WA_ISCOLUMNEXTURL = true;			
			WaContentView.WA_CANBACK = false;			
	    }	
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		// 默认页面加载完毕后，按页面类型通知加载完成
		if(mHtmlType == SEARCH_HTML_TYPE)
		{
			// Matching uses exact string equality, so the default URL with an extra query or
			// fragment sends no message. Favorite pages are matched against the same default URL
			// as the default type.
			if(url.equals(WaHtmlView.getDefaultSearchUrl()))
			{	
				mHtmlHandler.sendEmptyMessage(WaHtmlView.ON_SEARCH_LOAD_FINISH);
			}
		}else if(mHtmlType == DEFAULT_HTML_TYPE)
		{
			if(url.equals(WaHtmlView.getDefaultUrl()))
			{
				mHtmlHandler.sendEmptyMessage(WaHtmlView.ON_DEFAULT_LOAD_FINISH);
			}
		}else if(mHtmlType == FAVORITE_HTML_TYPE)
		{
			if(url.equals(WaHtmlView.getDefaultUrl()))
			{
				mHtmlHandler.sendEmptyMessage(WaHtmlView.ON_FAVORITE_LOAD_FINISH);			
			}
		}	
	}
	
	/**
	 * tel:链接交给WaExtDetailCall处理，其余按默认方式加载
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String tempUrl) {
		boolean flag = true;
		
		// Returning true keeps the WebView from loading the tel: URL itself. All other URLs get
		// the default behavior.
		if(tempUrl.startsWith("tel:"))
		{
			flag = true;
			WaExtDetailCall.show(mCallHandler,mContext, tempUrl);		
		}else {
			flag = super.shouldOverrideUrlLoading(view, tempUrl);
		}
		return flag;
	}
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public void doUpdateVisitedHistory(WebView view,
			String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
	}
	
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds this client. The OK message must carry the tel: URL as a String in obj.
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
	 */
	public Handler mCallHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {		
			// 打开拨号界面
			if(WaExtDetailCall.EXTDETAILCALL_MESSAGE_OK == msg.what)
			{
				String url = (String) msg.obj;
				Intent intent = new Intent(
						Intent.ACTION_DIAL,
						Uri.parse(url));
				mContext.startActivity(intent);
			}
			
		}
	};
}
