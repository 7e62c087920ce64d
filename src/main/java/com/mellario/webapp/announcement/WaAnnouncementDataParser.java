/*
 * Turns a JSON response string into a list of announcements. Both methods check that "c_code" is
 * 200 and then map every object of one array to a WaAnnouncementData. Banner data comes from
 * "sdata" with an empty time, and list data comes from "ndata" with "createTime" as the time.
 */
package com.mellario.webapp.announcement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaAnnouncementDataParser {

    // c_code 错误码
    private final static int CODE_SUCCESS = 200;// 成功

    /**
     * Returns an empty list when the code is not 200 or the string is not a JSON object. If an
     * item lacks a field, the loop stops there and the items built before it are still returned,
     * so a bad third item yields two entries.
     */
    public static ArrayList<WaAnnouncementData> getBannerData(String aStrData) {
        ArrayList<WaAnnouncementData> arrRet = new ArrayList<WaAnnouncementData>();
        try {
            JSONObject jObjData = new JSONObject(aStrData);
            int nCode = jObjData.getInt("c_code");
            if (CODE_SUCCESS == nCode) {
                JSONArray jArrList = jObjData.getJSONArray("sdata");
                int nLens = jArrList.length();
                for (int i = 0; i < nLens; i++) {
                    JSONObject jObjItem = jArrList.getJSONObject(i);
                    WaAnnouncementData waItem = new WaAnnouncementData(
                            jObjItem.getInt("id"), jObjItem.getString("image"),
                            jObjItem.getString("link"), jObjItem.getString("title"),
                            "");
                    arrRet.add(waItem);
                }
            }
        } catch (JSONException e) {
        }
        return arrRet;
    }

    /**
     * Parses like getBannerData, but each item must also carry "createTime"; an item without it
     * ends the loop like any other missing field.
     */
    public static ArrayList<WaAnnouncementData> getListData(String aStrData) {
        ArrayList<WaAnnouncementData> arrRet = new ArrayList<WaAnnouncementData>();
        try {
            JSONObject jObjData = new JSONObject(aStrData);
            int nCode = jObjData.getInt("c_code");
            if (CODE_SUCCESS == nCode) {
                JSONArray jArrList = jObjData.getJSONArray("ndata");
                int nLens = jArrList.length();
                for (int i = 0; i < nLens; i++) {
                    JSONObject jObjItem = jArrList.getJSONObject(i);
                    WaAnnouncementData waItem = new WaAnnouncementData(
                            jObjItem.getInt("id"), jObjItem.getString("image"),
                            jObjItem.getString("link"), jObjItem.getString("title"),
                            jObjItem.getString("createTime") );
                    arrRet.add(waItem);
                }
            }
        } catch (JSONException e) {

        }

        return arrRet;
    }

}
