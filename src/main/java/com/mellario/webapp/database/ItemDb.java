/*
 * Owns the item table in its own SQLite file and offers insert, delete, query and version update
 * keyed by item id, parent column id and widget id. A row is replaced rather than edited:
 * setItemById and setItems delete every row with the item id and insert a new one stamped with the
 * caller's time. deleteOldData later compares against that stamp to prune rows that were not
 * rewritten. Each data call that throws reopens the database once and repeats, and a second
 * failure propagates.
 */
package com.mellario.webapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @filename ItemDb.java
 * @description item表的建立，item数据的添加，删除，获取，更新
 **/
public class ItemDb {
	/** Database table name */
	public static final String DATABASE_TABLE = "item";
	/** Database name */
	public static final String DATABASE_NAME = "item.db";

	/**
	 * SQLite row id. It is separate from itemid, the content id, which is what deletes and updates
	 * match.
	 */
	public static final String ITEM_ID = "_id";
	
	public static final String ITEM_ITEMID = "itemid";
	/** 父栏目ID */
	public static final String ITEM_PARENTITEMID = "parentitemid";  
	
	public static final String ITEM_WIDGETID = "widgetid";
	
	/**
	 * Page number; queries can filter on it and always sort on it before mindex.
	 */
	public static final String ITEM_PAGE = "page";
	
	public static final String ITEM_VERSION = "version";
	
	public static final String ITEM_TYPE = "type";
	
	public static final String ITEM_TITLE = "title";
	
	public static final String ITEM_PAGETITLE = "pageTitle";
	
	public static final String ITEM_DESP = "description";
	
	public static final String ITEM_TITLE_IMG = "titleimg";
	
	public static final String ITEM_CONTENT_IMG = "contentimg";
	
	public static final String ITEM_URL = "url";
	
	/**
	 * Position within a page and the second sort key; setItems stores the array position here.
	 */
	public static final String ITEM_INDEX = "mindex";
	
	/**
	 * Write stamp compared by deleteOldData.
	 */
	public static final String ITEM_TIME = "mtime";
		
	public static final String ITEM_UMENGID = "umengId";
	
	/** Database version number */
	private static final int DATABASE_VERSION = 1;

	/**
	 * 创建item表格SQL
	 * */
	private static final String DATABASE_CREATE = "create table if not exists "
			+ DATABASE_TABLE + " ( " 
			+ ITEM_ID + " integer primary key autoincrement, " 
			+ ITEM_ITEMID + " integer not null, " 
			+ ITEM_PARENTITEMID + " integer not null, " 
			+ ITEM_WIDGETID + " integer not null, " 
			+ ITEM_PAGE + " integer, " 
			+ ITEM_VERSION + " long not null, " 
			+ ITEM_TYPE + " integer, " 
			+ ITEM_TITLE + " text, " 
			+ ITEM_PAGETITLE + " text, " 
			+ ITEM_DESP + " text, " 
			+ ITEM_TITLE_IMG + " text, " 
			+ ITEM_CONTENT_IMG + " text, " 
			+ ITEM_URL + " text, " 
			+ ITEM_INDEX + " integer, " 
			+ ITEM_TIME + " long not null, "
			+ ITEM_UMENGID + " text " 
			+ " ); ";

	private Context mContext;

	/**
	 * Columns returned by getItemsByWidgetId; page and mindex order the rows but are not returned.
	 */
	private String[] itemProjection = new String[] { ITEM_ITEMID, ITEM_PARENTITEMID, ITEM_WIDGETID, ITEM_VERSION, ITEM_TYPE, ITEM_TITLE, ITEM_PAGETITLE, 
			ITEM_DESP, ITEM_TITLE_IMG, ITEM_CONTENT_IMG, ITEM_URL, ITEM_TIME, ITEM_UMENGID  };

	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDb = null;

	/**
	 * ItemDB构造函数
	 */
	ItemDb(Context context) {
		this.mContext = context;
	}

