/*
 * Reads and writes a cached content tree held in two SQLite stores, items in ItemDb and widgets in
 * WidgetDb, each opened lazily on first use. getAppDataFromDb builds the tree top-down. Top-level
 * columns are item rows with parent 0 and widget 0. Each column gets its widgets from WidgetDb by
 * column id, and each widget gets its page-1 items from ItemDb. Writers stamp every row with a
 * time, and deleteOldAppData and deleteOldColumnData drop rows with an older stamp, so rows not
 * rewritten in the latest pass disappear. startTransaction and endTransaction must be paired and
 * cover both stores together.
 */
package com.mellario.webapp.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mellario.webapp.preference.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 负责数据库的添加，修改，删除，获取
 **/
public class DbManager {
	
	/** context */
	private Context mContext = null;
	/** ItemDB */
	private ItemDb mItemDB = null;
	/** WidgetDB */
	private WidgetDb mWidgetDB = null;
	/**
	 * Item ids of the top-level columns, in row order, from the last getAppDataFromDb that found
	 * rows, or whatever setTopColumn stored. It is null until one of those runs, and isTopColumn
	 * searches it.
	 */
	private int[] topColumn = null;
	/** 是否开启事务 */
	private boolean isStartTransaction = false;

	

	/**
	 * Package-private, so only code in this package can create one; no store is opened here.
	 */
	DbManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * 销毁关闭数据库
	 */
	public void destory() {
		// Each store is closed only if it was created, since both are opened lazily.
		if (mItemDB != null) {
			mItemDB.close();
		}
		if (mWidgetDB != null) {
			mWidgetDB.close();
		}
	}
	
	/**
	 * 创建item数据库
	 */
	private void createItemDB() {
		this.mItemDB = new ItemDb(mContext);
		this.mItemDB.open();
	}
	
	private void createWidgetDB() {
		this.mWidgetDB = new WidgetDb(mContext);
		this.mWidgetDB.open();
	}
	
	/**
	 * 开启数据库的事务处理
	 */
	public void startTransaction(){
		// The flag stops a second call from beginning a nested transaction before endTransaction
		// has run. Both stores are created first because either may not have been used yet.
		if(!isStartTransaction){
			if (mItemDB == null) {
				createItemDB();
			}
			if (mWidgetDB == null) {
				createWidgetDB();
			}
			mWidgetDB.startTransaction();
			mItemDB.startTransaction();
			isStartTransaction = true;
		}
	}
	
	/**
	 * 结束数据库事务
	 */
	public void endTransaction(){
		// Commits both stores, widgets first as in startTransaction, and clears the flag so the
		// next startTransaction begins afresh. startTransaction must have run first, because the
		// stores are used here without a null check.
		mWidgetDB.endTransaction();
		mItemDB.endTransaction();
		isStartTransaction = false;
	}

