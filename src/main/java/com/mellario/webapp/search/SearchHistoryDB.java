/*
 * Keeps recent search words in a local SQLite table, each with the time it was last searched, and
 * holds the table to about MAX_HISTORY rows. The row count lives in PreferencesManager, not in the
 * table. addHistroy first refreshes the time of a matching word and inserts only when no row
 * matched; once the count has reached the limit, each insert is paired with deleting the oldest
 * row. open() must run before any other method because it sets mDb. Every database call that
 * throws is retried once after open() creates a new helper and connection.
 */
package com.mellario.webapp.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.mellario.webapp.preference.PreferencesManager;

public class SearchHistoryDB {
	private static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "searchhistory.db";
	public static final String DATABASE_TABLE = "searchhistory";
	public static final String SEARCH_ID = BaseColumns._ID;
	public static final String SEARCH_WORD = "word";
	public static final String SEARCH_TIME = "stime";
	private static int MAX_HISTORY = 30;

	/**
	 * Schema: autoincrement id, the word as non-null text, and stime as the last-search time in
	 * epoch milliseconds.
	 */
	private static final String DATABASE_CREATE = "create table if not exists "
			+ DATABASE_TABLE + " ( " + SEARCH_ID + " integer primary key"
			+ " autoincrement, " + SEARCH_WORD + " text not null, " + SEARCH_TIME
			+ " long not null " + "); ";

	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private Context mContext;
	/**
	 * Column set shared by both queries below, so cursor column lookups by name work the same for
	 * each.
	 */
	private String[] searchColumns = { SEARCH_ID, SEARCH_WORD, SEARCH_TIME };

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

	SearchHistoryDB(Context context) {
		mContext = context;
	}

	/**
	 * Each call builds a new helper and writable connection; the retry paths call it again after a
	 * failed operation. Returns this so construction and opening can be chained.
	 */
	SearchHistoryDB open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	void close() {
		mDb.close();
		mDbHelper.close();
	}

	/**
	 * A word longer than 64 characters is cut to its first 64, so later lookups of the same long
	 * word match the stored text. If the update touches one or more rows, only their time changes
	 * and the counter stays put. With counter 29, a new word is inserted and the counter becomes
	 * 30; from then on each new word inserts one row and deletes the oldest, leaving the counter
	 * at 30.
	 */
	public void addHistroy(String word) {
		if (word.length() > 64) {
			word = word.substring(0, 64);
		}
		long ret = updateByWord(word);
		if (ret <= 0) {
			int counts = PreferencesManager.getSearchHistoryCounts();
			if (counts < MAX_HISTORY) {
				insertRow(word);
				PreferencesManager.setSearchHistoryCounts(counts + 1);
			} else {
				insertRow(word);
				deleteOldData();
			}
		}
	}

	/**
	 * Returns the number of rows whose word equals the argument, after setting their time to now;
	 * 0 tells the caller the word is new.
	 */
	private long updateByWord(String word) {
		long ret = -1;
		String where = "word = ? ";
		String[] whereArgs = new String[] { word + "" };

		ContentValues initialValues = new ContentValues();
		initialValues.put(SEARCH_TIME, System.currentTimeMillis());

		try {
			ret = mDb.update(DATABASE_TABLE, initialValues, where, whereArgs);
		} catch (Exception e) {
			open();
			ret = mDb.update(DATABASE_TABLE, initialValues, where, whereArgs);
		}
		return ret;
	}

	/**
	 * Returns the new row id, or -1 if the insert reports failure.
	 */
	private long insertRow(String word) {
		long ret = -1;
		long time = System.currentTimeMillis();
		ContentValues initialValues = new ContentValues();
		initialValues.put(SEARCH_WORD, word);
		initialValues.put(SEARCH_TIME, time);
		try {
			ret = mDb.insert(DATABASE_TABLE, null, initialValues);
		} catch (Exception e) {
			open();
			ret = mDb.insert(DATABASE_TABLE, null, initialValues);
		}
		return ret;
	}

	/**
	 * Deletes the one row whose id getDeleteId found; on an empty table that id is -1 and no row
	 * matches.
	 */
	private void deleteOldData() {
		int delId = getDeleteId();
		String where = "_id = ? ";
		String[] whereArgs = new String[] { delId + "" };
		try {
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, where, whereArgs);
		}
	}

	private int getDeleteId() {
		int ret = -1;
		// Oldest time first with a limit of 1, so the loop below reads at most one row and returns
		// the oldest entry's id, or -1 when the table is empty.
		String orderBy = SEARCH_TIME + " ASC ";
		Cursor cursor = null;
		try {
			cursor = mDb.query(DATABASE_TABLE, searchColumns, null, null, null,
					null, orderBy, "1");
		} catch (Exception e) {
			open();
			cursor = mDb.query(DATABASE_TABLE, searchColumns, null, null, null,
					null, orderBy, "1");
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(SEARCH_ID);
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(idIndex);
					ret = id;
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Newest first, at most MAX_HISTORY rows; the caller owns the returned cursor and has to close
	 * it.
	 */
	public Cursor getAllHistroy() {
		String orderBy = SEARCH_TIME + " DESC ";
		Cursor cursor = null;
		try {
			cursor = mDb.query(DATABASE_TABLE, searchColumns, null, null, null,
					null, orderBy, MAX_HISTORY + "");
		} catch (Exception e) {
			open();
			cursor = mDb.query(DATABASE_TABLE, searchColumns, null, null, null,
					null, orderBy, MAX_HISTORY + "");
		}
		return cursor;
	}

	public void cleanAllHistory() {
		try {
			mDb.delete(DATABASE_TABLE, null, null);
		} catch (Exception e) {
			open();
			mDb.delete(DATABASE_TABLE, null, null);
		}
		// Resetting the counter sends later adds back through the counting branch of addHistroy.
		PreferencesManager.setSearchHistoryCounts(0);
	}
}
