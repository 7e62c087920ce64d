/*
 * Downloads an update APK on a background thread and opens the system installer on it. It resumes
 * a partial ".apk.dt" file when the preferences show the same URL was already being fetched.
 * startDownload spawns a thread that runs run(), which chooses between resuming, a fresh download,
 * or installing a finished file. downloadApp opens the connection, picks phone or SD card storage,
 * checks the server's resume offset and passes the stream to recvData, which renames the file to
 * ".apk" when done. Preferences keep the folder, storage type and URL between runs, and a later
 * run can only resume after getTempFile writes them. Failures retry up to three times after five
 * seconds, always from byte zero; manual updates show progress and the end state under one
 * notification id, and the listener hears the outcome.
 */
package com.mellario.webapp.update.apk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.mellario.webapp.R;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.utils.APNManager;
import com.mellario.webapp.utils.ApplicationUtils;
import com.mellario.webapp.utils.IOUtils;
import com.mellario.webapp.utils.SpaceCheck;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class ApkUpdateDownload implements Runnable {
	private Context mContext = null;
	private ApkUpdateResultData mInfo = null;
	
	/**
	 * Percentage from 0 to 100 shown in the notification, computed in recvData from the bytes on
	 * disk over mTotalLength.
	 */
	private int mProgress    = 0;
	/**
	 * Expected size of the whole file: bytes already in the partial plus the Content-Length of
	 * this response.
	 */
	private long mTotalLength = 0;
	/**
	 * Only ever incremented, so every startDownload call on this object shares the same three
	 * retries.
	 */
	private int mRetryCount = 0;

	private Thread mThread = null; 

	private ApkUpdateCheckListener mListener = null;
	
	/**
	 * Set by stopDownload from any thread; recvData checks it after each chunk, and
	 * updateNotificationOnEnd cancels the notification when it is set.
	 */
	private boolean mStop = false;

	// notification
	private Notification mNotification = null;
	/**
	 * The progress and end notifications share this id, so each notify replaces the one before.
	 */
	private int mNotificationId = 1314;

	public ApkUpdateDownload(Context context, ApkUpdateCheckListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	public void startDownload(ApkUpdateResultData info) {
		Log.d("YJP", "ApkUpdateDownload:startDownload");
		// A call while a download thread is alive is ignored, so only one thread writes the temp
		// file at a time.
		if (mThread != null && mThread.isAlive() || info == null) {
			Log.d("YJP", "ApkUpdateDownload:startDownload:mThread.isAlive() || info == null");
			return;
		}

		// Cleared here so a stop from an earlier download does not end the new one at its first
		// chunk.
		mStop = false;
		mInfo = info;

		mThread = new Thread(this);
		mThread.setName("download Apk Thread " + mThread);
		mThread.start();
		Log.d("YJP", "ApkUpdateDownload:startDownload:mThread.start()");
	}

	public void stopDownload() {
		mStop = true;
	}
	
	public void run() {		
		// The stored URL names the download whose files sit in the stored folder; a match means a
		// resume is possible.
		String url = PreferencesManager.getApkDownloadUrl();
		Log.d("YJP", "ApkUpdateDownload:run:lastUrl:"+url);
		if(url.equals(mInfo.getUpdateUrl())) {
			String path = PreferencesManager.getApkDownloadPath();
			path += File.separator + mInfo.getAppName() + mInfo.getAppVersion() + ".apk";
			File downloadFile = new File(path);
			// Same URL: a missing final .apk means the download stopped part way, so it resumes
			// from the .dt file; an existing .apk is installed without downloading again.
			if (downloadFile == null || !downloadFile.exists()) {
				downloadApp(true);
			} else {
				apkInstall(path);
			}
		} else {
			// A different, non-empty stored URL means the stored files are stale; an empty one
			// means nothing was recorded, as after getTempFile clears the preferences.
			if(!"".equals(url))
			{
				//先删除apk文件，再删除dt文件
				String path = PreferencesManager.getApkDownloadPath() 
				+ File.separator + mInfo.getAppName() + mInfo.getAppVersion() + ".apk";
				File file = new File(path);
				if(file.exists())
				{
					file.delete();
				}
				path = path + ".dt";
				File tempFile = new File(path);
				if(tempFile.exists())
				{
					tempFile.delete();
				}
			}
			// false makes getTempFile delete any temp file before writing, so the download starts
			// at byte zero.
			downloadApp(false);
		}
	}

	/**
	 * 下载App
	 * 
	 * @param isExist true表示继续，false表示重下
	 */
	private void downloadApp(boolean isExist) {
		// Resuming sends the partial's length as the Range start and appends to that file; every
		// failure path either retries through downloadRetry while mRetryCount is under 3 or ends
		// with an error notification.
		Log.d("YJP", "ApkUpdateDownload:downloadApp:"+isExist);
		InputStream is = null;
		// 本地文件长度
		long file_length = 0;

		try {
			updateNotification();

			// have .dt file
			if (isExist) {
				// The partial is read from the folder stored in preferences, which may differ from
				// where getTempFileOflength places the file this time.
				String path = PreferencesManager.getApkDownloadPath() 
				 		+ File.separator + mInfo.getAppName() + mInfo.getAppVersion() + ".apk.dt";
				Log.d("YJP", "ApkUpdateDownload:downloadApp:isExist:path:"+path);
				File tempFile = new File(path);
				if (tempFile.exists()) {
					file_length = tempFile.length();
					Log.d("YJP", "ApkUpdateDownload:downloadApp:file_length:"+file_length);
				}
			}
			Log.d("YJP", "ApkUpdateDownload:downloadApp:file_length:"+file_length);
			HttpURLConnection connection = getConnection(file_length);
			if (connection == null) {
				Log.d("YJP", "ApkUpdateDownload:downloadApp:connection == null");
				updateNotificationOnEnd(true, null);
				return;
			}
			// Example: 400 bytes already saved and a Content-Length of 600 for the rest give a
			// total of 1000, used for the space check and the percentage.
			long length = connection.getContentLength();
			mTotalLength = file_length + length;
			File downloadTempFile = getTempFileOflength(mTotalLength, isExist);
			if (downloadTempFile == null) {
				Log.d("YJP", "ApkUpdateDownload:downloadApp:downloadTempFile == null");
				if (mRetryCount < 3) {
					mRetryCount++;
					downloadRetry();
				} else {
					updateNotificationOnEnd(true, null);
				}
				return;
			}
			// The server must resume at exactly the saved length; without Content-Range the start
			// is 0, which matches only a fresh download, so a server that ignores Range forces a
			// restart.
			int start = checkRetran(connection, downloadTempFile);
			Log.d("YJP", "ApkUpdateDownload:downloadApp:start:"+start);
			if (start != file_length) {
				Log.d("YJP", "ApkUpdateDownload:downloadApp:start != file_length");
				downloadTempFile.delete();
				if (mRetryCount < 3) {
					mRetryCount++;
					downloadRetry();
				} else {
					updateNotificationOnEnd(true, null);
				}
				return;
			}

			is = connection.getInputStream();
			// recvData returns true only on a read, write or close error; a finished, stopped or
			// failed-rename download returns false and is not retried.
			if(recvData(connection, is, downloadTempFile))
			{
				if (mRetryCount < 3) {
					mRetryCount++;
					downloadRetry();
				} else {
					updateNotificationOnEnd(true, null);
				}
			}
		} catch (IOException e) {
			if (mRetryCount < 3) {
				mRetryCount++;
				downloadRetry();
			} else {
				updateNotificationOnEnd(true, null);
				e.printStackTrace();
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns null when the URL cannot be parsed or opening fails; the request goes out only when
	 * the caller first reads the length or headers.
	 */
	private HttpURLConnection getConnection(long file_length)
	{
		HttpURLConnection connection = null;
		try{
			URL url = new URL(mInfo.getUpdateUrl());
			// APN type 1 routes the request through the system's default HTTP proxy host and port.
			if(APNManager.checkApnType(ApplicationUtils.context) == 1)
			{
				@SuppressWarnings("deprecation")
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
				connection = (HttpURLConnection) url.openConnection(proxy);
			}else
				connection = (HttpURLConnection) url.openConnection();

			connection.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.66");
			connection.setRequestProperty("Accept-Encoding", "");
			// Range is sent only when resuming; "bytes=400-" asks for everything from offset 400
			// on.
			if (file_length > 0) {
				connection.addRequestProperty("Range", "bytes=" + file_length + "-");
			}
			// 30 seconds each for connecting and for a stalled read before an IOException, which
			// downloadApp turns into a retry.
			int timeoutConnection = 30000;
			connection.setConnectTimeout(timeoutConnection);
			int timeoutSocket = 30000;
			connection.setReadTimeout(timeoutSocket);
			
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * Phone storage is preferred; the SD card is tried only when the phone lacks room for
	 * allLength bytes, not when the phone has room but no folder. Type 0 marks the phone and 1 the
	 * SD card.
	 */
	private File getTempFileOflength(long allLength, boolean isExist) {
		Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:"+allLength+";"+isExist);
		File tempFile = null;
		if (SpaceCheck.hasEnoughSpaceOnPhone(allLength)) {
			Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:手机空间");
			tempFile = getPhoneTempFile();
			if(tempFile != null)
			{
				Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:tempFile != null");
				return getTempFile(tempFile, isExist, 0);
			}
		} else if (SpaceCheck.hasEnoughSpaceOnSDCard(allLength)) {
			Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:SDCard");
			tempFile = getSDCardTempFile();
			if(tempFile != null)
			{
				Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:tempFile != null");
				return getTempFile(tempFile, isExist, 1);
			}
		} else {
			Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:空间不足");
		}
		return null;
	}

	/**
	 * Prepares the temp file and records its folder, type and URL so run can find it later;
	 * returns null, after clearing those preferences and deleting the file, when a resumed partial
	 * could not be brought here.
	 */
	private File  getTempFile(File tempFile, boolean isExist, int type)
	{
		try {
			if (!isExist) {
				tempFile.delete();
			}
			// A fresh download recreates the file empty, and a resume keeps it. The old partial is
			// copied only when resuming and the storage type changed, because the same type means
			// the partial is already this file.
			if (!tempFile.exists()) {
				tempFile.createNewFile();
			}
			// The old partial is looked for where the preferences still say it is, before they
			// name the folder of this temp file.
			boolean bKeep = !isExist || (PreferencesManager.getApkDownloadPathType() == type) || copyTempFile(tempFile);
			PreferencesManager.setApkDownloadPath(tempFile.getParent());
			PreferencesManager.setApkDownloadPathType(type);
			PreferencesManager.setApkDownloadUrl(mInfo.getUpdateUrl());
			Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:getApkDownloadPathType:"+PreferencesManager.getApkDownloadPathType());
			if (bKeep) {
				return tempFile;
			}else
			{
				// Clearing the URL makes the next run start fresh instead of resuming from a
				// missing or half-copied partial.
				PreferencesManager.setApkDownloadPath("");
				PreferencesManager.setApkDownloadPathType(0);
				PreferencesManager.setApkDownloadUrl("");
				tempFile.delete();
				Log.d("YJP", "ApkUpdateDownload:getTempFileOflength:copyTempFile:fail");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Brings the partial from the previously stored folder into the new temp file; returns false
	 * when there is no old partial or the copy fails.
	 */
	private boolean copyTempFile(File tempFile) {
		Log.d("YJP", "ApkUpdateDownload:copyTempFile");
		boolean ret = false;
		String path = PreferencesManager.getApkDownloadPath() 
		 		+ File.separator + mInfo.getAppName() + mInfo.getAppVersion() + ".apk.dt";
		File from = new File(path);
		if(from.exists()) {
			ret = copyFile(from, tempFile);
		}
		return ret;
	}
	
	/**
	 * Overwrites the target rather than appending and returns true only after reading to end of
	 * file; streams closed on success are set to null so the finally block skips them.
	 */
	private boolean copyFile(File from, File to) {
		boolean ret = false;
		FileInputStream in = null;
		FileOutputStream out = null;
		int BUFFER_SIZE = 8 * 1024;

		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);

			byte[] buffer = new byte[BUFFER_SIZE];

			while (true) {
				int bytesRead = in.read(buffer);
				if (bytesRead == -1){
					ret = true;
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;
					break;
				}
				out.write(buffer, 0, bytesRead);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	/**
	 * 获取apk的手机临时文件名
	 */
	private File getPhoneTempFile() {
		// Returns the partial's path in the app's update folder, or null when that folder is
		// unavailable; the name matches the one run and downloadApp build from preferences.
		File downloadFolder = IOUtils.getPackageUpdateFolder();
		if (downloadFolder != null) {
			return new File(downloadFolder, mInfo.getAppName() + mInfo.getAppVersion() + ".apk.dt");
		}else {
			return null;
		}
	}

	/**
	 * 获取apk的临时文件名
	 */
	private File getSDCardTempFile() {
		// Same name as getPhoneTempFile, but in the external update folder.
		File downloadFolder = IOUtils.getExternalUpdateFolder();
		if (downloadFolder != null) {
			return new File(downloadFolder, mInfo.getAppName() + mInfo.getAppVersion() + ".apk.dt");
		} else {
			return null;
		}
	}

	/**
	 * 检查重传
	 */
	private int checkRetran(HttpURLConnection conn, File downloadTempFile) {
		conn.getHeaderField("Etag");
		conn.getHeaderField("Last-Modified");
		// Takes the first byte offset of Content-Range: for "bytes 400-999/1000" the dash is at
		// index 9 and the first digit at index 6, giving 400. A missing header yields 0.
		String range = conn.getHeaderField("Content-Range");
		if (range == null)
			range = "";
		int i = range.indexOf('-');
		int start = 0;
		if (i >= 0) {
			int k;
			for (k = 0; k < i; k++) {
				if (range.charAt(k) >= '0' && range.charAt(k) <= '9')
					break;
			}
			start = Integer.parseInt(range.substring(k, i));
		}
		return start;
	}

	/**
	 * Appends the body to the temp file, which already holds any resumed bytes; on success it
	 * renames the file, notifies and starts the install.
	 */
	private boolean recvData(URLConnection conn, InputStream is, File downloadTempFile)
	{
		BufferedInputStream bufferedInputStream = null;
		FileOutputStream outputStream = null;
		boolean bError = false;
		
		long timeStart =  0;
		long timeCur   =  0;
		
		Log.d("YJP", "ApkUpdateDownload:recvData");
		try {
			bufferedInputStream = new BufferedInputStream(is);
			outputStream = new FileOutputStream(downloadTempFile, true);

			byte[] buffer = new byte[4096];
			// Counting starts from the bytes already on disk, so the percentage covers the whole
			// file.
			long file_length = downloadTempFile.length();
			int read = 0;
			while ((read = bufferedInputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
				file_length += read;
				timeCur = (new Date()).getTime();
				// The notification is refreshed on the first chunk and then at most once a second;
				// 500 of 1000 bytes gives 50.
				if(timeStart == 0 || timeCur - timeStart > 1000){
					if(mTotalLength > 0)
						mProgress = (int) (file_length * 100 / mTotalLength);
					updateNotification();
					timeStart = timeCur;
				}
				if (mStop) {
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			bError = true;
		}
        
		try {
			bufferedInputStream.close();
			outputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			bError = true;
		}

		// download finished without error
		if(!bError)
		{
			String path = PreferencesManager.getApkDownloadPath() 
			+ File.separator + mInfo.getAppName() + mInfo.getAppVersion() + ".apk";
			
			File downloadFile = new File(path);
			// An older .apk at the same path is removed first so the rename can take its name.
			if(downloadFile.exists())
				downloadFile.delete();
			// download OK; a stop or a failed rename ends as a failure, with no install
			boolean bDone = !mStop && downloadTempFile.renameTo(downloadFile);
			if (bDone) {
				// Mode 644 lets processes other than this app read the file, as the installer
				// opened below must.
				String[] cmd = {"chmod", "644", downloadFile.getPath()};
		        try {
		            Runtime.getRuntime().exec(cmd);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }				
			}
			
			updateNotificationOnEnd(!bDone, downloadFile.getAbsolutePath());
			
			if (bDone)
				apkInstall(downloadFile.getAbsolutePath());			
		}
		return bError;
	}
	/**
	 * Waits five seconds, then restarts from scratch on the same thread; the nesting stays bounded
	 * because each caller increments mRetryCount before calling.
	 */
	private void downloadRetry()
	{
		try {
			Thread.sleep(5000);
			downloadApp(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建title上的提示
	 * 
	 */
	private void createNotification() {
		// 静默升级不显示消息
		if (ApkUpdateManager.getUpdateType() == ApkUpdateManager.CHECK_UPDATE_TYPE_MANUAL) {
			// Built once, lazily, by updateNotification, which overwrites this text with the
			// percentage right after; tapping it opens the app's launcher activity.
			mNotification = new Notification(R.drawable.download_anim, mContext.getString(R.string.DownloadNotification_DownloadStart), System.currentTimeMillis());
			Intent intent =  new Intent(Intent.ACTION_MAIN);
			intent.setPackage("com.mellario.webapp");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);							
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		
			mNotification.setLatestEventInfo(mContext, mInfo.getAppName(),
											 mContext.getString(R.string.DownloadNotification_DownloadInProgress),
											 pendingIntent);
		}
	}

	/**
	 * 更新mNotification
	 */
	private void updateNotification() {
		// Runs at the start of each attempt and from recvData's throttled loop, reusing
		// mNotification and its id so the percentage updates in place.
		Log.d("YJP", "ApkUpdateDownload:updateNotification:"+ApkUpdateManager.getUpdateType()+";"+mProgress);
		// 静默升级不显示消息
		if (ApkUpdateManager.getUpdateType() == ApkUpdateManager.CHECK_UPDATE_TYPE_MANUAL) {

			if (mNotification == null) {
				createNotification();
			}

			Intent intent =  new Intent(Intent.ACTION_MAIN);
			intent.setPackage("com.mellario.webapp");
			intent.addCategory(Intent.CATEGORY_LAUNCHER);							
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		
			mNotification.setLatestEventInfo(mContext, mInfo.getAppName(),
											 mContext.getString(R.string.DownloadNotification_DownloadInProgress)+" "+mProgress+"%",
											 pendingIntent);
			 
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(mNotificationId, mNotification);
		}
	}

	/**
	 * 下载结束时的提示
	 */
	private void updateNotificationOnEnd(boolean error, String filePath) {
		// A success is told by apkInstall, which follows it.
		if (error)
			mListener.onDownloadFinish(false);
		Log.d("YJP", "ApkUpdateDownload:updateNotificationOnEnd:"+error);
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// A stop cancels the notification and shows no end message, whatever the update type.
		if (mStop) {
			nm.cancel(mNotificationId);
			return;
		}
		// 静默升级不显示消息
		if (ApkUpdateManager.getUpdateType() == ApkUpdateManager.CHECK_UPDATE_TYPE_MANUAL) {

			String msg;
			Intent notificationIntent;
			// A failed download's notification opens the launcher; a finished one opens the
			// installer on the file, with the same view intent apkInstall sends.
			if (error) {
				msg = mContext.getString(R.string.DownloadNotification_DownloadFailed);
				notificationIntent = new Intent(Intent.ACTION_MAIN);
				notificationIntent.setPackage("com.mellario.webapp");
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			} else {
				msg = mContext.getString(R.string.DownloadNotification_DownloadComplete);
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d("YJP", "ApkUpdateDownload:updateNotificationOnEnd:filePath:"+filePath);
				notificationIntent.setDataAndType(
						Uri.parse("file://" + filePath),
						"application/vnd.android.package-archive");
			}
	
			Notification myNotification = new Notification(R.drawable.stat_sys_download, msg, System.currentTimeMillis());
			// FLAG_AUTO_CANCEL removes the end notification once it is tapped.
			myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
			myNotification.setLatestEventInfo(mContext, mInfo.getAppName(), msg, contentIntent);
			nm.notify(mNotificationId, myNotification);
			
		}
	}

	/**
	 * 安装apk
	 */
	private void apkInstall(String filePath) {
		// The listener hears of success before the installer opens; FLAG_ACTIVITY_NEW_TASK is
		// needed whenever mContext is not an activity.
		if(mListener != null)
			mListener.onDownloadFinish(true);
		Intent intent = new Intent(Intent.ACTION_VIEW);
			
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
