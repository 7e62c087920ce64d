/*
 * Sends one column-update request and reports to the listener, always with the columnid read from
 * the request body. Server code 200 gives onColumnUpdateFinish with the reply's data, and code 0
 * gives it with null. HTTP errors, an empty body, a mismatched tag, code 500 or any other code,
 * and bad JSON all give onColumnUpdateError. The caller must put columnid into the WaJson as an
 * Integer, because every callback casts and unboxes it.
 */
package com.mellario.webapp.update.web;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebColumnUpdateResquest {
    private static final String TAG = "SDFQ34RKL";
    private WaJson mJson = null;
    private WebUpdateFinishListener mListener = null;
    
    /**
     * Adds tag, optype and the current session id to the caller's WaJson in place.
     */
    WebColumnUpdateResquest( WaJson data, WebUpdateFinishListener listener, int columnType ) {
        mJson = data;
        mListener = listener;
        mJson.put( "tag", TAG );
        mJson.put( "optype", "columnupdate" );
        mJson.put( "sessionid", SessionIdManager.getSessionId() );
    }
    
    public void sendRequest() {
        WaHttpPost requst = WaHttpPost.newWaHttpPost( "https://update.example/columnupdate", mJson );
        try {
            WaHttpResult httpResult = requst.invoke();
            // Any status other than 200 is an error and the body is not read.
            if ( httpResult.getCode() == 200 ) {
                receiveResponse( httpResult.getContent() );
            } else {
                mListener.onColumnUpdateError( (Integer)mJson.get( "columnid" ) );
            }
        } catch ( Exception e ) {
            // Also catches runtime failures thrown while handling the reply or inside the listener
            // and reports an error for the same column.
            e.printStackTrace();
            mListener.onColumnUpdateError( (Integer)mJson.get( "columnid" ) );
        }
    }
    
    private void receiveResponse( String response ) {
        if ( response == null || "".equals( response ) ) {
            mListener.onColumnUpdateError( (Integer)mJson.get( "columnid" ) );
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject( response );
            if ( TAG.equals( jsonObject.getString( "tag" ) ) ) {
                boolean sessionidOk = jsonObject.getBoolean( "sessionidOk" );
                // A rejected session id is reset, but the result below is still reported.
                if ( !sessionidOk ) {
                    SessionIdManager.resetSessionId();
                }
                int code = jsonObject.getInt( "code" );
                if(code == 500){
                	mListener.onColumnUpdateError( (Integer)mJson.get( "columnid" ) );
                }else if(code == 0){
                	// Code 0 means finished with no data, so the listener gets null.
                	mListener.onColumnUpdateFinish( (Integer)mJson.get( "columnid" ), null );
   		     	}else if(code == 200){
   		     		// A missing data field throws JSONException and becomes a column error.
   		     		String data = jsonObject.getString("data");
   		     		mListener.onColumnUpdateFinish( (Integer)mJson.get( "columnid" ), data );
       			}else{
       				mListener.onColumnUpdateError( (Integer)mJson.get( "columnid" ) );
       			}
            }else{
                mListener.onColumnUpdateError( (Integer)mJson.get( "columnid" ) );
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
            mListener.onColumnUpdateError( (Integer)mJson.get( "columnid" ) );
        }
    }
}
