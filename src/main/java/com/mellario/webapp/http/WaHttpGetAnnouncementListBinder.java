package com.mellario.webapp.http;

import android.content.Context;
import android.os.Handler;

import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.pool.WaHttpRequest;
import com.mellario.webapp.preference.PreferencesManager;

public class WaHttpGetAnnouncementListBinder {
	private static final String TAG = "SDFQ34RKL";
	
	/**
	 * Asks for 15 announcements relative to oid. Optype "new" goes with loadOlder 0 and "old" with
	 * loadOlder 1, which the reply carries back in arg1.
	 */
	public static void invokeBinder(Context c, int oid, boolean newerThanOid, Handler h) {
		WaJson json = WaJson.newWaJson();
		
		// put数据
		json.put("tag", TAG);
		json.put("num", 15);
		json.put("oid", oid);
		json.put("appid", PreferencesManager.getAppId());
		
		int loadOlder = 0;
		if (newerThanOid) {
			json.put("optype", "new");
		}
		else {
			loadOlder = 1;
			json.put("optype", "old");
		}
		
		// 发送请求
		WaHttpRequest.invoke("http://api.example/app-cms/notice/getList",
					json, 
					h,
					256,
					loadOlder);
	}
	
}
