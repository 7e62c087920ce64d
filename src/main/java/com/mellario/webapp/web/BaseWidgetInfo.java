/*
 * Plain holder for one widget's position and state: column and widget ids, page, row count and
 * version, all set by the constructor.
 */
package com.mellario.webapp.web;

public class BaseWidgetInfo {
	public int columnID;
	public int widgetId;
	public int page;
	public int rows;
	public long version;

	public BaseWidgetInfo(int columnID, int widgetId, int page, int rows,
			long version) {
		this.columnID = columnID;
		this.widgetId = widgetId;
		this.page = page;
		this.rows = rows;
		this.version = version;

	}
}
