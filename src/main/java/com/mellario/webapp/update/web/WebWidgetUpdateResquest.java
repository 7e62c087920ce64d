/*
 * Builds and sends the widget-update POST and turns the reply into a listener call. The
 * constructor stamps the caller's WaJson with the fixed tag, the widgetupdate optype and the
 * current session id. sendRequest posts it and, on HTTP 200, hands the body to receiveResponse.
 * The reply must echo the same tag and carry a code: 0 reports finish with null data, 200 reports
 * finish with the data string, and anything else or any failure reports an error with the
 * columnid, widgetid and page read back from the request JSON.
 */
package com.mellario.webapp.update.web;

import android.util.Log;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.sessionid.SessionIdManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Http POST 请求（生成请求和分析请求） */
public class WebWidgetUpdateResquest {

    // 固定不变
    private static final String TAG = "SDFQ34RKL";
    /**
     * Shared with the caller and changed in place. It must hold Integer columnid, widgetid and
     * page, because every listener call casts them back.
     */
    private WaJson mJson = null;
    private WebUpdateFinishListener mListener = null;

    WebWidgetUpdateResquest(WaJson data, WebUpdateFinishListener listener) {
        // 生成 json 数据
        // 设置tag
        mJson = data;
        mListener = listener;
        mJson.put("tag", TAG);
        // 设置optype
        mJson.put("optype", "widgetupdate");
        // 设置sessionid
        mJson.put("sessionid", SessionIdManager.getSessionId());
    }

    /**
     * Any exception, including a failed cast or parse inside receiveResponse, lands in the catch
     * and is reported as a widget error.
     */
    public void sendRequest() {
        String url = "https://webapp.example/widgetupdate";
        WaHttpPost requst = WaHttpPost.newWaHttpPost(url, mJson);

        try {
            WaHttpResult httpResult = requst.invoke();
            // Only HTTP 200 bodies are parsed; any other status is an error, and the content is
            // never read.
            if (httpResult.getCode() == 200) {
                // 收到返回信息了，查看是否有错(没有返回数据)
                receiveResponse(httpResult.getContent());
            } else {

                // 请求的连接上就失败了
                mListener.onWidgetUpdateError((Integer) mJson.get("columnid"),
                        (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onWidgetUpdateError((Integer) mJson.get("columnid"),
                    (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"));
        }

    }

    private void receiveResponse(String response) {
        Log.d("YJP", "WebWidgetUpdateResquest:response:" + response);
        if (response != null && !"".equals(response)) {
            try {
                // 判断 tag 是否符合
                JSONObject jsonObject = new JSONObject(response);
                String tag = jsonObject.getString("tag");
                if (TAG.equals(tag)) {
                    // 看 session id 是否正确，不正确，重新设置session
                    boolean sessionidOk = jsonObject.getBoolean("sessionidOk");
                    // A rejected session id only resets the stored id; this reply's code is still
                    // handled.
                    if (sessionidOk == false) {
                        SessionIdManager.resetSessionId();
                    }
                    // getInt throws when code is missing, and the JSONException catch turns that
                    // into an error.
                    int code = jsonObject.getInt("code");

                    if (code == 500) {
                        // "服务器存在问题"
                        mListener.onWidgetUpdateError((Integer) mJson.get("columnid"),
                                (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"));
                    } else if (code == 0) {
                        // 不需要更新数据
                        mListener.onWidgetUpdateFinish((Integer) mJson.get("columnid"),
                                (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"), null);
                    } else if (code == 200) {
                        // "替换数据"
                        String data = jsonObject.getString("data");
                        // A missing data field throws before this call, so it is reported as an
                        // error instead.
                        mListener.onWidgetUpdateFinish((Integer) mJson.get("columnid"),
                                (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"), data);
                    } else {
                        mListener.onWidgetUpdateError((Integer) mJson.get("columnid"),
                                (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"));
                    }

                } else {
                    // A reply with another tag is treated as not meant for this request.
                    mListener.onWidgetUpdateError((Integer) mJson.get("columnid"),
                            (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"));
                }
            } catch (JSONException e) {
                // 不是标准的json数据
                e.printStackTrace();
                mListener.onWidgetUpdateError((Integer) mJson.get("columnid"),
                        (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"));
            }
        } else {
            // A null or empty body counts as an error.
            mListener.onWidgetUpdateError((Integer) mJson.get("columnid"),
                    (Integer) mJson.get("widgetid"), (Integer) mJson.get("page"));
        }
    }

}
