package com.mellario.webapp.update.web;

public interface WebUpdateFinishListener {
    public void onAppUpdateFinish( String data ) ;
    public void onAppUpdateError();
    public void onColumnUpdateFinish( int columnId, String data );
    public void onColumnUpdateError( int columnId );
    public void onWidgetUpdateFinish( int appid, int columnid, int widgetid, String data );
    public void onWidgetUpdateError( int appid, int columnid, int widgetid );
}
