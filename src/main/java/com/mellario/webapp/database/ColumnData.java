/*
 * Immutable record of one top column, built in a single constructor call and read through getters.
 * The constructor's twelve parameters are positional, and several share a type (four Strings in a
 * row, two longs), so a swapped argument still compiles. Only id, version, title, pageTitle,
 * titleImg, url and the umeng id can be read back.
 */
package com.mellario.webapp.database;

/**
 * One top column, a row of table item. An empty url is the announcement column, any other url a
 * web column.
 */
public class ColumnData {

	private int id;
	private long version;
	private int widgetId;
	private String title;
	private String pageTitle;
	private String description;
	private String titleImg;
	private String contentImg;
	private long updateTime;
	/**
	 * The class comment's announcement/web split rests on this being empty rather than null.
	 */
	private String url;
	private int type;
	private String umengEventId;

	public ColumnData(int id, long version, int widgetId, String title, String pageTitle,
			String description, String titleImg, String contentImg, long updateTime, String url,
			int type, String umengEventId) {
		this.id = id;
		this.version = version;
		this.widgetId = widgetId;
		this.title = title;
		this.pageTitle = pageTitle;
		this.description = description;
		this.titleImg = titleImg;
		this.contentImg = contentImg;
		this.updateTime = updateTime;
		this.url = url;
		this.type = type;
		this.umengEventId = umengEventId;
	}

	public int getId() {
		return id;
	}

	public long getVersion() {
		return version;
	}

	public String getTitle() {
		return title;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public String getTitleImg() {
		return titleImg;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns the umengEventId passed to the constructor.
	 */
	public String getUmengId() {
		return umengEventId;
	}
}
