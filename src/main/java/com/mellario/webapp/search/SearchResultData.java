/*
 * Value object for one search: the query word, the page number and the raw JSON text; only the
 * data can change after construction.
 */
package com.mellario.webapp.search;

/**
 * One search query and the server's raw data JSON text for it.
 */
public class SearchResultData {

	private String mWord;
	private int mPage;
	private String mData;

	public SearchResultData(String word, int page, String data) {
		mWord = word;
		mPage = page;
		mData = data;
	}

	public String getWord() {
		return mWord;
	}

	public int getPage() {
		return mPage;
	}

	public String getData() {
		return mData;
	}

	/**
	 * The only mutable field, so a result can be refilled for the same word and page.
	 */
	public void setData(String data) {
		mData = data;
	}
}
