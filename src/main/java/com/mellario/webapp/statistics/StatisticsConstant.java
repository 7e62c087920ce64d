/*
 * Integer codes for statistics event types and for the source types that qualify them, plus the
 * key strings used for these fields. Source codes are reused across event types: 1 means the
 * search button for function clicks, SMS for shares and news images for user states. A source type
 * therefore only has meaning when read together with its event type.
 */
package com.mellario.webapp.statistics;

/**
 * 统计相关的公共变量
 * 
 **/
public class StatisticsConstant {
    public static final String STATISTICS_TAG = "SDFQ34R";

    /**
     * The SERVICE_* keys other than SERVICE_TYPE also serve as column names in StatisticsDatabase,
     * so renaming one here also renames a table column.
     */
    public static final String SERVICE_TYPE = "type";

    public static final String SERVICE_EVENT_TYPE = "event_type";

    public static final String SERVICE_SOURCE_TYPE = "source_type";

    public static final String SERVICE_SOURCE_DATA = "source_data";

    public static final String SERVICE_SOURCE_COUNT = "source_count";
    
    // 当事件的类型为登录操作时,对应的类型
    public static final int EVENT_TYPE_LOGIN = 1;

    // 当事件的类型为退出操作时,对应的类型
    public static final int EVENT_TYPE_EXIT = 2;

    // 当类型为首页点击时，对应的类型
    public static final int EVENT_TYPE_TOP_COLUMN_CLICK = 3;

    // 当类型为子页展示时，对应的类型
    public static final int EVENT_TYPE_COLUMN_SHOW = 5;

    // 当事件的类型为分享的操作时,对应的类型
    public static final int EVENT_TYPE_SHARE = 6;

    //当事件的类型为功能点击时，对应的类型
    public static final int EVENT_TYPE_FUNCTION_CLICK = 10;
    
    // 当事件的类型为用户状态设置时，对应的类型
    public static final int EVENT_TYPE_USER_STATES = 11;
    
    // 当类型为功能点击时,对应的二级参数为搜索按钮点击时
    public static final int FUNCTION_CLICK_SOURCE_TYPE_SEARCH = 1;
    
    // 当类型为功能点击时,对应的二级参数为我的收藏
    public static final int FUNCTION_CLICK_SOURCE_TYPE_MYFAVORITE = 2;
    
    //当类型为功能点击时,对应的二级参数为新闻评论
    public static final int FUNCTION_CLICK_SOURCE_TYPE_COMMENT = 4;
    
    // 当类型为短信分享时
    public static final int SHARE_SOURCE_TYPE_SMS = 1;

    // 当类型为邮件分享时
    public static final int SHARE_SOURCE_TYPE_EMAIL = 2;

    // 当类型为微信时
    public static final int SHARE_SOURCE_TYPE_WEIXIN = 3;
    
    // 当类型为新浪博客时
    public static final int SHARE_SOURCE_TYPE_SINABLOG = 4;
    
    // 当类型为腾讯微博时
    public static final int SHARE_SOURCE_TYPE_TEMBLOG = 5;
    
    // 当类型为QQ空间时
    public static final int SHARE_SOURCE_TYPE_QQSPACE = 6;
    
    // 当类型为更换新闻图片时
    public static final int USER_STATES_SOURCE_TYPE_IMG = 1;
    
    // 当类型为更换字体大小时
    public static final int USER_STATES_SOURCE_TYPE_TEXTSIZE = 2;
    
    // 当类型为设置手机省流量时
    public static final int USER_STATES_SOURCE_TYPE_WIFIIMG = 3;
   
}
