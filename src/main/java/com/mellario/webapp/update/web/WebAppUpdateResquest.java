/*
 * Sends one app-info request and reports the result to a WebUpdateFinishListener. Server code 200
 * gives onAppUpdateFinish with the reply's data string, and code 0 gives onAppUpdateFinish with
 * null. HTTP errors, an empty body, a mismatched tag, code 500 or any other code, and bad JSON all
 * give onAppUpdateError. sendRequest blocks, so it runs on the update worker thread.
 */
package com.mellario.webapp.update.web;

import android.util.Log;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppUpdateResquest {
    private static final String TAG = "SDFQ34RKL";
    private WaJson mJson = null;
    private WebUpdateFinishListener mListener = null;
    
    /**
     * Writes tag, optype and the current session id into the caller's WaJson itself, so the object
     * passed in is changed.
     */
    WebAppUpdateResquest( WaJson data, WebUpdateFinishListener listener ) {
        mJson = data;
        mListener = listener;
        mJson.put( "tag", TAG );
        mJson.put( "optype", "appinfo" );
        mJson.put( "sessionid", SessionIdManager.getSessionId() );
    }
    
    public void sendRequest() {
    	Log.d("YJP","WebAppUpdateResquest:sendRequest:https://update.example/appinfo");
        WaHttpPost requst = WaHttpPost.newWaHttpPost( "https://update.example/appinfo", mJson );
        try {
            WaHttpResult httpResult = requst.invoke();
            // Any status other than 200 is an error and the body is not read.
            if ( httpResult.getCode() == 200 ) {
                receiveResponse( httpResult.getContent() );
            } else {
                mListener.onAppUpdateError();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            mListener.onAppUpdateError();
        }
    }
    
    private void receiveResponse( String response ) {
        if ( response == null || "".equals( response ) ) {
            mListener.onAppUpdateError();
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
                    mListener.onAppUpdateError();
                }else if(code == 0){
                	mListener.onAppUpdateFinish( null );
   		     	}else if(code == 200){
				 	Log.d("YJP","WebAppUpdateResquest:ok");
					// A missing data field throws JSONException and ends in onAppUpdateError.
					String data = jsonObject.getString("data");
					mListener.onAppUpdateFinish(data);
       			}else{
       				mListener.onAppUpdateError();
       			}
            }else{
                mListener.onAppUpdateError();
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
            mListener.onAppUpdateError();
        }
    }
}
