/*
 * Builds a JSON request carrying a fixed tag, an operation type, an encoding flag and the
 * encrypted terminal info, posts it, and parses the reply. The constructor prepares the body, and
 * sendRequest posts it and passes the response text to receiveResponse. The listener is called
 * only when the reply has the same tag, code "200", a non-empty session id and a positive expiry.
 * Any exception is printed and leaves the listener untouched.
 */
package com.mellario.webapp.sessionid;

import android.content.Context;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;

import org.json.JSONObject;

public class SessionIdRequest {

    private static final String TAG = "SDFQ34RKL";
    private WaJson mJson = null;
    private UpdateSessionIdListener mListener;

    public SessionIdRequest(Context context, UpdateSessionIdListener listener){
        mListener = listener;
        // The body, including the terminal info string, is built here, so it reflects the state at
        // construction time.
        getResquestWaJson();
    }

    private void getResquestWaJson() {
        mJson = WaJson.newWaJson();
        mJson.put("tag", TAG);
        mJson.put("optype", "sessionget");
        mJson.put("enc", 1);
        mJson.put("info", getInfo());
    }

    public void sendRequest() {
        WaHttpPost requst = WaHttpPost.newWaHttpPost("https://api.example/session", mJson);
        try {
            WaHttpResult httpResult = requst.invoke();
            receiveResponse(httpResult.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void receiveResponse(String jsonString) {
        try {
            if (null != jsonString && !jsonString.equals("")) {
                JSONObject obj = new JSONObject(jsonString);
                Object tag = obj.get("tag");
                // Replies that do not echo this request's tag are ignored.
                if (TAG.equals(tag)) {
                    Object code = obj.get("code");
                    // The code is compared as a string, so a reply whose code is the JSON number
                    // 200 does not match and is ignored.
                    if ("200".equals(code)) {
                        String sid = (String) obj.get("sessionid");
                        // A non-integer "expire" throws ClassCastException here; the catch below
                        // then skips the update.
                        int time = (Integer) obj.get("expire");
                        if (null != sid && !sid.equals("") && time > 0) {

                            mListener.updateSIdAndValidTime(sid, time);

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getInfo() {
        return TerminalInfo.getInstance().toString();
    }

}
