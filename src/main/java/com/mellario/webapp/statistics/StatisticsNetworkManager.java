/*
 * Uploads stored statistics records to a server on a background HandlerThread, using the database
 * manager passed in for reads and deletes. startTimer schedules one delayed send of interval-type
 * records, and sendAllStatistics cancels any pending send and queues an immediate send of all-type
 * records. The handler runs sendStatisticsToServer, then quits its looper once no send message is
 * pending and clears isTimerStart, so the next scheduled send builds a fresh thread through
 * createNetworkThread. The manager's monitor serializes scheduling against that end-of-thread
 * check.
 */
package com.mellario.webapp.statistics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.webapp.base.WaHttpPost;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.sessionid.SessionIdManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsNetworkManager {
	/** 发送记录到服务器的时间间隔(单位是毫秒，默认为5分钟) */
	private final long SEND_RECORDS_TO_SERVER_INTERVAL = 1 * 5 * 60 * 1000;
	
	/** 间隔发送数据类型 */
	public static final int SEND_RECORDS_TYPE_INTERVAL = 1;
	
	/** 所有数据发送类型 */
	public static final int SEND_RECORDS_TYPE_ALL		= 2;
	
	/** 统计数据库管理 */
	private StatisticsDbManager mDbManager = null;
	
	/** 处理网络发送的线程 */
	private HandlerThread mNetworkThread = null;
	
	/** 网络事件处理 */
	private StatisticsNetworkThreadHandler mNetworkHandler = null;
	
	/**
	 * True from setSendHandler until the handler thread quits after its last pending send;
	 * startTimer reads it so a running timer is not scheduled again.
	 */
	private boolean isTimerStart = false;
	
	/**
	 * Only stores the database manager; no thread exists until the first send is scheduled.
	 */
	StatisticsNetworkManager(StatisticsDbManager dbManager) {
		super();
		
		mDbManager = dbManager;
	}
	
	/**
	 * 销毁该类。
	 */
	public synchronized void destroy() {
		// Null until a send has been scheduled, so there is nothing to stop before then.
		if(mNetworkHandler != null) {
			mNetworkHandler.removeMessages(StatisticsNetworkThreadHandler.STATISTICS_SEND_RECORDS_TO_SERVER_MSG);
			// Marking the thread dead makes the next createNetworkThread build a new thread
			// instead of posting to a quit looper.
			mNetworkHandler.threadIsAlive = false;
			mNetworkHandler.getLooper().quit();
		}
	}
	
	/**
	 * 网络发送线程处理类
	 */
	private class StatisticsNetworkThreadHandler extends Handler {
		/** 发送数据到服务器消息 */
		public static final int STATISTICS_SEND_RECORDS_TO_SERVER_MSG = 0;
		/** 线程存活标记 */
		public boolean threadIsAlive = false;
		
		public StatisticsNetworkThreadHandler(Looper looper) {
			super(looper);
			// Stays true until the looper is quit, here or in destroy.
			threadIsAlive  = true;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case STATISTICS_SEND_RECORDS_TO_SERVER_MSG:
					// arg1 carries the send type that setSendHandler stored, interval or all.
					sendStatisticsToServer(msg.arg1);
					
					/** 发送完统计数据后，若没有待发送的消息则结束线程 */
					synchronized(StatisticsNetworkManager.this) {
						// setSendHandler holds this same lock, so a send queued concurrently
						// either lands before this check and keeps the thread alive, or runs after
						// it and sees threadIsAlive false and starts a new thread.
						if(!hasMessages(STATISTICS_SEND_RECORDS_TO_SERVER_MSG)) {
							threadIsAlive = false;
							isTimerStart = false;
							getLooper().quit();
						}
					}
				break;
			}
		}
		
	}
	
	/**
	 * 创建网络发送数据的线程
	 */
	private void createNetworkThread() {
		// Set only when a handler exists but its thread has already ended.
		boolean needCreateThread = false;
		/** 线程已经结束 */
		if(mNetworkHandler != null) {
			synchronized (mNetworkHandler) {
				if(mNetworkHandler.threadIsAlive == false) {
					needCreateThread = true;
				}
			}
		}
		
		if(mNetworkHandler == null || needCreateThread) {
			mNetworkThread = new HandlerThread("Statistics Network Thread");
			mNetworkThread.start();
			
			// HandlerThread.getLooper waits until the started thread has prepared its looper, so
			// the handler binds to a live queue.
			mNetworkHandler = new StatisticsNetworkThreadHandler(mNetworkThread.getLooper());
		}
	}
	
	/**
	 * 设置发送统计计息的时间
	 * 
	 * @param delayed
	 */
	private synchronized void setSendHandler(long delayed, int type) {
		isTimerStart = true;
		
		createNetworkThread();
		
		synchronized(mNetworkHandler) {
			// At most one send message is queued; if one is already pending, this call's delay and
			// type are dropped. For example, a second startTimer while a 5-minute send is queued
			// keeps the first one.
			if(!mNetworkHandler.hasMessages(StatisticsNetworkThreadHandler.STATISTICS_SEND_RECORDS_TO_SERVER_MSG)) {
				Message msg = mNetworkHandler.obtainMessage(StatisticsNetworkThreadHandler.STATISTICS_SEND_RECORDS_TO_SERVER_MSG);
				msg.arg1 = type;
				mNetworkHandler.sendMessageDelayed(msg, delayed);
			}
		}
	}
	
	/**
	 * 开启定时发送计息定时器
	 */
	public void startTimer() {
		if(!isTimerStart) {
			// The interval is 1 * 5 * 60 * 1000 = 300000 ms.
			setSendHandler(SEND_RECORDS_TO_SERVER_INTERVAL, SEND_RECORDS_TYPE_INTERVAL);
		}
	}
	
	/**
	 * 立即发送所有的统计数据
	 */
	public void sendAllStatistics() {
		// Clearing the pending send first makes hasMessages false in setSendHandler, so the
		// zero-delay all-type message takes the single slot.
		if(mNetworkHandler != null)
			mNetworkHandler.removeMessages(StatisticsNetworkThreadHandler.STATISTICS_SEND_RECORDS_TO_SERVER_MSG);
		setSendHandler(0, SEND_RECORDS_TYPE_ALL);
	}
	
	public void removeAllMsg() {
		// No handler yet when nothing was added in this process.
		if(mNetworkHandler != null)
			mNetworkHandler.removeMessages(StatisticsNetworkThreadHandler.STATISTICS_SEND_RECORDS_TO_SERVER_MSG);
	}
	
	/**
	 * 开始发送数据到服务器
	 * 发送数据后，要删除本地已经上传的记录
	 */
	public void sendStatisticsToServer(int type) {
		// Taken once and passed, with type, to both getAllEventRecord and deleteEventRecord, so
		// the read and the delete use the same cutoff.
		long uploadTime = System.currentTimeMillis();
		List<StatisticsRecord> recordList = mDbManager.getAllEventRecord(uploadTime, type);
		// With no records or no session id it returns before any network call, and the records
		// stay stored for a later send.
		if (recordList == null || recordList.size() == 0) return;

		String sessionid = SessionIdManager.getSessionId();
		if (sessionid == null) return;

		WaJson json = WaJson.newWaJson();
		json.put("tag", "SDFQ34R");
		json.put("optype", "satistics");
		//获取APPID
		json.put("appid", PreferencesManager.getAppId());
		json.put("sessionid", sessionid);
		json.put("reccount", recordList.size());
		json.put("records", recordList);

		WaHttpPost post = WaHttpPost.newWaHttpPost("https://stats.example/statistics", json);
		String result;
		try {
			// Any exception from the post returns early, so nothing is deleted and the records are
			// retried on the next send.
			WaHttpResult httpResult = post.invoke();
			result = httpResult.getContent();

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Records are deleted only when the reply parses, echoes the request tag and has code 200.
		// A false sessionidOk resets the session id whatever the code is. A JSONException, for
		// example from a missing key, skips the rest and keeps the records.
		if (result != null && !result.equals("")) {
			try {
				JSONObject obj = new JSONObject(result);
				if ("SDFQ34R".equals(obj.get("tag"))) {
					boolean sessionidOk = obj.getBoolean("sessionidOk");
					if(sessionidOk == false) {
						SessionIdManager.resetSessionId();
					}
					//success
					if (200 == obj.getInt("code")) {
						//Delete all record in db "< uploadTime" 
						mDbManager.deleteEventRecord(uploadTime, type);
					}
				}
			} catch (JSONException e) {
			}
		}

	}
}