	/**
	 * 从数据库获取应用数据
	 */
	public JSONArray getAppDataFromDb() {
		JSONArray data = new JSONArray();
		if (mItemDB == null) {
			createItemDB();
		}
		// Parent 0 and widget 0 select the top-level columns. Page 1 adds a page filter and -1
		// leaves the row count unlimited, so every page-1 top row comes back ordered by page, then
		// index.
		Cursor cursor = mItemDB.getItemsByWidgetId(0, 0,1,-1);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int len = cursor.getCount();
					int i = 0;
					// Sized to the row count so each column id lands at its row position. The
					// array is replaced only when at least one row exists, so an empty result
					// keeps the previous array.
					topColumn = new int[len];
					int itemidID = cursor.getColumnIndex(ItemDb.ITEM_ITEMID);
					int widgetidID = cursor.getColumnIndex(ItemDb.ITEM_WIDGETID);
					int versionID = cursor.getColumnIndex(ItemDb.ITEM_VERSION);
					int titleID = cursor.getColumnIndex(ItemDb.ITEM_TITLE);
					int pageTitleID = cursor.getColumnIndex(ItemDb.ITEM_PAGETITLE);
					int descriptionID = cursor.getColumnIndex(ItemDb.ITEM_DESP);
					int titleimgID = cursor.getColumnIndex(ItemDb.ITEM_TITLE_IMG);
					int contentimgID = cursor.getColumnIndex(ItemDb.ITEM_CONTENT_IMG);
					int timeID = cursor.getColumnIndex(ItemDb.ITEM_TIME);
					int urlID = cursor.getColumnIndex(ItemDb.ITEM_URL);
					int umengID = cursor.getColumnIndex(ItemDb.ITEM_UMENGID);
					// Each column row becomes one JSON object, and its widgets are loaded by a
					// nested query while this cursor is still open.
					while (!cursor.isAfterLast()) {
						int columnId = cursor.getInt(itemidID);
						
						topColumn[i] = columnId;
						JSONObject column = new JSONObject();
						column.put("id", columnId);
						column.put("widgetId", cursor.getInt(widgetidID));// 父元素ID
						column.put("version", cursor.getLong(versionID));// 版本号
						column.put("title", cursor.getString(titleID));
						column.put("pageTitle", cursor.getString(pageTitleID));
						column.put("description", cursor.getString(descriptionID));
						column.put("titleImg", cursor.getString(titleimgID));
						column.put("contentImg", cursor.getString(contentimgID));
						// mtime holds the stamp written by the last setItemById for this row.
						column.put("updateTime", cursor.getLong(timeID));
						column.put("url", cursor.getString(urlID));
						column.put("umengEventId", cursor.getString(umengID));
						
						JSONArray widgets = getColumnDataFromDb(columnId);
						column.put("widgets", widgets);

						data.put(column);
						i++;
						
						cursor.moveToNext();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return data;
	}
	
	/**
	 * 从数据库获取栏目数据
	 * @param topColumnId 父栏目ID
	 */
	public JSONArray getColumnDataFromDb(int topColumnId) {
		// Lists the widgets under one column in index order, each with its page-1 items under
		// "items". The array is empty when the column has none.
		JSONArray data = new JSONArray();
		if (mWidgetDB == null) {
			createWidgetDB();
		}
		Cursor cursor = mWidgetDB.getWidgetsByColumnId(topColumnId);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int widgetidID = cursor.getColumnIndex(WidgetDb.WIDGET_WIDGETID);
					int columnidID = cursor.getColumnIndex(WidgetDb.WIDGET_COLUMNID);
					int versionID = cursor.getColumnIndex(WidgetDb.WIDGET_VERSION);
					int styleurlID = cursor.getColumnIndex(WidgetDb.WIDGET_STYLEURL);
					int stylelocalID = cursor.getColumnIndex(WidgetDb.WIDGET_STYLELOCAL);
					int stylenameID = cursor.getColumnIndex(WidgetDb.WIDGET_STYLENAME);
					while (!cursor.isAfterLast()) {
						JSONObject widget = new JSONObject();
						int widgetId = cursor.getInt(widgetidID);
						widget.put("id", widgetId);
						widget.put("columnId", cursor.getInt(columnidID));
						widget.put("version", cursor.getLong(versionID));
						widget.put("style", cursor.getString(styleurlID));
						widget.put("style_local", cursor.getString(stylelocalID));
						widget.put("style_name", cursor.getString(stylenameID));
						// Page 1 with -1 rows loads every page-1 item of this widget under the
						// same column.
						JSONArray items = getWidgetDataFromDb(topColumnId, widgetId, 1, -1);
						Log.d("YJP", "getColumnDataFromDb: items:" + items);
						widget.put("items", items);
						data.put(widget);
						cursor.moveToNext();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return data;
	}
	
	/**
	 * 从数据库获取挂件的item数据
	 * @param topColumnId 父栏目ID
	 * @param widgetId 挂件ID
	 */
	public JSONArray getWidgetDataFromDb(int topColumnId ,int widgetId, int page, int pageSize) {
		// Unlike the top-column objects, each item here carries type but not updateTime or
		// umengEventId. A page above 0 filters to that page, and a pageSize above 0 caps the row
		// count; see getItemsByWidgetId.
		JSONArray items = new JSONArray();
		if (mItemDB == null) {
			createItemDB();
		}

		Cursor cursor = mItemDB.getItemsByWidgetId(topColumnId, widgetId, page, pageSize);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int itemidID = cursor.getColumnIndex(ItemDb.ITEM_ITEMID);
					int widgetidID = cursor.getColumnIndex(ItemDb.ITEM_WIDGETID);
					int versionID = cursor.getColumnIndex(ItemDb.ITEM_VERSION);
					int typeID = cursor.getColumnIndex(ItemDb.ITEM_TYPE);
					int titleID = cursor.getColumnIndex(ItemDb.ITEM_TITLE);
					int pageTitleID = cursor.getColumnIndex(ItemDb.ITEM_PAGETITLE);
					int descriptionID = cursor.getColumnIndex(ItemDb.ITEM_DESP);
					int titleimgID = cursor.getColumnIndex(ItemDb.ITEM_TITLE_IMG);
					int contentimgID = cursor.getColumnIndex(ItemDb.ITEM_CONTENT_IMG);
					int urlID = cursor.getColumnIndex(ItemDb.ITEM_URL);
					while (!cursor.isAfterLast()) {
						JSONObject item = new JSONObject();
						item.put("id", cursor.getInt(itemidID));
						item.put("widgetId", cursor.getInt(widgetidID));
						item.put("version", cursor.getLong(versionID));
						item.put("type", cursor.getInt(typeID));
						item.put("title", cursor.getString(titleID));
						item.put("pageTitle", cursor.getString(pageTitleID));
						item.put("description", cursor.getString(descriptionID));
						item.put("titleImg", cursor.getString(titleimgID));
						item.put("contentImg", cursor.getString(contentimgID));
						item.put("url", cursor.getString(urlID));
						
						items.put(item);
						
						cursor.moveToNext();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		return items;
	}

	/**
	 * WidgetDb updates only the row that matches both the column id and the widget id.
	 */
	public void updateWidgetVersionById(int topColumnId, int widgetId, long version){
		if (mWidgetDB == null) {
			createWidgetDB();
		}
		mWidgetDB.updateVersionById(topColumnId,widgetId,version);
	}
	
	/**
	 * Updates every item row with this item id, whatever its parent or widget.
	 */
	public void updateColumnVersionById(int columnId, long version) {
		if (mItemDB == null) {
			createItemDB();
		}
		mItemDB.updateVersionById(columnId,version);
	}
	
	/**
	 * Linear search over topColumn. It returns false while topColumn is null, for example before
	 * any getAppDataFromDb has found rows.
	 */
	public boolean isTopColumn(int columnId) {
		if (topColumn != null) {
			int len = topColumn.length;
			for (int i=0; i<len; i++) {
				if (topColumn[i] == columnId) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public int[] getTopColumn() {
		return topColumn;
	}

	/**
	 * Replaces the array that isTopColumn searches; a null argument makes isTopColumn return false
	 * for every id.
	 */
	public void setTopColumn(int[] column) {
		this.topColumn = column;
	}
	
	/**
	 * ItemDb deletes every row with this item id and inserts a fresh one, so currTime becomes the
	 * row's stamp for later deleteOld calls.
	 */
	public void setItemById(int itemId, int topItemId, int widgetId, long version, int page, int type, String title, String pageTitle, String description, String titleImg, String contentImg, String url, int index, long currTime, String umengEventId) {
		
		Log.d("webappmm", "DbManager:setItemById:" + itemId + ";" + widgetId);

		if (mItemDB == null) {
			createItemDB();
		}

		mItemDB.setItemById(itemId, topItemId, widgetId, version, page, type, title, pageTitle, description, titleImg, contentImg, url, index, currTime, umengEventId);
	}
	
	/**
	 * WidgetDb replaces the row keyed by the column id (topItemId here) and the widget id;
	 * currTime becomes its stamp.
	 */
	public void setWidgetById(int itemId, int topItemId, long version, String url, String localUrl, String name, int index, long currTime) {
		
		Log.d("YJP", "DbManager:setWidgetById:" + itemId + ";" + topItemId);

		if (mWidgetDB == null) {
			createWidgetDB();
		}

		mWidgetDB.setWidgetById(itemId, topItemId, version, url, localUrl, name, index, currTime);
		
	}
	
	public void deleteOldAppData() {
		
		// Rows stamped below this value are removed from both stores. With a value of 1000, rows
		// stamped 1000 survive and a row stamped 900 is deleted.
		long currTime = PreferencesManager.getAppStartTime();
		
		if (mWidgetDB == null) {
			createWidgetDB();
		}
		
		if (mItemDB == null) {
			createItemDB();
		}
		
		// A failure is logged rather than thrown. If the widget delete throws, the item delete is
		// skipped.
		try {
			mWidgetDB.deleteOldData(currTime);
		
			mItemDB.deleteOldData(currTime);
		} catch (Exception e) {
			Log.d("YJP", "deleteOldAppData:exception:" + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same pruning as deleteOldAppData, but limited to rows under one column and using the
	 * caller's time instead of the stored start time.
	 */
	public void deleteOldColumnData(int columnId, long currTime) {
		
		if (mWidgetDB == null) {
			createWidgetDB();
		}
		
		if (mItemDB == null) {
			createItemDB();
		}
		
		try {
			mWidgetDB.deleteOldData(columnId, currTime);
			
			mItemDB.deleteOldData(columnId, currTime);
		} catch (Exception e) {
			Log.d("YJP", "deleteOldColumnData:exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

}
