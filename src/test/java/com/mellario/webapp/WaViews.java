/*
 * Helpers shared by the screen tests: they search a view tree for shown views of a type or with a
 * given text, send single touch events the way a finger would, and read the app's statistics table
 * straight from its database file. All lookups go through one depth-first walk, which skips views
 * that are not shown.
 */
package com.mellario.webapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Finds views, touches them as a finger does, and reads the statistics the app stored. */
final class WaViews {

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
		// Only shown views are collected, so a view hidden itself or under a hidden parent is
		// never found. Children are still walked, but they fail the same isShown check.
		if (type.isInstance(root) && root.isShown())
			out.add((T) root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				all(((ViewGroup) root).getChildAt(i), type, out);
		return out;
	}

	/**
	 * Returns the first match in depth-first order, parent before children and earlier children
	 * first, or null if there is none.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		List<T> found = all(root, type, new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The text must match exactly, with no trimming or partial matches.
	 */
	static TextView text(View root, String text) {
		for (TextView v : all(root, TextView.class, new ArrayList<TextView>()))
			if (text.equals(v.getText().toString()))
				return v;
		return null;
	}

	static ArrayList<String> texts(View root) {
		ArrayList<String> out = new ArrayList<String>();
		for (TextView v : all(root, TextView.class, new ArrayList<TextView>()))
			out.add(v.getText().toString());
		return out;
	}

	static void touch(View v, int action, float x, float y) {
		// The down time and the event time are both set to now, so every event looks like the
		// start of a new gesture in time even though the action varies. The event is recycled
		// after dispatch because the view does not keep it.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger down and up in the middle of v. */
	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** Rows of statistics.db as "eventType/sourceType/sourceData/count". */
	static ArrayList<String> statistics() {
		ArrayList<String> rows = new ArrayList<String>();
		Context c = RuntimeEnvironment.getApplication();
		File f = c.getDatabasePath("statistics.db");
		if (!f.exists())
			return rows;
		// A missing database file returns an empty list rather than creating the file. The
		// database is opened read-only and closed in finally, whether or not the query fails.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery("SELECT * FROM TBL_EVENT_RECORD", null)) {
			while (cursor.moveToNext())
				rows.add(cursor.getInt(1) + "/" + cursor.getInt(2) + "/" + cursor.getString(3) + "/" + cursor.getInt(4));
		} finally {
			db.close();
		}
		return rows;
	}
}
