/*
 * Carries one article item to be opened in a detail window. The constructor sets the link, icon,
 * title, type, description, id and fn. The like, favorite and comment counts and the parent column
 * and widget ids are public fields assigned afterwards, as openNewWebViewWindowFromJS does.
 */
package com.mellario.webapp.web;

public class WaExtWebInfo {

	public String description;
	public String originUrl; // 文章链接
	public String imgUrl; // 文章上的小图标
	public int id;
	public String originTitle; // 文章标题
	public int type;
	public int fn;
	public int likeCount;
	public int favoriteCount;
	public int commentCount;
	public int parentColumnId;
	public int parentWidgetId;
	
	public WaExtWebInfo(String originUrl, String imgUrl, String originTitle,
			int type, String description, int id, int fn) {
		this.originUrl = originUrl;
		this.imgUrl = imgUrl;
		this.originTitle = originTitle;
		this.type = type;
		this.description = description;
		this.id = id;
		this.fn = fn;
	}
}
