/*
 * Runs app, column and widget update requests on one background HandlerThread and relays their
 * results to Handlers supplied by callers. Each static entry point goes through the lazily created
 * singleton, which stores the caller's Handler, starts the thread if it is missing or dead, packs
 * the request fields into a WaJson and posts it as a TYPE_WEB_UPDATE message whose arg1 names the
 * request kind. The UpdateThreadHandler is given this manager as its finish listener. The
 * on*Finish callbacks save non-null results through DbDataManager before notifying, and every
 * callback answers with arg1 1 for stored data, 0 for nothing new and -1 for an error. Only the
 * latest Handler per kind is kept, and destroy() stops the thread and drops the singleton.
 */
package com.mellario.webapp.update.web;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.database.DbDataManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.utils.ApplicationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebUpdateManager implements WebUpdateFinishListener {

    private HandlerThread mThread = null;
    /**
     * Null until the first request. It is locked on itself, and its threadIsAlive flag decides
     * whether createUpdateThread has to start a new thread.
     */
    private UpdateThreadHandler mHandler = null;
    /**
     * Each result handler holds only the latest caller for its request kind; a new request
     * overwrites it, so replies to earlier requests of that kind go to the newest Handler.
     */
    private Handler mAPPResultHandler = null;
    private Handler mColumnResultHandler = null;
    private Handler mWidgetResultHandler = null;

    /**
     * Id of the most recently requested column; column replies for any other id are dropped. It
     * stays -1 until the first column request.
     */
    private int mCurrentUpdateColumnId = -1;

    private static WebUpdateManager mInstance = null;

    /**
     * Builds the singleton from ApplicationUtils.context, so that field must be set before the
     * first call.
     */
    public static WebUpdateManager getInstance() {

        if (mInstance == null) {
            mInstance = new WebUpdateManager(ApplicationUtils.context);
        }

        return mInstance;
    }

    /**
     * Stops the update thread and clears the singleton, so the next getInstance call builds a
     * fresh manager with no stored handlers.
     */
    public static void destroy() {

        if (mInstance != null) {
            mInstance.destroyLocal();
            mInstance = null;
        }
    }

    private void destroyLocal() {
        // 没有启动过更新线程时无需销毁
        if (mHandler == null) {
            return;
        }
        // 销毁线程前需要做连接和线程上的一些销毁
        synchronized (mHandler) {
            // The flag is cleared under the same lock that createUpdateThread reads it with.
            // Quitting the looper ends the HandlerThread, and messages still queued are discarded.
            if (mHandler.threadIsAlive) {
                mHandler.threadIsAlive = false;
                mHandler.getLooper().quit();
            }

            mHandler = null;
        }
    }

    public static void updateApp(Handler handler) {
        WebUpdateManager.getInstance().updateAppLocal(handler);
    }

    /**
     * columnType travels in the message's arg2, while version and from go into the request JSON.
     */
    public static void updateColumn(int columnId, long version, int from,
            Handler handler, int columnType) {
        WebUpdateManager.getInstance().updateColumnLocal(columnId, version,
                from, handler, columnType);
    }

    public static void updateWidget(int columnId, int widgetId, int page,
            int rows, long version, Handler handler) {
        WebUpdateManager.getInstance().updateWidgetLocal(columnId, widgetId,
                page, rows, version, handler);
    }

    private WebUpdateManager(Context context) {

    }

    /**
     * Synchronized on the manager, so the handler fields and the thread setup are changed by one
     * request at a time.
     */
    private synchronized void updateAppLocal(Handler handler) {

        mAPPResultHandler = handler;
        int appId = PreferencesManager.getAppId();
        // Sends one less than the stored app version: a stored 5 is sent as 4.
        long version = PreferencesManager.getAppVersion() - 1;
        // 初始化
        createUpdateThread();
        WaJson json = WaJson.newWaJson();
        json.put("appid", appId);
        json.put("version", version);
        Log.d("webappmm", "WebUpdateManager:updateAppLocal:"
                + appId + "," + version);
        // mHandler is non-null here because createUpdateThread ran just above. The lock is the
        // same monitor destroyLocal uses when it clears the handler.
        synchronized (mHandler) {
            Log.d("YJP", "updateAppLocal:setHandler");
            Message msg = mHandler
                    .obtainMessage(UpdateThreadHandler.TYPE_WEB_UPDATE);
            // arg1 tells the update thread which request kind the JSON in obj carries.
            msg.arg1 = UpdateThreadHandler.MESSAGE_UPDATE_APP;
            msg.obj = json;
            mHandler.sendMessage(msg);
        }
    }

    private synchronized void updateColumnLocal(int columnId, long version, int from,
            Handler handler, int columnType) {
        Log.d("YJP", "updateColumnLocal:columnId:" + columnId + ";version:"
                + version + ";from:" + from);
        mColumnResultHandler = handler;
        // Set before posting, so the reply for this column passes the id check in the callbacks. A
        // later column request makes replies for this one be ignored.
        mCurrentUpdateColumnId = columnId;
        int appId = PreferencesManager.getAppId();
        // 初始化
        createUpdateThread();

        WaJson json = WaJson.newWaJson();
        json.put("appid", appId);
        json.put("columnid", columnId);
        json.put("version", version);
        json.put("from", from);

        synchronized (mHandler) {
            Message msg = mHandler
                    .obtainMessage(UpdateThreadHandler.TYPE_WEB_UPDATE);
            msg.arg1 = UpdateThreadHandler.MESSAGE_UPDATE_COLUMN;
            // Only column requests use arg2, and it carries columnType.
            msg.arg2 = columnType;
            msg.obj = json;
            mHandler.sendMessage(msg);
        }
    }

    private synchronized void updateWidgetLocal(int columnId, int widgetId, int page,
            int rows, long version, Handler handler) {

        mWidgetResultHandler = handler;

        int appId = PreferencesManager.getAppId();
        // 初始化
        createUpdateThread();

        WaJson json = WaJson.newWaJson();
        json.put("appid", appId);
        json.put("columnid", columnId);
        json.put("widgetid", widgetId);
        json.put("version", version);
        json.put("page", page);
        json.put("rows", rows);

        synchronized (mHandler) {
            Message msg = mHandler
                    .obtainMessage(UpdateThreadHandler.TYPE_WEB_UPDATE);
            msg.arg1 = UpdateThreadHandler.MESSAGE_UPDATE_WIDGET;
            msg.obj = json;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Starts a HandlerThread named "web update" when there is no handler yet or the current one
     * reports its thread as dead; otherwise the existing thread is reused. getLooper blocks until
     * the new thread's looper exists, so the handler can be built right after start.
     */
    private void createUpdateThread() {

        if (mHandler != null) {
            // 判断线程是否还存在
            boolean needCreateThread = false;
            synchronized (mHandler) {
                if (!mHandler.threadIsAlive) {
                    needCreateThread = true;
                }
            }

            if (needCreateThread) {

                mThread = new HandlerThread("web update");
                mThread.start();
                mHandler = new UpdateThreadHandler(mThread.getLooper(), this);
            }
        } else {
            mThread = new HandlerThread("web update");
            mThread.start();
            mHandler = new UpdateThreadHandler(mThread.getLooper(), this);
        }

    }

    @Override
    public void onAppUpdateFinish(String result) {
        Log.d("webappmm", "WebUpdateManager:onAppUpdateFinish" + result);
        // A null result means there was nothing to replace: the database is untouched and the
        // caller gets arg1 0.
        if (result == null) {
            if (mAPPResultHandler != null) {
                Message msg = mAPPResultHandler
                        .obtainMessage(4117);
                msg.arg1 = 0;
                mAPPResultHandler.sendMessage(msg);
            }
        } else {
            // 需要处理数据
            DbDataManager.setAppData(result);

            // The data is stored before the notice is sent, so the receiver already reads the new
            // app data.
            if (mAPPResultHandler != null) {
                Message msg = mAPPResultHandler
                        .obtainMessage(4117);
                msg.arg1 = 1;
                mAPPResultHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onColumnUpdateFinish(int columnId, String result) {

        // status comes from the reply's "status" field. It stays 1 when result is null or has no
        // readable status: "{\"status\":3}" gives 3, and null gives 1.
        int status = getStatus(result);

        if (result == null) {
            if (mColumnResultHandler != null
                    && mCurrentUpdateColumnId == columnId) {
                // The status is handed over as a BinderData in the message obj, with the column id
                // in arg2.
                WaBinder.BinderData data = new WaBinder.BinderData()
                        .setInt(status);
                Message msg = mColumnResultHandler.obtainMessage(
                        4123, data);
                msg.arg1 = 0;
                msg.arg2 = mCurrentUpdateColumnId;
                mColumnResultHandler.sendMessage(msg);
            }
        } else {

            // The data is saved even when this column is no longer the current one; only the
            // notice is skipped.
            DbDataManager.setColumnData(columnId, result);

            if (mColumnResultHandler != null
                    && mCurrentUpdateColumnId == columnId) {
                WaBinder.BinderData data = new WaBinder.BinderData()
                        .setInt(status);
                Message msg = mColumnResultHandler.obtainMessage(
                        4123, data);
                msg.arg1 = 1;
                msg.arg2 = mCurrentUpdateColumnId;
                mColumnResultHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onWidgetUpdateFinish(int columnId, int widgetId, int page,
            String result) {

        // The last argument is always 1 here and in onWidgetUpdateError; arg1 carries the outcome
        // instead.
        UpdateFinishEventData eventData = new UpdateFinishEventData(columnId,
                widgetId, page, 1);

        if (result == null) {
            if (mWidgetResultHandler != null) {
                Message msg = mWidgetResultHandler
                        .obtainMessage(4121);
                msg.arg1 = 0;
                msg.obj = eventData;
                mWidgetResultHandler.sendMessage(msg);
            }
        } else {

            // Stored per column, widget and page before the receiver is told.
            DbDataManager.setWidgetData(columnId, widgetId, page, result);
            if (mWidgetResultHandler != null) {
                Message msg = mWidgetResultHandler
                        .obtainMessage(4121);
                msg.arg1 = 1;
                msg.obj = eventData;
                mWidgetResultHandler.sendMessage(msg);
            }

        }
    }

    @Override
    public void onAppUpdateError() {

        // Error notices carry arg1 -1 and no payload.
        if (mAPPResultHandler != null) {
            Message msg = mAPPResultHandler
                    .obtainMessage(4117);
            msg.arg1 = -1;
            mAPPResultHandler.sendMessage(msg);
        }

    }

    @Override
    public void onColumnUpdateError(int columnId) {

        // Uses the same column filter as the finish path, but the message carries no status obj.
        if (mColumnResultHandler != null
                && mCurrentUpdateColumnId == columnId) {
            Message msg = mColumnResultHandler
                    .obtainMessage(4123);
            msg.arg1 = -1;
            msg.arg2 = mCurrentUpdateColumnId;
            mColumnResultHandler.sendMessage(msg);
        }

    }

    @Override
    public void onWidgetUpdateError(int columnId, int widgetId, int page) {

        if (mWidgetResultHandler != null) {

            UpdateFinishEventData eventData = new UpdateFinishEventData(
                    columnId, widgetId, page, 1);

            Message msg = mWidgetResultHandler
                    .obtainMessage(4121);
            msg.arg1 = -1;
            msg.obj = eventData;
            mWidgetResultHandler.sendMessage(msg);
        }

    }

    private static int getStatus(String strData) {
        int status = 1;

        try {
            if (strData != null) {
                JSONObject data = new JSONObject(strData);
                status = data.getInt("status");
            }
        } catch (JSONException e) {
            // 暂时不处理
        }

        return status;
    }

    /**
     * Pairs a message code with widget event data, defaulting to -1 and null.
     */
    private class UpdateFinishMsgData {
        private int mMsg = -1;
        private UpdateFinishEventData mData = null;

        public UpdateFinishMsgData(int msg, UpdateFinishEventData data) {
            mMsg = msg;
            mData = data;
        }

        public int getMsg() {
            return mMsg;
        }

        public UpdateFinishEventData getData() {
            return mData;
        }
    }
}
