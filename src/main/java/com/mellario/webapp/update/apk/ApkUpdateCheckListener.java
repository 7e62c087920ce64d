/*
 * Callbacks reporting the result of an APK update check and whether the download succeeded.
 */
package com.mellario.webapp.update.apk;

public interface ApkUpdateCheckListener {
	
	/**
	 * APK版本更新检查的结果
	 */
	public void onCheckFinish(int code, ApkUpdateResultData data);
	
	/**
	 * APK下载完的回调
	 */
	public void onDownloadFinish(boolean isSuccess);

}
