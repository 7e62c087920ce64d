/*
 * Calls named functions in a page's script from Java by building a javascript: URL and handing it
 * to WebView.loadUrl. Every method skips a null view and catches and prints any exception, so a
 * failed call never reaches the caller. Numbers and booleans are concatenated as literals.
 * Arguments wrapped in single quotes go through escapeJsString first. Some targets are written as
 * window.name and the rest by bare name; both resolve to globals of the loaded page.
 */
package com.mellario.webapp.web;

import android.text.TextUtils;
import android.webkit.WebView;

public class WaHtmlJSCall {
	
	public WaHtmlJSCall(){	
	}
	
	// 转义反斜杠、单引号和换行，避免拼接进JS字符串时被截断或注入
	private static String escapeJsString(String value)
	{
		if(value == null)
		{
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public void onUpdateApplicationComplete(WebView webView,int columnId)
	{
		// The int is written as a literal; column 12 gives
		// javascript:window.onUpdateApplicationComplete(12).
		String str = "javascript:window.onUpdateApplicationComplete("+columnId+")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onUpdateColumnCompleted(WebView webView,int columnId)
	{
		String str = "javascript:window.onUpdateColumnCompleted("+ columnId +")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onUpdateColumnCompletedForSearch(WebView webView,int columnId)
	{
		String str = "javascript:window.onUpdateColumnCompletedForSearch("+ columnId +")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onUpdateColumnCompletedForDetail(WebView webView,int columnId)
	{
		String str = "javascript:window.onUpdateColumnCompletedForDetail("+ columnId +")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onUpdateWidgetCompleted(WebView webview,int columnId,int widgetId,int page)
	{
		// The three ints become positional arguments, so column 3, widget 7, page 2 calls
		// onUpdateWidgetCompleted(3,7,2) in the page.
		String str = "javascript:onUpdateWidgetCompleted("+ columnId +","+widgetId+","+page+")";
		if(webview != null)
		{
			try {
				webview.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onUpdateWidgetCompletedInDetail(WebView webview,int columnId,int widgetId,int page)
	{
		String str = "javascript:onUpdateWidgetCompletedInDetail("+ columnId +","+widgetId+","+page+")";
		if(webview != null)
		{
			try {
				webview.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onBackParentColumn(WebView webView)
	{
		String str = "javascript:onBackParentColumn()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onBackParentColumnInDetail(WebView webView)
	{
		String str = "javascript:onBackParentColumnInDetail()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onSetSearchResult(WebView webView,String keyWord,String result,int page,boolean isHistory)
	{
		// Only keyWord is quoted and escaped. result is inserted as raw script, so it must already
		// be a valid expression such as array or object text. For keyword a'b, result [], page 1
		// and isHistory false, the call becomes onSearchResultCompleted('a\'b',[],1,false).
		String str = "javascript:onSearchResultCompleted('"+escapeJsString(keyWord)+"',"+result+","+page+","+isHistory+")";
		
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onLogStringInJSConsole(WebView webView,String str)
	{
		// A null or empty message sends nothing to the page, so no onLogString call is made at
		// all.
		if(!TextUtils.isEmpty(str))
		{
			String tempStr = "javascript:onLogString('"+escapeJsString(str)+"')";
			if(webView != null)
			{
				try {
					webView.loadUrl(tempStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void onClickShowFavoriteEditPage(WebView webView)
	{
		String str = "javascript:onClickShowFavoriteEditPage()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onClickSelectAllFavorite(WebView webView)
	{
		String str = "javascript:onClickSelectAllFavorite()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onClickClearAllInFavorite(WebView webView)
	{
		String str = "javascript:onClickClearAllInFavorite()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onClickDeleteSelect(WebView webView)
	{
		String str = "javascript:onClickDeleteSelect()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onClickHideFavoriteEditPage(WebView webView)
	{
		String str = "javascript:onClickHideFavoriteEditPage()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onShowColumnDetail(WebView webView,int columnId,long versionId)
	{
		// The long version is concatenated without a suffix, so the page receives it as an
		// ordinary number.
		String str = "javascript:onShowColumnDetail("+columnId+","+versionId+")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onClickAddFavorite(WebView webView,int type)
	{
		String str = "javascript:onClickAddFavorite("+type+")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onLoadTopColumn(WebView webView,int columnId)
	{
		String str = "javascript:onLoadTopColumn("+columnId+")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onReloadCurrentColumn(WebView webView)
	{
		String str = "javascript:onReloadCurrentColumn()";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onShowErrorPage(WebView webView,int type)
	{
		String str = "javascript:onShowErrorPage("+type+")";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onUpdateExtraDataInWidget(WebView webView,int columnId,int widgetId,String result)
	{
		// Unlike onSetSearchResult, the result here reaches the page as a quoted, escaped string,
		// so the page script must parse it itself.
		String str = "javascript:onUpdateExtraDataInWidget("+columnId+","+ widgetId+",'"+escapeJsString(result)+"')";
		if(webView != null)
		{
			try {
				webView.loadUrl(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
