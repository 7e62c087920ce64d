/*
 * Runs queued web update requests one at a time on a worker Looper and quits that Looper once no
 * more are waiting. A TYPE_WEB_UPDATE message carries the request kind in arg1 and the WaJson body
 * in obj; column requests also carry arg2. Each request posts synchronously and reports to the
 * shared listener. After each message, checkToQuit stops the thread if the queue holds no further
 * update messages.
 */
package com.mellario.webapp.update.web;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mellario.webapp.base.WaJson;

public class UpdateThreadHandler extends Handler {
    
    public static final int TYPE_WEB_UPDATE = 100;
    
    public static final int MESSAGE_UPDATE_APP = 101;
    public static final int MESSAGE_UPDATE_COLUMN = 102;
    public static final int MESSAGE_UPDATE_WIDGET = 103;
    
    /**
     * Set true when the handler is built and set false only in checkToQuit, under the listener's
     * lock, just before the Looper quits.
     */
    public boolean threadIsAlive = false;
    
    private WebUpdateFinishListener mListener = null;
    
    UpdateThreadHandler( Looper looper, WebUpdateFinishListener listener ) {
        super( looper );
        threadIsAlive = true;
        mListener = listener;
    }
    
    // Locks the manager, which holds its lock from the alive check to the post of a request.
    private void checkToQuit() {
        synchronized ( mListener ) {
            // The pending check and the quit happen under one lock, so a request posted before the
            // quit is seen and keeps the thread running.
            if ( !hasMessages( TYPE_WEB_UPDATE ) ) {
                threadIsAlive = false;
                getLooper().quit();
            }
        }
    }
    
    @Override
    public void handleMessage( Message msg ) {
    	Log.d("YJP","UpdateThreadHandler:handleMessage");
        if ( msg.what == TYPE_WEB_UPDATE ) {
            // An unknown arg1 sends nothing but still reaches checkToQuit below.
            switch ( msg.arg1 ) {
                case MESSAGE_UPDATE_APP:
                	Log.d("webappmm","UpdateThreadHandler:handleMessage:MESSAGE_UPDATE_APP");
                    WebAppUpdateResquest request = new WebAppUpdateResquest( (WaJson)msg.obj, mListener );
                    request.sendRequest();
                    break;
                case MESSAGE_UPDATE_COLUMN:
                	// arg2 is passed as the column type.
                	WebColumnUpdateResquest crequest = new WebColumnUpdateResquest( (WaJson)msg.obj, mListener, msg.arg2 );
                    crequest.sendRequest();
                    break;
                case MESSAGE_UPDATE_WIDGET:
                	WebWidgetUpdateResquest wrequest = new WebWidgetUpdateResquest( (WaJson)msg.obj, mListener );
                    wrequest.sendRequest();
                    break;
            }
            checkToQuit();
        }
    }
}
