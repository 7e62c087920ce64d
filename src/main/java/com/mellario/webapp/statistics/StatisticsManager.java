package com.mellario.webapp.statistics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * <p>
 * 统计服务类
 * </p>
 */
public class StatisticsManager {
	
	/** 统计功能的Service */
	protected static StatisticsService mService;
	
	/** 链接Service的类 */
	protected static ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to StatisticsService, cast the IBinder and get the StatisticsService instance
			StatisticsService.StatisticsBinder binder = (StatisticsService.StatisticsBinder) service;
			// mService stays null until this callback arrives, and binding completes
			// asynchronously after initStatisticsService returns.
			mService = binder.getService();
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	/**
	 * 初始化统计服务
	 * 
	 * @param context
	 */
	public static void initStatisticsService(Context context) {
		Intent intent = new Intent(context, StatisticsService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, so callers need no separate
		// startService.
		context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 添加一个事件记录
	 * 
	 * @param eventType 事件类型
	 * @param sourceType 事件来源
	 * @param sourceData 事件来源相关的详细数据
	 * @param sourceCount 事件发生的次数
	 * @param type 操作记录的类型
	 */
	public static void addStatistic(int eventType, int sourceType, String sourceData, int sourceCount, int type) {
		// Records added before the service is bound are dropped, not queued.
		if (mService != null) {
			mService.addStatistic(eventType, sourceType, sourceData, sourceCount, type); 
		}
	}
	
	/**
	 * 从数据用中取所有要上传的记录，格式为JSON String，格式如下：
	 * {
	 * 	"optype":"statistics",
	 * 	"appid":"xxxxxxxx",
	 * 	"sessionid":"xxxxxx",
	 * 	"reccount":11,
	 * 	"records":
	 * 	[
	 * 		{
	 * 			"et":1, (必须)
	 * 			"st":2, (必须)
	 * 			"ti":123999300304222, (必须)
	 * 			"sc":23, (必须)
	 * 			"sd":"xccfdfdf" (可选)
	 * 		},
	 * 		{
	 * 			"et":1,
	 * 			"st":2,
	 * 			"ti":123999300304222,
	 * 			"sc":23
	 * 			"sd":"eedload"
	 * 		}
	 * 	]
	 * }
	 * 
	 * @param from
	 */
	public static String getStatisticInfo(int from) {
		if(mService != null) {
			return mService.getStatisticInfo(from);
		}
		// An empty string means either not bound yet or nothing returned by the service.
		return "";
	}
	
	/**
	 * 发送所有的统计数据到服务器。
	 */
	public static void sendAllStatistics() {
		if(mService != null) {
			mService.sendAllStatistics();
		}
	}
}
