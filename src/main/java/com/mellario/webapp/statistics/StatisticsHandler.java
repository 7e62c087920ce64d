/*
 * Entry point for statistics: a lazily built singleton that owns one StatisticsDbManager and one
 * StatisticsNetworkManager built around it. addStatistic stores an event through the database
 * manager's worker and then calls startTimer on the network manager. sendAllStatistics clears the
 * network manager's messages and queues a full send. getStatisticInfo builds a request parameter
 * string, using the session id when there is one and otherwise a cached, encoded JSON of app id
 * and MAC address.
 */
package com.mellario.webapp.statistics;

import android.content.Context;

import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.sessionid.SessionIdManager;
import com.mellario.webapp.utils.ApplicationUtils;
import com.mellario.webapp.utils.WaTerminalInfo;
import com.syravia.codec.EncoderException;
import com.syravia.codec.binary.Base64Codec;
import com.syravia.codec.binary.Base64Dic;

/**
 * 统计功能的入口
 * 
 * 
 **/
public class StatisticsHandler {
    private static StatisticsHandler mInstance = null;

    private Context mContext = null; // 上下文对象

    private StatisticsDbManager mDbManager = null; // 数据库操作对象

    private StatisticsNetworkManager mNetworkManager = null; // 网络操作对象

    private String mInfo = null; // 用户统计信息

    /**
     * 构造函数
     * 
     * @param context
     *            上下文对象
     */
    private StatisticsHandler(Context context) {
        mContext = context;
        mDbManager = new StatisticsDbManager(mContext);
        mNetworkManager = new StatisticsNetworkManager(mDbManager);
    }

    /**
     * 获取一个唯一的实例对象
     * 
     */
    public static StatisticsHandler getInstance() {
        if (mInstance == null) {
            mInstance = new StatisticsHandler(ApplicationUtils.context);
        }
        return mInstance;
    }

    /**
     * 销毁对象
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.destroyLocal();
            // Cleared so that a later getInstance builds new managers, which opens the database
            // again.
            mInstance = null;
        }
    }

    /**
     * 本地化对象销毁
     */
    private void destroyLocal() {
        mDbManager.destroy();
        mNetworkManager.destroy();
    }
    
    /**
     * 添加一条统计记录
     * @param eventType
     * @param sourceType
     * @param sourceData
     * @param count
     * @param type
     */
    public void addStatistic(int eventType ,int sourceType ,String sourceData ,int count ,int type){
        StatisticsRecord record = new StatisticsRecord(eventType, sourceType, sourceData, count ,type);
        try {
            // Errors from queuing the record or starting the timer are printed and swallowed, so
            // callers never see a failure.
            mDbManager.addRecordToDatabase(record);
            mNetworkManager.startTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取统计所需要的信息
     * 
     * @return 统计信息
     */
    public String getStatisticInfo(int type) {
        StringBuilder info = new StringBuilder();
        // For example, type 2 with session id abc gives from=2&sid=abc&random= followed by the
        // current time in milliseconds.
        info.append("from=").append(type);
        String sid = null;
        try {
            sid = SessionIdManager.getSessionId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sid != null) {
            info.append("&sid=").append(sid);
        } else {
            // Computed at most once after a success; a failed attempt leaves mInfo null, so the
            // next call tries again.
            if (mInfo == null) { // 如果没有计算过，重新去计算
                try {
                    getInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mInfo == null) { // 如果计算出错，那么就添加一个空的信息
                info.append("&info=");
            } else {
                info.append("&info=").append(mInfo);
            }
        }
        info.append("&random=").append(System.currentTimeMillis());
        return info.toString();
    }

    /**
     * 获取用户信息。
     */
    private void getInfo() {
        int appid = PreferencesManager.getAppId();
        String mac = WaTerminalInfo.getMac();
        WaJson json = WaJson.newWaJson();
        json.put("ai", appid);
        json.put("ma", mac);
        String tmpStr = json.toJson();
        Base64Codec codec = new Base64Codec(new Base64Dic(""));
        try {
            tmpStr = codec.encode(tmpStr);
        } catch (EncoderException e) {
            e.printStackTrace();
        }
        // When encoding throws, the plain JSON text is stored instead and is reused from then on.
        mInfo = tmpStr;
    }

    /**
     * 发送所有的统计信息
     */
    public void sendAllStatistics() {
        try {
            // Messages already pending in the network manager are removed before the full send is
            // queued on the database worker.
            mNetworkManager.removeAllMsg();
            mDbManager.sendAllStatistics(mNetworkManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
