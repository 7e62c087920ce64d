/*
 * Builds and sends one update-check request and turns the reply into a listener result of -1, 0 or
 * 1. The constructor puts the app id, APK version, device language and current session id into a
 * JSON body. sendRequest posts it synchronously, so it must run off the UI thread, and
 * receiveResponse parses the reply. HTTP errors, empty bodies, a mismatched tag, unknown codes and
 * bad JSON all report -1 with no data.
 */
package com.mellario.webapp.update.apk;

import android.util.Log;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.sessionid.SessionIdManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdateRequestData {
    /**
     * Sent in the request and expected back in the reply's tag field; a reply with any other tag
     * counts as a failure.
     */
    private static final String TAG = "SDFQ34RKL";
    private WaJson mJson = null;
    private ApkUpdateCheckListener mListener = null;
    
    /**
     * The session id is read once here, so a later reset does not change this request's body.
     */
    ApkUpdateRequestData( ApkUpdateCheckListener listener ) {
        mListener = listener;
        mJson = WaJson.newWaJson();
        mJson.put( "tag", TAG );
        mJson.put( "optype", "update" );
        mJson.put( "appid", PreferencesManager.getAppId() );
        mJson.put( "apkversion", PreferencesManager.getApkVersion() );
        mJson.put( "language", Locale.getDefault().getLanguage() );
        mJson.put( "sessionid", SessionIdManager.getSessionId() );
        Log.d("YJP","ApkUpdateRequestData:sessionid:"+SessionIdManager.getSessionId());
    }
    
    public void sendRequest() {
    	Log.d("YJP","ApkUpdateRequestData:request:"+mJson.toJson());
        WaHttpPost requst = WaHttpPost.newWaHttpPost( "https://update.example/apkupdate", mJson );
        try {
            WaHttpResult httpResult = requst.invoke();
            // Any status other than 200 reports -1 without reading the body.
            if ( httpResult.getCode() == 200 ) {
                receiveResponse( httpResult.getContent() );
            } else {
                mListener.onCheckFinish( -1, null );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
            mListener.onCheckFinish( -1, null );
        }
    }
    
    private void receiveResponse( String response ) {
    	Log.d("YJP","ApkUpdateRequestData:response:"+response);
        if ( response == null || "".equals( response ) ) {
            mListener.onCheckFinish( -1, null );
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject( response );
            Log.d("YJP","ApkUpdateRequestData:receiveResponse:jsonObject:"+jsonObject);
            // getString throws JSONException when tag is missing, which ends in the -1 report
            // below.
            if ( TAG.equals( jsonObject.getString( "tag" ) ) ) {
                boolean sessionidOk = jsonObject.getBoolean( "sessionidOk" );
                Log.d("YJP","ApkUpdateRequestData:receiveResponse:jsonObject:sessionidOk:"+sessionidOk);
                // A rejected session id is reset, but the code below is still read and reported.
                if ( !sessionidOk ) {
                    SessionIdManager.resetSessionId();
                }
                int code = jsonObject.getInt( "code" );
                Log.d("YJP","ApkUpdateRequestData:receiveResponse:jsonObject:code:"+code);
                // Server code 500 maps to -1, 0 maps to 0 with no data, 200 maps to 1 with data,
                // and any other code maps to -1.
                if(code == 500){
                	mListener.onCheckFinish( -1, null );
                }else if(code == 0){
                	mListener.onCheckFinish( 0, null );
                }else if(code == 200){
        			// All five fields are required; if one is missing, getInt or getString throws
        			// and the whole check reports -1.
        			int appVer = jsonObject.getInt("appVer");
        			String versionName = jsonObject.getString("versionName");
        			String appName = jsonObject.getString("appName");
        			String updateMsg = jsonObject.getString("updateMsg");
        			String updateUrl = jsonObject.getString("updateUrl");
        			Log.d("YJP","ApkUpdateRequestData:response:code==200:"+appName+";"+updateMsg+";"+updateUrl);
        			ApkUpdateResultData data = new ApkUpdateResultData(appVer,versionName,appName,updateMsg,updateUrl);
        			mListener.onCheckFinish( 1, data);
                }else{
                	mListener.onCheckFinish( -1, null );
                }
            }else{
            	mListener.onCheckFinish( -1, null );
            }
        } catch ( JSONException e ) {
        	Log.d("YJP","ApkUpdateRequestData:receiveResponse:exception:"+e.getMessage());
            e.printStackTrace();
            mListener.onCheckFinish( -1, null );
        }
    }
}
