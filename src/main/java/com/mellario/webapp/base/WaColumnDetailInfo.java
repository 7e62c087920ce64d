/*
 * Mutable holder for one column's id, version, widget id, origin type, back-navigation flag, page
 * title, title, description, title and content image URLs, and URL. Every field has a plain getter
 * and setter with no checks or derived values. Unset strings therefore stay null, numbers stay 0,
 * and the flag stays false.
 */
package com.mellario.webapp.base;

public class WaColumnDetailInfo {

	private int id;
	private int fromType;
	/**
	 * A long, while the id, origin type and widget id are ints.
	 */
	private long version;
	private int widgetId;
	/**
	 * Read through isCanGoBack, the is-prefixed form of a boolean getter.
	 */
	private boolean canGoBack;
	// 页面标题
	private String pageTitle;
	// 专栏的名称
	private String title;
	// 专栏的描述信息
	private String description;
	// 标题图的URL
	private String titleImg;
	// 内容图的URL
	private String contentImg;
	private String url;

	/**
	 * Key name constants, one for each field except the title image and the back-navigation flag;
	 * the class itself never reads them.
	 */
	public final static String COLUMN_DETAIL_TITLE = "column_title";
	public final static String COLUMN_DETAIL_DESCRIPTION = "column_description";
	public final static String COLUMN_DETAIL_CONTENT_IMG = "column_contentImg";
	public final static String COLUMN_DETAIL_VERSION = "column_version";
	public final static String COLUMN_DETAIL_ID = "column_id";
	public final static String COLUMN_DETAIL_WIDGET_ID = "column_widget_id";
	public final static String COLUMN_DETAIL_FROM_TYPE = "column_fromType";
	public final static String COLUMN_DETAIL_PAGE_TITLE = "column_page_title";
	public final static String COLUMN_DETAIL_URL = "column_url";

	public int getFromType() {
		return fromType;
	}

	public void setFromType(int fromType) {
		this.fromType = fromType;
	}

	public boolean isCanGoBack() {
		return canGoBack;
	}

	public int getId() {
		return id;
	}

	public long getVersion() {
		return version;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getTitleImg() {
		return titleImg;
	}

	public String getContentImg() {
		return contentImg;
	}

	public void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitleImg(String titleImg) {
		this.titleImg = titleImg;
	}

	public void setContentImg(String contentImg) {
		this.contentImg = contentImg;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
