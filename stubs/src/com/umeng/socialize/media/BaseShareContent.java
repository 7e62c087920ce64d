// Stand-in for the Umeng share SDK: title, text, link and image of a share.
package com.umeng.socialize.media;

public class BaseShareContent {

	String mTitle;
	String mContent;
	String mTargetUrl;
	UMImage mImage;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setShareContent(String content) {
		mContent = content;
	}

	public void setTargetUrl(String url) {
		mTargetUrl = url;
	}

	public void setShareImage(UMImage image) {
		mImage = image;
	}

	/** The text a platform app receives: title, content and link, one a line. */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { mTitle, mContent, mTargetUrl }) {
			if (null != s && s.length() > 0)
				sb.append(sb.length() > 0 ? "\n" : "").append(s);
		}
		return sb.toString();
	}
}
