/*
 * Lays out the comment screen as a vertical column of top bar, content and bottom bar, and passes
 * each incoming event to all three. Instances come only from the factory. buildLayoutTree must run
 * before handleEvent, since the three children are created there.
 */
package com.mellario.webapp.ext.comment;

import android.content.Context;
import android.widget.LinearLayout;

import com.mellario.webapp.main.WaBinder;

public class WaExtCommentRootView extends LinearLayout {

    Context mContext;
    WaExtCommentTopView mTopView; 
    WaExtCommentContentView mContentView;
    WaExtCommentBottomView mBottomView;
    public static WaExtCommentRootView newWaExtCommentRootView(Context context){
        return new WaExtCommentRootView(context);
    }

    private WaExtCommentRootView(Context context) {
        super(context);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public void buildLayoutTree(){
        mTopView = WaExtCommentTopView.newWaExtCommentTopView(mContext);
        mContentView = WaExtCommentContentView.newWaExtCommentContentView(mContext);
        mBottomView = WaExtCommentBottomView.newWaExtCommentBottomView(mContext);
        
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mTopView, params);
        // Weight 1 lets the content take all height left after the two wrap-content bars.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        addView(mContentView, params);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mBottomView, params);
    }
    
    /**
     * Each child sees every event, in top, content, bottom order; their return values are ignored
     * and 0 is always returned.
     */
    public int handleEvent(int nEvent, WaBinder.BinderData data){
        mTopView.handleEvent(nEvent, data);
        mContentView.handleEvent(nEvent, data);
        mBottomView.handleEvent(nEvent, data);
        return 0;
    }
}
