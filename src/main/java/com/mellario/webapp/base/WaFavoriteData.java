/*
 * Immutable pair of url and title, set once in the constructor and read back unchanged.
 */
package com.mellario.webapp.base;

/**
 * One favorite row: the page's url and title.
 */
public class WaFavoriteData {

	private String mUrl;
	private String mTitle;

	public WaFavoriteData(String url, String title) {
		mUrl = url;
		mTitle = title;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}
}
