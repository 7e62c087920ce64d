/*
 * Holds the details of an available update: version code, version name, app name, update message
 * and download URL. The check fills it from the server reply and passes it through the Handler
 * message to apkDownload.
 */
package com.mellario.webapp.update.apk;

public class ApkUpdateResultData{
	private int appVersion = 0;				//apk版本号
	private String versionName = "";		//apk版本名称
	private String appName = "";			//appName
	private String updateMsg = "";			//Apk更新的信息
	private String updateUrl = "";			//apk url地址
	
	/**
	 * Package-private, so only the check code in this package builds it; every field is set here
	 * and never changed.
	 */
	ApkUpdateResultData(int appVer,String versionName,String appName,String updateMsg,String updateUrl){
		this.appVersion = appVer;
		this.versionName = versionName;
		this.appName = appName;
		this.updateMsg = updateMsg;
		this.updateUrl = updateUrl;
	}
	
	public String getUpdateMsg() {
		return updateMsg;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public String getAppName() {
		return appName;
	}

	public String getVersionName() {
		return versionName;
	}
}
