/*
 * Callbacks through which web update requests report either a finish with the reply's data string
 * (null for server code 0) or an error, identified by column and, for widgets, by widget id and
 * page.
 */
package com.mellario.webapp.update.web;

public interface WebUpdateFinishListener {
    public void onAppUpdateFinish( String data ) ;
    public void onAppUpdateError();
    public void onColumnUpdateFinish( int columnId, String data );
    public void onColumnUpdateError( int columnId );
    public void onWidgetUpdateFinish( int columnId, int widgetId, int page, String data );
    public void onWidgetUpdateError( int columnId, int widgetId, int page );
}
