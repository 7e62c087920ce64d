/*
 * Holds the title-bar state that page script reports to the container: the title, whether back
 * navigation is available, the current column's id, version, image, description and URL, the page
 * title and a forward flag. All fields are public and mutable, and the constructor copies every
 * argument as is. In the shown code, setTopTitleTextFromJS builds one with currentColumnUrl set to
 * null and pushes it as event 4124.
 */
package com.mellario.webapp.web;

public class BaseTitleInfo {
	public String title;
	public boolean canGoBack;
	public int currentColumnId;
	public long currentColumnVersion;

	public String currentColumnImgUrl;
	public String currentColumnDescription;
	public String currentColumnUrl;
	public String currentPageTitle;
	public boolean isForward;

	public BaseTitleInfo(String title, boolean canGoBack,
			int currentColumnId, long currentColumnVersion,
			String currentColumnImgUrl,
			String currentColumnDescription,
			String currentColumnUrl,
			String currentPageTitle,
			boolean isForward) {
		this.title = title;
		this.canGoBack = canGoBack;
		this.currentColumnId = currentColumnId;
		this.currentColumnVersion = currentColumnVersion;
		this.currentColumnImgUrl = currentColumnImgUrl;
		this.currentColumnDescription = currentColumnDescription;
		this.currentColumnUrl = currentColumnUrl;
		this.currentPageTitle = currentPageTitle;
		this.isForward = isForward;
	}
}
