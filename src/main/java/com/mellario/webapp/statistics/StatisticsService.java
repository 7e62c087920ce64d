/*
 * Runs statistics recording as an Android service that clients can either bind to or start with an
 * intent. Both paths forward to the StatisticsHandler singleton: bound clients get the service
 * instance through the binder and call its methods directly, while onStartCommand reads one
 * record's fields from the intent extras.
 */
package com.mellario.webapp.statistics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class StatisticsService extends Service {
	
	/**
	 * Created once per service instance and returned to every bind.
	 */
	private final IBinder mBinder 			= new StatisticsBinder();

	public class StatisticsBinder extends Binder {
		/**
		 * Service返回自身
		 */
	    StatisticsService getService() {
	    	// Returning the outer instance lets in-process clients call its methods without any
	    	// marshalling.
	    	return StatisticsService.this;
	    }
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	/**
	 * 从Intent中读取参数，增加一条统计节点
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Without extras nothing is recorded. Missing int keys read as 0 and a missing source_data
		// reads as null.
		if(intent != null && intent.getExtras() != null) {
			int eventType 		= intent.getExtras().getInt("event_type");
			int sourceType 		= intent.getExtras().getInt("source_type");
			String sourceData 	= intent.getExtras().getString("source_data");
			int sourceCount 	= intent.getExtras().getInt("source_count");
			int type = intent.getExtras().getInt("type");
			StatisticsHandler.getInstance().addStatistic(eventType, sourceType, sourceData, sourceCount, type);
		}
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which the check above handles.
		return START_STICKY;
	}

	/**
	 * 返回绑定用的Binder
	 */
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * 增加一条统计节点
	 * 
	 * @param eventType
	 * @param sourceType
	 * @param sourceData
	 * @param sourceCount
	 * @param type
	 */
	public void addStatistic(int eventType, int sourceType, String sourceData, int sourceCount, int type) {
		StatisticsHandler.getInstance().addStatistic(eventType, sourceType, sourceData, sourceCount, type);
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
	 */
	public String getStatisticInfo(int from) {
		return StatisticsHandler.getInstance().getStatisticInfo(from);
	}
	
	/**
	 * 发送所有的统计数据到服务器。
	 */
	public void sendAllStatistics() {
		StatisticsHandler.getInstance().sendAllStatistics();
	}
	
}
