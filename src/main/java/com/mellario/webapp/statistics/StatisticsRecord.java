package com.mellario.webapp.statistics;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * <p>
 * 记录统计类。
 * </p>
 */
public class StatisticsRecord {
	/** 操作类型，比如刷新，收藏，删除 */
	protected int et 			= -1;
	
	/** 栏目名称 */
	protected int st 			= -1;
	
	/** 栏目相关的数据 */
	protected String sd 		= null;
	
	/** 栏目相关的数据个数 */
	protected int sc			= 0;
	
	/** 事件发生的ms数 */
	protected long ti 			= 0;
	
	/** 统计类型 */
	protected transient int statisticsType = 0;
	
	/**
	 * ti stays 0 until toContentValues stamps it.
	 */
	public StatisticsRecord(int eventType, int sourceType, String sourceData, int sourceCount, int statisticsType) {
		this.et 	= eventType;
		this.st 	= sourceType;
		this.sd 	= sourceData;
		this.sc 	= sourceCount;
		this.statisticsType = statisticsType;
	}
	
	/**
	 * The cursor must already be on a row; columns are found by name. A null cursor leaves the
	 * defaults: et and st -1, sd null, sc 0, ti 0, type 0.
	 */
	public StatisticsRecord(Cursor cursor) {
		if(cursor != null) {
			this.et				= cursor.getInt(cursor.getColumnIndex("event_type"));
			this.st				= cursor.getInt(cursor.getColumnIndex("source_type"));
			this.sd				= cursor.getString(cursor.getColumnIndex("source_data"));
			this.sc				= cursor.getInt(cursor.getColumnIndex("source_count"));
			this.statisticsType	= cursor.getInt(cursor.getColumnIndex("statistics_type"));
			this.ti 			= cursor.getLong(cursor.getColumnIndex("event_time"));
		}
	}
	
	/**
	 * 把统计信息转成ContentValues
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("event_type", et);
		contentValues.put("source_type", st);
		contentValues.put("source_data", sd);
		contentValues.put("source_count", sc);
		contentValues.put("statistics_type", statisticsType);
		
		// The event time is taken when the record is converted for storage, not when it is built;
		// each call overwrites ti, including a value from setEventTime.
		ti = System.currentTimeMillis();
		contentValues.put("event_time", ti);
		
		return contentValues;
	}
	
	/**
	 * @return the eventType
	 */
	public int getEventType() {
		return et;
	}
	/**
	 * @param eventType the eventType to set
	 */
	public void setEventType(int eventType) {
		this.et = eventType;
	}
	/**
	 * @return the sourceType
	 */
	public int getSourceType() {
		return st;
	}
	/**
	 * @param sourceType the sourceType to set
	 */
	public void setSourceType(int sourceType) {
		this.st = sourceType;
	}
	/**
	 * @return the sourceData
	 */
	public String getSourceData() {
		return sd;
	}
	/**
	 * @param sourceData the sourceData to set
	 */
	public void setSourceData(String sourceData) {
		this.sd = sourceData;
	}
	/**
	 * @return the sourceCount
	 */
	public int getSourceCount() {
		return sc;
	}
	/**
	 * @param sourceCount the sourceCount to set
	 */
	public void setSourceCount(int sourceCount) {
		this.sc = sourceCount;
	}
	/**
	 * @return the eventTime
	 */
	public long getEventTime() {
		return ti;
	}
	/**
	 * @param eventTime the eventTime to set
	 */
	public void setEventTime(long eventTime) {
		this.ti = eventTime;
	}
	
	public int getStatisticsType() {
		return statisticsType;
	}
	public void setStatisticsType(int statisticsType) {
		this.statisticsType = statisticsType;
	}
	
}
