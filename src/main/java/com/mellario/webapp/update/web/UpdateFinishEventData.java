/*
 * Describes a finished web update for a column, or for one page of a widget in a column, together
 * with its status.
 */
package com.mellario.webapp.update.web;

public class UpdateFinishEventData {
    /**
     * -1 marks an id or page that was not given; status defaults to 1.
     */
    private int mColumnId = -1;
    private int mWidgetId = -1;
    private int mPage = -1;
    private int mStatus = 1;
    
    /**
     * Leaves widget id and page at -1, which tells a column event apart from a widget event.
     */
    UpdateFinishEventData( int columnid, int status ) {
        mColumnId = columnid;
        mStatus = status;
    }
    
    UpdateFinishEventData( int columnid, int widgetid, int page, int status ) {
        mColumnId = columnid;
        mWidgetId = widgetid;
        mPage = page;
        mStatus = status;
    }
    
    public int getColumnId() {
        return mColumnId;
    }
    
    public int getWidgetId() {
        return mWidgetId;
    }

    public int getPage() {
        return mPage;
    }

    public int getStatus() {
        return mStatus;
    }
}
