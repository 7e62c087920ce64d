/*
 * Methods marked @JavascriptInterface that page script calls to read application and column data
 * from DbDataManager as strings, request column updates, set the title bar, open article windows,
 * start searches and show toasts. mHtmlType is fixed at construction to one of the
 * WaHtmlWebViewClient type constants and decides which binder receives an event: WaBinder for the
 * default type, WaSearchBinder for search, and WaFavoriteBinder for favorites. mWebHandler is only
 * passed on to SearchManager.search.
 */
package com.mellario.webapp.web;

import android.webkit.JavascriptInterface;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.mellario.webapp.database.DbDataManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaFavoriteBinder;
import com.mellario.webapp.main.WaSearchBinder;
import com.mellario.webapp.network.WaNetworkManager;
import com.mellario.webapp.search.SearchManager;
import com.mellario.webapp.statistics.StatisticsManager;

public class WaHtmlJSObject {
	public static final String JS_OBJECT_NAME = "webapp";
	private Context mContext = null;
	private Handler mWebHandler = null;
	/**
	 * Time of the latest call to openNewWebViewWindowFromJS, whether or not that call opened
	 * anything.
	 */
	long mLastOpenWindowTime = 0;
	
	private int mHtmlType = 0;
	
	public WaHtmlJSObject(Context context,Handler handler,int type) {
		mContext = context;
		mWebHandler = handler;
		mHtmlType = type;
	}
	
	@JavascriptInterface
	public String getApplicationInfoFromJS() {
		Log.e("WaHtmlJSObject", "getApplicationInfoFromJS");
		return DbDataManager.getAppData();
	}
	
	@JavascriptInterface
	public String getColumnInfoFormJS(int columnId,long version){
		Log.e("WaHtmlJSObject", "getColumnInfoFormJScolumn:"+columnId+"&version:"+version);
		return DbDataManager.getColumnData(columnId,version);
	}
	
	@JavascriptInterface
	public String requestColumnInfoUpdate(String columnId, String version, String name) {
		Log.e("WaHtmlJSObject", "requestColumnInfoUpdatecolumn:"+columnId+"&version"+version);
		// A script value of undefined arrives here as the string undefined, so it is rejected
		// together with null and empty ids.
		if(TextUtils.isEmpty(columnId) || columnId.equals("undefined"))
		{
			return null;
		}else{
			// A non-numeric id makes Integer.parseInt throw. That exception is caught below and
			// only printed, so no event is sent.
			try {
				if(mHtmlType == WaHtmlWebViewClient.DEFAULT_HTML_TYPE)
				{
					boolean isConnectWifi = WaNetworkManager.isWifiConnected(mContext);
					
					// With neither Wi-Fi nor mobile data, the update request 4122 is not sent, and
					// events 4137 and 4101 are pushed instead, both with null data.
					if(isConnectWifi || WaNetworkManager.isMobileConnected(mContext))
					{
						WaBinder.BinderData nd1 = new WaBinder.BinderData();
						WaBinder.dispatchPopEvent(4122, nd1.setInt(Integer.parseInt(columnId)).setString(version), 0);	
					}else{
						// 无网络时弹出网络提示
						WaBinder.dispatchPushEvent(4137, null, 0);
						WaBinder.dispatchPushEvent(4101,null,0);
					}			
				}				
				else if(mHtmlType == WaHtmlWebViewClient.SEARCH_HTML_TYPE)
				{
					WaBinder.BinderData nd1 = new WaBinder.BinderData();
					WaSearchBinder.dispatchPopEvent(4122, nd1.setInt(Integer.parseInt(columnId)).setString(version), 0);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}	
	}

	@JavascriptInterface
	public void setTopTitleTextFromJS(String title, boolean canGoBack,int columnId,long versionId,
			String currentColumnImgUrl,String currentColumnDescription,String currentPageTitle,boolean isForward) {
		// An empty title drops the whole update, including the back, column and forward state.
		if (!TextUtils.isEmpty(title)) {
			BaseTitleInfo info = new BaseTitleInfo(title, canGoBack, columnId,versionId,currentColumnImgUrl,currentColumnDescription,null,currentPageTitle,isForward);
			WaBinder.dispatchPushEvent(4124, new WaBinder.BinderData().setObject(info), 0);
		}
	}

	@JavascriptInterface
	public void openNewWebViewWindowFromJS(String originUrl, String originTitle, int type, String imgUrl,
			String description, int itemId, int likeCount, int favoriteCount,int parentColumnId,
			int parentWidgetId,int commentCount,int fn) {

		long currentClickTime = System.currentTimeMillis();
		// The timestamp is reset on every call, even a rejected one. With calls at 0, 1500 and
		// 3000 ms, the second call is 1500 ms after the first and the third is 1500 ms after the
		// second, so both are dropped.
		long timeDiffNew = currentClickTime - mLastOpenWindowTime;
		
		// 两次打开间隔需超过2秒
		if(timeDiffNew > 2000){
			if(!TextUtils.isEmpty(originUrl))
			{
				String tempUrl = originUrl;
				//附加统计信息到url 
				if (tempUrl.indexOf("?") != -1) {
					tempUrl = tempUrl +"&"+ StatisticsManager.getStatisticInfo(type);
				}else{
					tempUrl = tempUrl +"?"+ StatisticsManager.getStatisticInfo(type);
				}
				WaExtWebInfo info = new WaExtWebInfo(tempUrl, imgUrl,originTitle, type, description, itemId, fn);
				
				int realCommentCount = 0;
				// Negative comment counts are clamped to 0.
				if(commentCount > 0)
				{
					realCommentCount = commentCount;
				}
				info.likeCount = likeCount;
				info.favoriteCount = favoriteCount;
				info.commentCount = realCommentCount;
				info.parentColumnId = parentColumnId;
				info.parentWidgetId = parentWidgetId;
				
				// Event 4115 is dispatched only for favorite and search pages. For the default
				// type the info is built and then dropped.
				if(mHtmlType == WaHtmlWebViewClient.FAVORITE_HTML_TYPE)
				{
					WaFavoriteBinder.dispatchPopEvent(4115, new WaBinder.BinderData().setObject(info), 0);
				}
				else if(mHtmlType == WaHtmlWebViewClient.SEARCH_HTML_TYPE)
				{
					WaSearchBinder.dispatchPopEvent(4115, new WaBinder.BinderData().setObject(info), 0);
				}
			}
		}	
		mLastOpenWindowTime = currentClickTime;
		
	}

	@JavascriptInterface
	public void onRequestSearchResult(String text,int page,int rowCount){
	
		if (!TextUtils.isEmpty(text)) {
			// A page of zero or less is treated as page 1, so pages are numbered from 1.
			int currentPage = 0;
			if(page > 0)
			{
				currentPage = page;
			}else{
				currentPage = 1;
			}
			if(mWebHandler != null)
			{
				SearchManager.search(text,currentPage,mWebHandler);
			}	
		}
	}
	
	@JavascriptInterface
	public void onShowToast(String str,boolean isLong){
		if(!TextUtils.isEmpty(str))
		{
			// isLong picks LENGTH_LONG, otherwise LENGTH_SHORT. A null or empty text shows
			// nothing.
			Toast.makeText(mContext, str, isLong? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}
}
