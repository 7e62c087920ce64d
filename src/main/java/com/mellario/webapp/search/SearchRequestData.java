/*
 * Sends one search request for a word and page, and reports the outcome to a handler as message
 * 4128 with a status in arg1: 200 for results, 201 when the result total is zero or less, 500 for
 * any failure. The JSON payload is assembled in the constructor, and sendRequest posts it on the
 * calling thread. A reply is accepted only if its tag echoes TAG. Successful replies, empty ones
 * included, add the word to the history database after the message is sent.
 */
package com.mellario.webapp.search;

import android.os.Handler;
import android.os.Message;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequestData {
	/**
	 * Sent in every request and compared with the reply's tag; a mismatch is reported as 500.
	 */
	private static final String TAG = "SDFQ34RKL";
	private WaJson mJson = null;
	private Handler mHandler = null;
	private SearchResultData mData = null;
	private String mWord;
	private SearchHistoryDB mHistoryDB;

	SearchRequestData(SearchResultData data, Handler handler,
			SearchHistoryDB historyDB) {
		mHandler = handler;
		mHistoryDB = historyDB;
		mData = data;
		mJson = WaJson.newWaJson();
		mWord = data.getWord();
		mJson.put("word", mWord);
		mJson.put("page", data.getPage());
		mJson.put("tag", TAG);
		mJson.put("optype", "search");
		mJson.put("appid", PreferencesManager.getAppId());
		mJson.put("sessionid", SessionIdManager.getSessionId());
	}

	/**
	 * Any exception from the HTTP call or from reading its content becomes a 500 message carrying
	 * the original request data.
	 */
	public void sendRequest() {
		WaHttpPost requst = WaHttpPost.newWaHttpPost(
				"https://api.example/search",
				mJson);
		try {
			WaHttpResult httpResult = requst.invoke();
			receiveResponse(httpResult.getContent());
		} catch (Exception e) {
			Message msg = mHandler.obtainMessage(4128);
			msg.arg1 = 500;
			msg.obj = mData;
			mHandler.sendMessage(msg);
		}
	}

	private void receiveResponse(String jsonStr) {
		if (null == jsonStr || "".equals(jsonStr)) {
			Message msg = mHandler.obtainMessage(4128);
			msg.arg1 = 500;
			msg.obj = mData;
			mHandler.sendMessage(msg);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String tag = jsonObject.getString("tag");
			if (!TAG.equals(tag)) {
				Message msg = mHandler.obtainMessage(4128);
				msg.arg1 = 500;
				msg.obj = mData;
				mHandler.sendMessage(msg);
				return;
			}
			// A false sessionidOk only resets the stored session id; the reply's code is still
			// handled below.
			boolean sessionidOk = jsonObject.getBoolean("sessionidOk");
			if (!sessionidOk) {
				SessionIdManager.resetSessionId();
			}
			int code = jsonObject.getInt("code");
			if (code == 200) {
				// The raw data string is attached to mData before it is parsed for total. If
				// parsing fails, the obtained message is dropped, and the catch sends a fresh 500
				// message whose mData already holds the string.
				String data = jsonObject.getString("data");
				Message msg = mHandler.obtainMessage(4128);
				msg.arg1 = 200;
				mData.setData(data);
				msg.obj = mData;
				JSONObject jsonObjectData = new JSONObject(data);
				int total = jsonObjectData.getInt("total");
				if (total <= 0) {
					msg.arg1 = 201;
				}
				mHandler.sendMessage(msg);
				mHistoryDB.addHistroy(mWord);
			} else {
				Message msg = mHandler.obtainMessage(4128);
				msg.arg1 = 500;
				msg.obj = mData;
				mHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			Message msg = mHandler.obtainMessage(4128);
			msg.arg1 = 500;
			msg.obj = mData;
			mHandler.sendMessage(msg);
			e.printStackTrace();
		}
	}
}