	/**
	 * Builds a new helper on every call, and its getWritableDatabase runs onCreate when the file
	 * is new. The retry paths call this again after a failure.
	 */
	ItemDb open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	void close() {
		mDb.close();
		mDbHelper.close();
	}
	
	/**
	 * Opens first if needed, so it works on a fresh instance. Android transactions nest, so every
	 * call needs its own endTransaction.
	 */
	public void startTransaction(){
		if(mDb == null){
			open();
		}
		mDb.beginTransaction();
	}
	
	/**
	 * Success is marked before ending, so all writes since startTransaction are committed rather
	 * than rolled back.
	 */
	public void endTransaction(){
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	long insertRow(int itemId, int parentItemId, int widgetId, int page, long version, int itemType, String title, String pageTitle, String desp, String titleimg, String contentimg, String itemUrl, int index, long curtime, String umengIdStr) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ITEM_ITEMID, itemId);
		initialValues.put(ITEM_PARENTITEMID, parentItemId);  
		initialValues.put(ITEM_WIDGETID, widgetId);
		initialValues.put(ITEM_PAGE, page);
		initialValues.put(ITEM_VERSION, version);
		initialValues.put(ITEM_TYPE, itemType);
		initialValues.put(ITEM_TITLE, title);
		initialValues.put(ITEM_PAGETITLE, pageTitle);
		initialValues.put(ITEM_DESP, desp);
		initialValues.put(ITEM_TITLE_IMG, titleimg);
		initialValues.put(ITEM_CONTENT_IMG, contentimg);
		initialValues.put(ITEM_URL, itemUrl);
		initialValues.put(ITEM_INDEX, index);
		initialValues.put(ITEM_TIME, curtime);
		initialValues.put(ITEM_UMENGID, umengIdStr);

		long id;
		
		// If insert throws, the database is reopened and the insert is tried once more, and a
		// second exception propagates. insert itself returns -1 for a rejected row without
		// throwing.
		try {
			id = mDb.insert(DATABASE_TABLE, null, initialValues);
		} catch (Exception e) {
			open();
			id = mDb.insert(DATABASE_TABLE, null, initialValues);
		}
		
