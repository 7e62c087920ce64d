/*
 * Mutable holder of a comment count with the column, widget and item ids it belongs to. The
 * no-argument constructor leaves all four at 0, and the four-argument constructor stores count as
 * commentCount.
 */
package com.mellario.webapp.comment;

public class CommentCountItem {

	private int columnId;
	
	private int widgetId;
	
	private int itemId;
	
	private int commentCount;
	
	public CommentCountItem() {
		
	}
	
	public CommentCountItem(int columnId, int widgetId, int itemId, int count) {
		this.columnId = columnId;
		this.widgetId = widgetId;
		this.itemId = itemId;
		this.commentCount = count;
	}
	
	public int getColumnId() {
		return columnId;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public int getItemId() {
		return itemId;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setColumnId(int columnId) {
		this.columnId = columnId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	
}
