/*
 * Gives the rest of the app static favorite operations backed by one FavoriteDb. Each static call
 * delegates to a private instance method that forwards to the database. destory closes the
 * database and clears the instance, so the next call builds a fresh one.
 */
package com.mellario.webapp.favorite;

import android.content.Context;

import com.mellario.webapp.base.WaFavoriteData;
import com.mellario.webapp.utils.ApplicationUtils;

import java.util.ArrayList;

/**
 * Process-wide instance built lazily from ApplicationUtils.context; the static methods all go
 * through getInstance().
 */
public class FavoriteManager {

	private static FavoriteManager mInstance = null;

	private Context mContext = null ;
	private FavoriteDb mFavoriteDb = null ;

	private FavoriteManager(Context c) {
		mContext = c;
		mFavoriteDb = new FavoriteDb(mContext);
	}

	public static FavoriteManager getInstance() {
		if (null == mInstance ) {
			// The context captured here is the one that every later database open in FavoriteDb
			// uses.
			mInstance = new FavoriteManager(ApplicationUtils.context);
		}
		return mInstance;
	}

	public void destory(){
		if (mFavoriteDb != null) {
			mFavoriteDb.close() ;
		}
		mInstance = null ;
	}

///////////////////////////////////////////////////////////////////////////////
	public static void addFavorite(String url, String title) {
		getInstance().addFavoriteLocal(url, title);
		return;
	}

	public static void removeFavorite(String url, String title) {
		getInstance().removeFavoriteLocal(url, title);
		return;
	}

	public static void removeAll() {
		getInstance().removeAllFavoritesLocal();
		return;
	}

	public static ArrayList<WaFavoriteData> getAllFavorites() {
		return getInstance().getAllFavoritesLocal();
	}

	public static boolean isFavorite(String url, String title) {
		// A null url or title returns false at once, without creating the instance or touching the
		// database.
		return (url != null && title != null) ? getInstance().isFavoriteLocal(url, title) : false;
	}

	private boolean isFavoriteLocal(String url, String title) {
		return mFavoriteDb.isFavorite(url, title);
	}

	private void addFavoriteLocal(String url, String title) {
		// Deleting the matching pair first keeps one row per url and title, and the new insert
		// gets a fresh mtime, so a page that is added again moves to the top of getAllFavorites.
		mFavoriteDb.deleteRow(url, title);
		mFavoriteDb.insertRow(url, title);
		return;
	}

	private void removeFavoriteLocal(String url, String title) {
		mFavoriteDb.deleteRow(url, title);
	}

	private void removeAllFavoritesLocal() {
		mFavoriteDb.deleteAll();
	}

	private ArrayList<WaFavoriteData> getAllFavoritesLocal() {
		return mFavoriteDb.getAllRow();
	}
}