		return id;
	}

	/**
	 * Removes every row with this item id regardless of parent or widget, so after a replace an
	 * item id holds at most one row.
	 */
	void deleteRow(int id) {
		try {
			mDb.delete(DATABASE_TABLE, ITEM_ITEMID + "=" + id, null);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, ITEM_ITEMID + "=" + id, null);
		}
	}

	Cursor getItemsByWidgetId(int column, int widget, int page, int rows) {
		
		// column and widget match parentitemid and widgetid.
		String where = ITEM_PARENTITEMID + " = ? AND " + ITEM_WIDGETID + " = ?";
		
		String[] whereArgs = new String[] { ""+column, "" + widget  };
		
		// Only a positive page adds the page filter; 0 or below returns all pages.
		if (page > 0) {
			where = ITEM_PARENTITEMID + " = ? AND " + ITEM_WIDGETID + " = ?" + " AND " + ITEM_PAGE + " = ?";
			whereArgs = new String[] { ""+column, "" + widget, "" + page };
		}
		
		String orderBy = ITEM_PAGE + " ASC, " + ITEM_INDEX + " ASC ";
		
		// The limit is appended to the ORDER BY text with no offset. With page 2 and rows 10, the
		// query returns the first 10 rows of page 2, ordered by page and then mindex.
		if (rows > 0) {
			orderBy = ITEM_PAGE + " ASC, " + ITEM_INDEX + " ASC LIMIT " + rows;
		}
		
		Cursor result ;
		try {
			result = mDb.query(DATABASE_TABLE,
					itemProjection, where,
					whereArgs, null, null, orderBy);
		} catch (Exception e) {
			open();
			result = mDb.query(DATABASE_TABLE,
					itemProjection, where,
					whereArgs, null, null, orderBy);
		}
		return result;
	}
	
	/**
	 * Stores each item of a JSON array under topItemId and page inside one transaction, using its
	 * array position as the index. If strData does not parse, the error is logged and nothing is
	 * stored.
	 */
	public void setItems(int topItemId, int page, String strData, long currTime) {
		JSONArray data;
		try {
			data = new JSONArray(strData);
			startTransaction();
			// Ended even when an entry fails, so the connection leaves the transaction.
			try {
				for (int i = 0; i < data.length(); i++) {
					JSONObject jsonItem = data.getJSONObject(i);
					// A missing id throws here and ends the loop, and the finally block still
					// commits the entries already written. Other missing fields only make
					// setItemById return false for that entry.
					deleteRow(jsonItem.getInt("id"));
					setItemById(topItemId, page, jsonItem, i, currTime);
				}
			} finally {
				endTransaction();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// False when the item lacks a field it needs and is not stored.
	public boolean setItemById(int topItemId, int page, JSONObject jsonItem, int index, long currTime) {

		// Defaults for the optional fields: type 1, and empty url and umengEventId.
		int type = 1;
		String url = "";
		String umengEventId = "";
		
		try {
			// These fields are required; any missing or wrongly typed one throws, and the item is
			// not stored.
			int itemId = jsonItem.getInt("id");
			int widgetId = jsonItem.getInt("widgetId");
			long version = jsonItem.getLong("version");
			String title = jsonItem.getString("title");
			String pageTitle = jsonItem.getString("pageTitle");
			String desp = jsonItem.getString("description");
			String titleImg = jsonItem.getString("titleImg");
			String contentImg = jsonItem.getString("contentImg");
			
			// Each is read on its own, so a missing one leaves only itself at its default.
			try {
				type = jsonItem.optInt("type", type);
				url = jsonItem.optString("url", url);
				umengEventId = jsonItem.optString("umengId", umengEventId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The old row is removed first so the insert replaces it instead of adding a
			// duplicate.
			deleteRow(itemId);
			insertRow(itemId, topItemId, widgetId, page, version, type, title, pageTitle, desp, titleImg, contentImg, url, index, currTime, umengEventId);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Same replace as the JSON form, with every value passed in directly.
	 */
	public void setItemById(int itemId, int topItemId, int widgetId, long version, int page, int type, String title, String pageTitle, String description, String titleImg, String contentImg, String url, int index, long currTime, String umengEventId) {
		deleteRow(itemId);
		insertRow(itemId, topItemId, widgetId, page, version, type, title, pageTitle, description, titleImg, contentImg, url, index, currTime, umengEventId);
	}

	/**
	 * Changes only the version of every row with this item id and leaves its stamp, so
	 * deleteOldData still judges the row by its last write.
	 */
	public void updateVersionById(int id, long version) {

		String where = ITEM_ITEMID + " = ?";
		String[] whereArgs = new String[] { "" + id };

		ContentValues initialValues = new ContentValues();
		initialValues.put(ITEM_VERSION, version);
		
		try {
			mDb.update(DATABASE_TABLE, initialValues, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.update(DATABASE_TABLE, initialValues, where, whereArgs);
		}

	}

	/**
	 * 删除没有更新过的旧数据
	 */
	public void deleteOldData(long curtime) {

		// Strict less-than: rows stamped exactly curtime survive.
		String where = ITEM_TIME + " < ? ";
		String[] whereArgs = new String[] { "" + curtime };
		try {
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		}

	}
	
	public void deleteOldData(int topItemId, long curtime) {

		// Same pruning limited to one parent column; rows of other columns are untouched.
		String where = ITEM_PARENTITEMID + " = ? AND "+ ITEM_TIME + " < ? ";
		String[] whereArgs = new String[] { "" + topItemId, "" + curtime };
		try {
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		}

	}

	/**
	 * open runs this helper, which creates the table on first use; onUpgrade is empty and the
	 * version is fixed at 1.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
