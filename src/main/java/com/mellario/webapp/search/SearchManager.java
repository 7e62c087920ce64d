/*
 * Runs searches on a background HandlerThread and gives access to the search history store, behind
 * a lazily created process-wide instance. search posts a SearchResultData message to the worker
 * thread, which runs SearchRequestData synchronously; results go to whichever result handler the
 * latest search call supplied. When no search message is left queued, the worker quits its looper,
 * and the next search starts a new thread and handler. The constructor opens the history database;
 * destroy closes it and stops any live worker.
 */
package com.mellario.webapp.search;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.webapp.utils.ApplicationUtils;

public class SearchManager {
	private static SearchManager mInstance = null;

	private HandlerThread mThread = null;
	private SearchThreadHandler mHandler = null;
	private Handler mResultHandler = null;
	private SearchHistoryDB mHistoryDB = null;

	private SearchManager() {
		mHistoryDB = new SearchHistoryDB(ApplicationUtils.context);
		mHistoryDB.open();
	}

	/**
	 * Any static entry point creates the instance on first use, which also opens the database.
	 */
	private static SearchManager getInstance() {
		if (null == mInstance) {
			mInstance = new SearchManager();
		}
		return mInstance;
	}

	public static void destroy() {
		if (null != mInstance) {
			mInstance.destroyLocal();
			mInstance = null;
		}
	}

	/**
	 * The database is closed first; the looper is quit under the handler's lock only if the worker
	 * has not already quit itself.
	 */
	private void destroyLocal() {
		mHistoryDB.close();
		if (null == mHandler) {
			return;
		}
		synchronized (mHandler) {
			if (mHandler.threadIsAlive == true) {
				mHandler.threadIsAlive = false;
				mHandler.getLooper().quit();
			}
			mHandler = null;
		}
	}

	/**
	 * Starts a new HandlerThread when there is none or the last one has quit. searchLocal holds
	 * this manager's lock from here to the post, the lock handleMessage holds when it decides to
	 * quit.
	 */
	private void createSearchThread() {
		boolean bNeedCreate = false;
		if (null != mHandler) {
			synchronized (mHandler) {
				if (mHandler.threadIsAlive == false) {
					bNeedCreate = true;
				}
			}
		}
		// A handler whose looper has quit can no longer run messages, so a new thread and handler
		// replace it.
		if (null == mHandler || bNeedCreate == true) {
			mThread = new HandlerThread("search");
			mThread.start();
			mHandler = new SearchThreadHandler(mThread.getLooper());
		}
	}
	
	public static void search(String word, int page, Handler resultHandler) {
		getInstance().searchLocal(word, page, resultHandler);
	}
	
	public static String[] getAllSearchHistory() {
		return getInstance().getAllSearchHistoryLocal();	
	}
	
	public static void cleanAllSearchHistory() {
		getInstance().cleanAllSearchHistoryLocal();
	}

	private synchronized void searchLocal(String word, int page, Handler resultHandler) {
		createSearchThread();
		// Stored in a shared field that the worker reads when it sends each request, so searches
		// still queued report to the newest result handler.
		mResultHandler = resultHandler;
		SearchResultData data = new SearchResultData(word, page, null);
		Message msg = mHandler.obtainMessage(SearchThreadHandler.SEARCH_MSG);
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Returns null when the cursor is empty or reading fails; otherwise the words newest first, at
	 * most MAX_HISTORY of them. The cursor is closed in every case.
	 */
	private String[] getAllSearchHistoryLocal() {
		String ret[] = null;
		Cursor cursor = mHistoryDB.getAllHistroy();
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int len = cursor.getCount();
					if (len <= 0) {
						return null;
					} else {
						ret = new String[len];
					}
					int index = 0;
					int wordIndex = cursor
							.getColumnIndex(SearchHistoryDB.SEARCH_WORD);
					while (!cursor.isAfterLast()) {
						String word = cursor.getString(wordIndex);
						ret[index] = word;
						++index;
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}
	
	private void cleanAllSearchHistoryLocal() {
		mHistoryDB.cleanAllHistory();
	}

	/**
	 * Runs on the worker thread and blocks it until the HTTP call and response handling finish.
	 */
	private void sendRequest(SearchResultData data) {
		SearchRequestData request = new SearchRequestData(data, mResultHandler, mHistoryDB);
		request.sendRequest();
	}

	private class SearchThreadHandler extends Handler {
		public static final int SEARCH_MSG = 0x00;
		/**
		 * Set true when the handler is built and false just before its looper quits; both sides
		 * touch it under a lock.
		 */
		public boolean threadIsAlive = false;

		public SearchThreadHandler(Looper looper) {
			super(looper);
			threadIsAlive = true;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_MSG:
				sendRequest((SearchResultData) msg.obj);
				// Stop the worker thread once no further searches are queued
				synchronized (SearchManager.this) {
					if (this.hasMessages(SearchThreadHandler.SEARCH_MSG) == false) {
						threadIsAlive = false;
						this.getLooper().quit();
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
