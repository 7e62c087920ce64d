package com.mellario.webapp.announcement;

/**
 * Fields are set only through the constructor and have no setters. Banner items from the parser
 * carry an empty time string.
 */
public class WaAnnouncementData {

    private String mUrl;

    private String mXUrl; // 公告链接

    private String mTitle; // 公告标题

    private String mTime; // 公告发布时间

    private int mId; // 公告唯一标识

    public WaAnnouncementData(int id, String url, String xurl, String title, String time) {
        mId = id;
        mTime = time;
        mUrl = url;
        mXUrl = xurl;
        mTitle = title;
    }


    public String getUrl() {
        return mUrl;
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


    public String getXUrl() {
        return mXUrl;
    }

}
