package com.mellario.webapp.share;

import java.io.Serializable;

/**
 * Value holder for one share request; the fields are set only in the constructor here, and any of
 * them may be null.
 */
public class ShareRequestData implements Serializable {
    private static final long serialVersionUID = 4096L;

    String mStrUrl; // 分享内容对应的网络链接

    String mStrTitle; // 分享内容的标题

    String mStrContent; // 分享内容

    String mStrImageUrl; // 分享内容的图标

    /**
     * 构造函数，初始化数据
     *
     * @param url
     *            分享内容对应的网络链接
     * @param imageurl
     *            分享内容的图标
     * @param title
     *            分享内容的标题
     * @param content
     *            分享内容
     */
    public ShareRequestData(String url, String imageurl, String title, String content) {
        // The parameter order is url, imageurl, title, content, which differs from the order of
        // the fields.
        mStrUrl = url;
        mStrTitle = title;
        mStrContent = content;
        mStrImageUrl = imageurl;
    }

    /**
     * 获取分享内容对应的网络链接
     *
     * @return 分享内容对应的网络链接
     */
    public String getUrl() {
        return mStrUrl;
    }

    /**
     * 获取分享内容的标题
     *
     * @return 分享内容的标题
     */
    public String getTitle() {
        return mStrTitle;
    }

    /**
     * 获取分享内容
     *
     * @return 分享内容
     */
    public String getContent() {
        return mStrContent;
    }

    /**
     * 获取分享内容的图标
     *
     * @return 分享内容的图标
     */
    public String getImageUrl() {
        return mStrImageUrl;
    }
}
