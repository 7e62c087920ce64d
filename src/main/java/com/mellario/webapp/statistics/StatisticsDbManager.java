/*
 * Runs statistics database work on a background HandlerThread that exists only while it has queued
 * messages. addRecordToDatabase and sendAllStatistics post messages to this worker and start a
 * fresh thread when the previous one has quit. The worker inserts records or asks the network
 * manager to send everything, then quits its looper once neither message type is waiting.
 * getAllEventRecord and deleteEventRecord skip the worker and call the database on the caller's
 * thread, so they rely on StatisticsDatabase's own synchronization.
 */
package com.mellario.webapp.statistics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mellario.webapp.utils.ApplicationUtils;

import java.util.List;

/**
 * 统计数据库的管理类，对数据进行处理
 * 
 **/
public class StatisticsDbManager {
    private Context mContext = null; // 上下文对象

    private StatisticsDatabase mDatabase = null; // 数据库操作对象

    private HandlerThread mDatabaseThread = null; // 数据库操作的线程

    private StatisticsDbThreadHandler mDatabaseHandler = null; // 数据库操作的工作类

    /**
     * Set by each sendAllStatistics call and read later on the worker thread, when the send
     * message is handled.
     */
    private StatisticsNetworkManager mNetworkManager = null; // 网络操作对象

    /**
     * 构造函数。
     * 
     */
    StatisticsDbManager() {
        mContext = ApplicationUtils.context;
        mDatabase = new StatisticsDatabase(mContext);
    }

    /**
     * 构造函数
     * 
     * @param context
     *            上下文对象
     */
    StatisticsDbManager(Context context) {
        mContext = context;
        mDatabase = new StatisticsDatabase(mContext);
    }

    /**
     * 对象销毁前的处理
     */
    public void destroy() {
        if (mDatabaseHandler != null) {
            // Only pending add messages are removed, so records queued but not yet inserted are
            // dropped before the database closes.
            mDatabaseHandler.removeMessages(StatisticsDbThreadHandler.STATISTICS_ADD_RECORD_TO_DATABASE_MSG);
        }
        mDatabase.destroy();
    }

    /**
     * 查看数据库线程是否存在，不存在则创建
     */
    private void createDatabaseThread() {
        boolean isNewThread = false;
        // threadIsAlive turns false once checkQuit has quit the worker's looper; that handler can
        // no longer deliver messages, so a new thread and handler replace it.
        if (mDatabaseHandler != null) {
            synchronized (mDatabaseHandler) {
                if (!mDatabaseHandler.threadIsAlive) {
                    isNewThread = true;
                }
            }
        }

        if (mDatabaseHandler == null || isNewThread) {
            mDatabaseThread = new HandlerThread("Statistics Database Thread");
            mDatabaseThread.start();
            // getLooper waits until the new thread has prepared its looper, so the handler is
            // always bound to a live loop.
            mDatabaseHandler = new StatisticsDbThreadHandler(mDatabaseThread.getLooper());
        }
    }

    /**
     * 添加一条记录信息。
     * 
     * @param record
     *            记录信息。
     */
    public synchronized void addRecordToDatabase(StatisticsRecord record) {
        // Holds the lock that checkQuit uses from the alive check to the post, so the worker
        // cannot quit in between.
        createDatabaseThread();
        synchronized (mDatabaseHandler) {
            Message message = mDatabaseHandler
                    .obtainMessage(StatisticsDbThreadHandler.STATISTICS_ADD_RECORD_TO_DATABASE_MSG);
            message.obj = record;
            mDatabaseHandler.sendMessage(message);
        }
    }

    /**
     * 发送所有的统计信息
     * 
     * @param netManage
     *            网络发送对象
     */
    public synchronized void sendAllStatistics(StatisticsNetworkManager netManage) {
        mNetworkManager = netManage;
        createDatabaseThread();
        synchronized (mDatabaseHandler) {
            Log.d("YJP", "StatisticsDbManager:sendAllStatistics:");
            Message message = mDatabaseHandler
                    .obtainMessage(StatisticsDbThreadHandler.STATISTICS_SEND_ALL_STATISTICS);
            mDatabaseHandler.sendMessage(message);
        }
    }

    /**
     * 获取指定发送时间段的所有记录
     * 
     * @param uploadTime
     * @param type
     * 
     * @return 所有的统计数据
     */
    public List<StatisticsRecord> getAllEventRecord(long uploadTime, int type) {
        // Runs on the caller's thread, not on the worker.
        return mDatabase.getAllEventRecords(uploadTime, type);
    }

    /**
     * 删除指定发送时间内的数据
     * 
     * @param uploadTime
     * @param type
     */
    public void deleteEventRecord(long uploadTime, int type) {
        mDatabase.deleteEventRecords(uploadTime, type);
    }
    /**
     * 数据库操作处理类
     * 
     **/
    private class StatisticsDbThreadHandler extends Handler {
        // 向Handler发送一个添加记录的消息
        public static final int STATISTICS_ADD_RECORD_TO_DATABASE_MSG = 0;

        // 向Handler发送一个发送所有统计数据命令
        public static final int STATISTICS_SEND_ALL_STATISTICS = 1;

        // 线程是否还处于可用使用状态
        public boolean threadIsAlive = false;

        public StatisticsDbThreadHandler(Looper looper) {
            super(looper);
            threadIsAlive = true;
        }

        /**
         * 检查线程是否可以退出了
         */
        private void checkQuit() {
            synchronized (StatisticsDbManager.this) {
                // The thread quits only when no message of either type is queued, so one thread
                // handles a burst of posts before it ends.
                if (!hasMessages(STATISTICS_ADD_RECORD_TO_DATABASE_MSG)
                        && !hasMessages(STATISTICS_SEND_ALL_STATISTICS)) {
                    threadIsAlive = false;
                    getLooper().quit();
                }
            }
        }

        /**
         * 消息的接收处理对象
         * 
         * @param msg
         *            消息
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d("YJP", "StatisticsDbThreadHandler:handleMessage:"+msg.what);
            switch (msg.what) {
            case STATISTICS_ADD_RECORD_TO_DATABASE_MSG:
                StatisticsRecord record = (StatisticsRecord) msg.obj;
                mDatabase.insertRecord(record);
                checkQuit();
                break;

            case STATISTICS_SEND_ALL_STATISTICS:
                if (mNetworkManager != null) {
                    // Sending runs on this worker thread with the manager from the latest
                    // sendAllStatistics call; if none has been set, only the quit check runs.
                    mNetworkManager.sendStatisticsToServer(StatisticsNetworkManager.SEND_RECORDS_TYPE_ALL);
                }
                checkQuit();
                break;

            default:
                break;
            }
        }
    }
}
