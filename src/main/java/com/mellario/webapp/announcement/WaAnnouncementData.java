/*
 * Immutable announcement record whose id, image URL, link URL, title and time are fixed by the
 * constructor and only read back through getters; the parser builds these and gives banner entries
 * an empty time.
 */
package com.mellario.webapp.announcement;

public class WaAnnouncementData {

    private String mImageUrl;

    private String mLinkUrl; // 公告链接

    private String mTitle; // 公告标题

    private String mTime; // 公告发布时间

    private int mId; // 公告唯一标识

    public WaAnnouncementData(int id, String imageUrl, String linkUrl, String title, String time) {
        mId = id;
        mTime = time;
        mImageUrl = imageUrl;
        mLinkUrl = linkUrl;
        mTitle = title;
    }


    public String getImageUrl() {
        return mImageUrl;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTime() {
        return mTime;
    }


    public String getLinkUrl() {
        return mLinkUrl;
    }

}
