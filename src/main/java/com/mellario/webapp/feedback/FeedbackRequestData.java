/*
 * Builds one feedback request from the caller's JSON, posts it, and reports the outcome to a
 * handler as message 4114 with a code in arg1. A server reply is forwarded only when it is well
 * formed and echoes TAG.
 */
package com.mellario.webapp.feedback;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequestData {
	private static final String TAG = "SDFQ34RKL";
	private WaJson mJson = null;
	private Handler mHandler = null;
	
	FeedbackRequestData(WaJson data, Handler handler) {
		mHandler = handler;
		// The fields below are added to the caller's own WaJson object.
		mJson = data;
		mJson.put("tag", TAG);
		mJson.put("optype", "feedback");
		mJson.put("sessionid", SessionIdManager.getSessionId());
		mJson.put("appid", PreferencesManager.getAppId());
		mJson.put("apkversion", PreferencesManager.getApkVersion());
	}
	
	// 发送请求
	public void sendRequest() {
		WaHttpPost requst = WaHttpPost.newWaHttpPost("https://api.example/feedback", mJson);
		
		try {
			WaHttpResult httpResult = requst.invoke();
			// Only status 200 has its body parsed; any other status, or any exception, is reported
			// as code 500.
			if (httpResult.getCode() == 200) {
				receiveResponse(httpResult.getContent());
			}
			else {
				Message msg = mHandler.obtainMessage(4114);
				msg.arg1 = 500;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = mHandler.obtainMessage(4114);
			msg.arg1 = 500;
			mHandler.sendMessage(msg);
		}
	}
	
	// 接收应答
	private void receiveResponse(String response) {
		Log.d("YJP", "FeedbackRequestData:response:" + response);
		// Here, and on a tag mismatch or a JSON error, no message is sent, so the result handler
		// hears nothing.
		if (response == null || "".equals(response)) {
			return;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(response);
			// 判断tag字段是否匹配
			if (!TAG.equals(jsonObject.getString("tag"))) {
				return;
			}

			// 判断sessionid是否有效
			boolean sessionidOk = jsonObject.getBoolean("sessionidOk");
			// A false sessionidOk resets the stored session id, but the server's code is still
			// forwarded.
			if (!sessionidOk) {
				SessionIdManager.resetSessionId();
			}
			
			Message msg = mHandler.obtainMessage(4114);
			// A missing "code" throws JSONException, caught below, so the obtained message is
			// never sent.
			int code = jsonObject.getInt("code");
			msg.arg1 = code;
			mHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
