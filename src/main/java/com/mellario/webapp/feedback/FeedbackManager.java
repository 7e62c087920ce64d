/*
 * Submits user feedback on a background looper thread and reports the result to a caller's
 * handler. sendSuggestion goes through a lazily made singleton that starts a new "feedback"
 * HandlerThread when none is alive, stores the result handler, and posts the suggestion and
 * contact as a JSON message. The worker builds and sends a FeedbackRequestData for each message,
 * then quits its looper once nothing else is queued. destroy quits the worker and drops the
 * singleton.
 */
package com.mellario.webapp.feedback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.webapp.base.WaJson;

public class FeedbackManager {
	private HandlerThread mThread = null;
	private FeedbackThreadHandler mHandler = null;
	/**
	 * Written on each send and read later on the worker thread, so a message still queued reports
	 * to the handler from the most recent sendSuggestion.
	 */
	private Handler mResultHandler = null;
	
	private static FeedbackManager mInstance = null;
	
	private FeedbackManager() {
	}
	
	private static FeedbackManager getInstance() {
		if (mInstance == null) {
			mInstance = new FeedbackManager();
		}
		
		return mInstance;
	}
	
	public static void destroy() {
		if (mInstance != null) {
			mInstance.destroyLocal();
			mInstance = null;
		}
	}
	
	private void destroyLocal() {
		// No worker thread was started yet.
		if (mHandler == null) {
			return;
		}
		synchronized (mHandler) {
			// Only a looper still marked alive is quit, since the worker clears the flag itself
			// when it quits after its last message.
			if (mHandler.threadIsAlive) {
				mHandler.threadIsAlive = false;
				
				mHandler.getLooper().quit();
			}
			mHandler = null;
		}
	}
	
	// 建立意见反馈线程
	private void createFeedbackThread() {
		// 判断现线程是否还存活
		boolean needCreateThread = false;
		if (mHandler != null) {
			synchronized (mHandler) {
				// A worker that quit after draining its queue leaves this handler behind, and
				// messages posted to its dead looper would never run.
				if (!mHandler.threadIsAlive) {
					needCreateThread = true;
				}
			}
		}
		
		// 是否需要新建线程
		if (mHandler == null || needCreateThread) {
			mThread = new HandlerThread("feedback");
            mThread.start();

            // HandlerThread.getLooper waits for the started thread to prepare its looper, so start
            // must come first.
            mHandler = new FeedbackThreadHandler(mThread.getLooper());
		}
	}
	
	public static void sendSuggestion(String suggestion, String contact, Handler handler) {
		getInstance().onSendLocal(suggestion, contact, handler);
	}
	
	// 发送意见反馈
	private synchronized void onSendLocal(String suggestion, String contact, Handler handler) {
		// 建立意见反馈线程
		createFeedbackThread();
		
		// 设置反馈结果Handler
		mResultHandler = handler;
		
		// 建立并发送消息
		WaJson json = WaJson.newWaJson();
		json.put("suggestion", suggestion);
		json.put("contact", contact);
		Message msg = mHandler.obtainMessage(FeedbackThreadHandler.FEEDBACK_MSG);
		msg.obj = json;
		mHandler.sendMessage(msg);
	}
	
	// 发送反馈请求
	private void sendFeedback(WaJson json) {
		FeedbackRequestData request = new FeedbackRequestData(json, mResultHandler);
		request.sendRequest();
	}

	// 意见反馈线程Handler
	private class FeedbackThreadHandler extends Handler {
		public static final int FEEDBACK_MSG = 0;
		public boolean threadIsAlive = false;

		public FeedbackThreadHandler(Looper looper) {
			super(looper);
			
			threadIsAlive = true;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case FEEDBACK_MSG:
				sendFeedback((WaJson)msg.obj);
				
				// The looper quits only when no other feedback message is pending. The flag is
				// cleared first so the next send builds a new thread. onSendLocal holds this lock
				// from its alive check to its post.
				synchronized (FeedbackManager.this) {
					if (!hasMessages(FEEDBACK_MSG)) {
						threadIsAlive = false;
						getLooper().quit();
					}
				}
				break;
			}
		}
	}
}
