/*
 * A vertical container that swaps between an announcement page, an external web page and a
 * no-network reload screen in response to numeric events. handleEvent first acts on an event
 * itself, detaching and reattaching the content children, and then forwards the same event to
 * whichever of the two content views is attached. When neither connection check passes, it records
 * the column request in mWirelessData and dispatches event 4137. The reload screen's button later
 * redispatches that record as 4155 or 4164, depending on its long value. Touches on the web view
 * and the reload screen feed the web view's swipe detector.
 */
package com.mellario.webapp.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.network.WaNetworkManager;
import com.mellario.webapp.web.BaseTitleInfo;
import com.mellario.webapp.web.WaHtmlWebViewClient;

public class WaContentView extends LinearLayout implements View.OnTouchListener {

    /**
     * These static flags are shared by every instance and by WaExtContentView. WA_ISEXTURL gates
     * swipe handling and the 4099 redispatch, WaExtContentView sets WA_EXTWEBVIEW_OUT on 4155, and
     * its swipe-back reads WA_CANBACK.
     */
    public static boolean 		WA_EXTWEBVIEW_OUT = true;
    public static boolean 		WA_ISEXTURL = true;	
    public static boolean 		WA_ISCOLUMNEXTURL = true;
    
    public static boolean        WA_CANBACK = true;
    
    Context                        mContext;
    
    WaExtContentView               mExtHtmlView;
    WaAnnouncementView             mAnnouncementView;

    LinearLayout.LayoutParams      mScrollParams;    
    View                           mWirelessLoadView;
    ProgressBar                    mProgressBar;      

    int                            mColumnID;
    /**
     * A single reused request record. Each offline branch overwrites its int and long, so the
     * reload button repeats only the latest request.
     */
    WaBinder.BinderData            mWirelessData;

    public static WaContentView newWaContentView(Context context) {
        return new WaContentView(context);        
    }

    public void handleEvent(int nEvent, WaBinder.BinderData data) {
        // Both content views are removed before one is added, so at most one is attached at a
        // time. Adding a child that already has a parent would throw.
        if (4164 == nEvent) {
            mColumnID = data.getInt();
            mWirelessLoadView.setVisibility(View.GONE);
            
            removeView(mExtHtmlView);
            removeView(mAnnouncementView);
            
            // The hidden web view's progress bar is reset so it starts at zero the next time that
            // view is shown.
            mExtHtmlView.mProgressBar.setProgress(0);// 重置进度条
            if(WaNetworkManager.isMobileConnected(mContext) || WaNetworkManager.isWifiConnected(mContext)){
            	addView(mAnnouncementView, mScrollParams);
            }else {//网络未连接,显示无网络界面
            	// A long of 0 makes the reload button redispatch as 4164. Any string and object
            	// left by an earlier 4155 stay in the record.
            	WaBinder.dispatchPushEvent(4137, mWirelessData.setInt(mColumnID).setLong(0), 0);
            }
        } else if (4155 == nEvent) {
            mColumnID = data.getInt();
            mWirelessLoadView.setVisibility(View.GONE);
            
            removeView(mAnnouncementView);
            removeView(mExtHtmlView);
            
            if(WaNetworkManager.isMobileConnected(mContext) || WaNetworkManager.isWifiConnected(mContext)){
            	addView(mExtHtmlView, mScrollParams);
            } else {//网络未连接,显示无网络界面
            	// The column id, url and title are kept in mWirelessData with a non-zero long, so
            	// the reload button repeats this request.
            	WaBinder.dispatchPushEvent(4137, mWirelessData.setInt(mColumnID).setLong(1).setString(data.getString()).setObject(data.getObject()), 0);
            }
        } else if (4124 == nEvent) {
             // The cast requires the payload to be a BaseTitleInfo or null. When it is null, the
             // current column id is kept.
             BaseTitleInfo titleInfo = (BaseTitleInfo)data.getObject();
             if(titleInfo!= null){
                 mColumnID = titleInfo.currentColumnId;                 
             }  
        } else if (4137 == nEvent) {
            mWirelessLoadView.setVisibility(View.VISIBLE);
            
        } else if (4099 == nEvent) {
            mWirelessLoadView.setVisibility(View.GONE);
            // The hide step always runs. Redispatching 4099 depends on the shared flag.
            if (WA_ISEXTURL) {
                WaBinder.dispatchPushEvent(4099, null,0);
            }
        } else if (4100 == nEvent) {
            // indexOfChild returns -1 when the view is not a current child. URL and title are
            // passed only while the web page is showing.
            if ( -1 != indexOfChild(mExtHtmlView)) {// mExtHtmlView有效
                WaPopupWindow.showWindow(mContext, (View) data.getObject(), mExtHtmlView.getWebUrl(), mExtHtmlView.getWebTitle(), 512);
            } else {// mExtHtmlView不在当前布局中
                WaPopupWindow.showWindow(mContext, (View) data.getObject(), null, null, 512);
            }
        }

        // Forwarding happens after the branch above, so a view attached there receives the same
        // event in this call. For example, 4155 with a connection attaches mExtHtmlView, which
        // then loads the URL from data.
        if (-1 != indexOfChild(mAnnouncementView)) {
            mAnnouncementView.handleEvent(nEvent, data);// web公告事件
        }

        if (-1 != indexOfChild(mExtHtmlView)) {
            mExtHtmlView.handleEvent(nEvent, data);// web事件处理器
        }

    }

    private WaContentView(Context context) {
        super(context);

        mContext = context;
        
        setOrientation(VERTICAL);
        
        // 以下代码动态添加布局        
        mWirelessLoadView = View.inflate(context, R.layout.wireless_reload, null);
        
        // Both content views are built once here and reused across column switches. Only their
        // attachment changes.
        mExtHtmlView = WaExtContentView.newWaExtContentView(context, WaHtmlWebViewClient.DEFAULT_HTML_TYPE);
        mAnnouncementView = WaAnnouncementView.newWaAnnouncementView(context);
        // ending
        
        mScrollParams = 
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f);
        
        LinearLayout.LayoutParams paramSetting =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                       
        // The reload view stays a permanent child. Only its visibility changes, through 4137,
        // 4155, 4164, 4099 and the button.
        addView(mWirelessLoadView, paramSetting); // 无网络时显示的重新加载界面
        
        mWirelessLoadView.setVisibility(View.GONE);// 初始状态隐藏无网络和重新加载		
        
        mExtHtmlView.mWebView.setOnTouchListener(this);
        mWirelessLoadView.setOnTouchListener(this);
        
        View view = mWirelessLoadView.findViewById(R.id.wirlessReload);
        // The click hides the reload screen before redispatching, so a request that fails again
        // shows it anew through 4137.
        view.setOnClickListener(new OnClickListener() {           
            @Override
            public void onClick(View v) {
                mWirelessLoadView.setVisibility(View.GONE);
                if (mWirelessData != null) {
                    if (0 != mWirelessData.getLong()) {// 重新加载普通栏目页面
                        WaBinder.dispatchPushEvent(4155, mWirelessData, 0);
                    } else {// 重新加载特殊栏目页面
                        WaBinder.dispatchPushEvent(4164, mWirelessData, 0);
                    }
                }
            }
        });
        
        mWirelessData = new WaBinder.BinderData();        
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The event is only fed to the detector. Swipes are ignored while WA_ISEXTURL is false.
        if (WA_ISEXTURL) {// 交给手势检测器处理左右滑动前进/后退
            mExtHtmlView.mGestureDetector.onTouchEvent(event);
        }
        // Returning false lets the web view and reload button still get their normal touch and
        // click handling.
        return false;// 不消费事件
    }
}
