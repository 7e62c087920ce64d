/*
 * Stores favorite pages as url/title rows with a millisecond timestamp in one SQLite table, opened
 * through an inner SQLiteOpenHelper. The constructor only records the context, and mDb stays null
 * until open() or startTransaction() runs. So the first insert, delete or query throws, the catch
 * calls open(), and the same statement is retried on the new handle. Reads return rows newest
 * first by mtime, and callers match rows by the exact url and title pair.
 */
package com.mellario.webapp.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellario.webapp.base.WaFavoriteData;

import java.util.ArrayList;

public class FavoriteDb {

	private static int DATABASE_VERSION = 1;

	/**
	 * Runs only from DatabaseHelper.onCreate, when the file has no database yet; "if not exists"
	 * keeps it harmless if the table is already there.
	 */
	private static final String DATABASE_CREATE =
		"create table if not exists favorite ( " +
		"_id integer primary key autoincrement, " +
		"url text, " +
		"title text, " +
		"mtime long not null ); ";

///////////////////////////////////////////////////////////////////////////////
	public static final String DATABASE_NAME = "favorite.db";
	public static final String DATABASE_TABLE = "favorite";

	public static final String ITEM_ID = "_id";
	public static final String ITEM_URL = "url";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_TIME = "mtime";

	/**
	 * Column order matters: getAllRow reads url at index 0 and title at index 1 of this
	 * projection.
	 */
	private String[] itemProjection = new String[0];

	private Context mContext;

	private DatabaseHelper mDbHelper = null;
	private SQLiteDatabase mDb = null;

	FavoriteDb(Context context) {
		itemProjection = new String[] {
				ITEM_URL,
				ITEM_TITLE,
				ITEM_TIME
		};
		mContext = context;
	}

	/**
	 * Each call builds a new helper and writable handle, which replace the current fields, and
	 * returns this so the call can be chained.
	 */
	FavoriteDb open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();

		return this;
	}

	void close() {
		mDb.close();
		mDbHelper.close();
	}

	/**
	 * Opens the database on demand, because beginTransaction needs a live handle.
	 */
	public void startTransaction() {
		if (mDb == null) {
			open();
		}
		mDb.beginTransaction();
	}

	/**
	 * Marks the transaction successful before ending it, so the changes made since
	 * startTransaction are committed.
	 */
	public void endTransaction() {
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	public long insertRow(String url, String title) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_URL, url);
		cv.put(ITEM_TITLE, title);
		cv.put(ITEM_TIME, System.currentTimeMillis());
		// Holds the row id from insert, which SQLiteDatabase.insert reports as -1 when the row
		// cannot be added.
		long id = 0;
		try {
			id = mDb.insert(DATABASE_TABLE, null, cv);
		} catch (Exception e) {
			// Reached on the first call while mDb is still null, and on other failures; if the
			// retry also fails, that exception goes to the caller.
			open();
			id = mDb.insert(DATABASE_TABLE, null, cv);
		}
		return id;
	}

	public void deleteRow(String url, String title) {
		String[] whereArgs = {
				url + "",
				title + ""
		};
		String where = ITEM_URL + " = ? and " + ITEM_TITLE + " = ?";
		try {
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		}
	}

	public void deleteAll() {
		try {
			mDb.delete(DATABASE_TABLE, null, null);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, null, null);
		}
	}

	public ArrayList<WaFavoriteData> getAllRow() {
		Cursor c = null;
		ArrayList<WaFavoriteData> favorites = new ArrayList<WaFavoriteData>();

		// Newest favorites come first, and a row that is added again gets a larger mtime and moves
		// to the top.
		String orderClause = ITEM_TIME + " DESC ";
		try {
			c = mDb.query(DATABASE_TABLE, itemProjection, null, null, null, null, orderClause);
		} catch (Exception e) {
			open();
			c = mDb.query(DATABASE_TABLE, itemProjection, null, null, null, null, orderClause);
		}
		if (c != null) {
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					String url = c.getString(0);
					String title = c.getString(1);
					favorites.add(new WaFavoriteData(url, title));
					c.moveToNext();
				}
			}
			c.close();
		}

		return favorites;
	}

	public boolean isFavorite(String url, String title) {
		Cursor c = null;
		boolean bRet = false;

		String orderClause = ITEM_TIME + " DESC ";
		String[] selectArgs = {
				url + "",
				title + ""
		};
		String[] projection = new String[] {
				ITEM_URL,
				ITEM_TITLE
		};
		String select = ITEM_URL + " = ? and " + ITEM_TITLE + " = ?";
		try {
			c = mDb.query(DATABASE_TABLE, projection, select, selectArgs, null, null, orderClause);
		} catch (Exception e) {
			open();
			c = mDb.query(DATABASE_TABLE, projection, select, selectArgs, null, null, orderClause);
		}
		if (c != null) {
			if (c.moveToFirst()) {
				// moveToFirst has already succeeded here, so this is true whenever at least one
				// row matches the url and title.
				bRet = c.getCount() > 0;
			}
			c.close();
		}
		return bRet;
	}

///////////////////////////////////////////////////////////////////////////////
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
