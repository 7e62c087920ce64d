/*
 * Owns the widget table in its own SQLite file. A widget row is keyed by its parent column id
 * together with its widget id, so one widget id may appear under several columns. Writes delete
 * the matching row and insert a new one stamped with the caller's time, and deleteOldData removes
 * rows with an older stamp. As in ItemDb, every data call that throws reopens the database through
 * open and retries once.
 */
package com.mellario.webapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @filename WidgetDb.java
 * @description widget表的建立，widget数据的添加，删除，获取，更新
 **/
public class WidgetDb {
	
	/** Database table name */
	public static final String DATABASE_TABLE = "widget";
	/** Database name */
	public static final String DATABASE_NAME = "widget.db";

	/**
	 * SQLite row id; lookups and deletes use columnid plus widgetid instead.
	 */
	public static final String WIDGET_ID = "_id";
	
	public static final String WIDGET_WIDGETID = "widgetid";
	/** 父栏目ID */
	public static final String WIDGET_COLUMNID = "columnid"; 	
	
	public static final String WIDGET_VERSION = "version";
	
	/**
	 * The create SQL declares this column not null, so a widget without a style URL cannot be
	 * stored.
	 */
	public static final String WIDGET_STYLEURL = "styleurl";
	
	public static final String WIDGET_STYLELOCAL = "stylelocal";
	
	public static final String WIDGET_STYLENAME = "stylename";
	
	/**
	 * Sort key for getWidgetsByColumnId.
	 */
	public static final String WIDGET_INDEX = "mindex";
	
	public static final String WIDGET_TIME = "mtime";
		
	/** Database version number */
	private static final int DATABASE_VERSION = 1;

	/**
	 * 创建widget表格SQL
	 * */
	private static final String DATABASE_CREATE = "create table if not exists "
			+ DATABASE_TABLE + " ( " 
			+ WIDGET_ID + " integer primary key autoincrement, " 
			+ WIDGET_WIDGETID + " integer not null, " 
			+ WIDGET_COLUMNID + " integer not null, " 
			+ WIDGET_VERSION + " long not null, " 
			+ WIDGET_STYLEURL + " text not null, " 
			+ WIDGET_STYLELOCAL + " text, " 
			+ WIDGET_STYLENAME + " text, " 
			+ WIDGET_INDEX + " integer, " 
			+ WIDGET_TIME + " long not null"
			+ " ); ";

	private Context mContext;

	/**
	 * Columns returned by getWidgetsByColumnId; mindex orders the rows but is not returned.
	 */
	private String[] widgetProjection = new String[] { WIDGET_WIDGETID, WIDGET_COLUMNID, WIDGET_VERSION, WIDGET_STYLEURL, WIDGET_STYLELOCAL, WIDGET_STYLENAME, WIDGET_TIME  };

	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDb = null;

	/**
	 * WidgetDb构造函数
	 */
	WidgetDb(Context context) {
		this.mContext = context;
	}

	/**
	 * Recreates the helper on every call; the table is created on the first open of a new file.
	 */
	WidgetDb open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	void close() {
		mDb.close();
		mDbHelper.close();
	}
	
	/**
	 * Android transactions nest, so pair every call with endTransaction.
	 */
	public void startTransaction(){
		if(mDb == null){
			open();
		}
		mDb.beginTransaction();
	}
	
	/**
	 * Commits rather than rolls back, because success is marked before ending.
	 */
	public void endTransaction(){
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	long insertRow(int widgetId, int columnId, long version, String styleUrl, String styleLocal, String styleName, int index, long curtime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(WIDGET_WIDGETID, widgetId);
		initialValues.put(WIDGET_COLUMNID, columnId);  
		initialValues.put(WIDGET_VERSION, version);
		initialValues.put(WIDGET_STYLEURL, styleUrl);
		initialValues.put(WIDGET_STYLELOCAL, styleLocal);
		initialValues.put(WIDGET_STYLENAME, styleName);
		initialValues.put(WIDGET_INDEX, index);
		initialValues.put(WIDGET_TIME, curtime);

		long id;
		
		try {
			id = mDb.insert(DATABASE_TABLE, null, initialValues);
		} catch (Exception e) {
			open();
			id = mDb.insert(DATABASE_TABLE, null, initialValues);
		}
		
		return id;
	}

	/**
	 * Removes only this widget's row under this column.
	 */
	void deleteRow(int columnId, int widgetId) {
		
		String where = WIDGET_COLUMNID + " = ? AND " + WIDGET_WIDGETID + " = ?";
		String[] whereArgs = new String[] { ""+columnId, "" + widgetId  };
		
		try {
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		}
	}

	/**
	 * All widgets of one column in index order, with no paging.
	 */
	Cursor getWidgetsByColumnId(int topItemId) {
		
		String where = WIDGET_COLUMNID + " = ?";
		String[] whereArgs = new String[] { "" + topItemId };
		
		String orderBy = WIDGET_INDEX + " ASC ";
		
		Cursor result ;
		try {
			result = mDb.query(DATABASE_TABLE,
					widgetProjection, where,
					whereArgs, null, null, orderBy);
		} catch (Exception e) {
			open();
			result = mDb.query(DATABASE_TABLE,
					widgetProjection, where,
					whereArgs, null, null, orderBy);
		}
		return result;
	}
	
	/**
	 * All six fields are required. If any is missing, the JSONException is logged and nothing is
	 * deleted or inserted.
	 */
	public void setWidgetById(JSONObject jsonItem, int index, long currTime) {
		try {
			int widgetId = jsonItem.getInt("id");
			int columnId = jsonItem.getInt("columnId");
			long version = jsonItem.getLong("version");
			String url = jsonItem.getString("style");
			String localUrl = jsonItem.getString("style_local");
			String name = jsonItem.getString("style_name");
			
			deleteRow(columnId, widgetId);
			insertRow(widgetId, columnId, version, url, localUrl, name, index, currTime);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same delete-then-insert with every value passed in directly; DbManager.setWidgetById calls
	 * this form.
	 */
	public void setWidgetById(int widgetId, int columnId, long version, String url, String localUrl, String name, int index, long currTime) {
		deleteRow(columnId, widgetId);
		insertRow(widgetId, columnId, version, url, localUrl, name, index, currTime);
	}

	/**
	 * Updates the version of the one widget under this column without touching its stamp.
	 */
	public void updateVersionById(int columnId, int widgetId, long version) {

		String where = WIDGET_COLUMNID + " = ? AND " + WIDGET_WIDGETID + " = ?";
		String[] whereArgs = new String[] { ""+columnId, "" + widgetId  };

		ContentValues initialValues = new ContentValues();
		initialValues.put(WIDGET_VERSION, version);
		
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

		// Rows stamped exactly curtime are kept.
		String where = WIDGET_TIME + " < ? ";
		String[] whereArgs = new String[] { "" + curtime };
		try {
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		}

	}
	
	public void deleteOldData(int topItemId, long curtime) {

		// Limited to one column; rows of other columns are left as they are.
		String where = WIDGET_COLUMNID + " = ? AND "+ WIDGET_TIME + " < ? ";
		String[] whereArgs = new String[] { "" + topItemId, "" + curtime };
		try {
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		}

	}

	/**
	 * Creates the widget table on first open; the upgrade hook is empty.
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
