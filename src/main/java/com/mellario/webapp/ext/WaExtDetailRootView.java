/*
 * Top-level vertical layout of the detail screen, with WaExtDetailTopView stacked above
 * WaExtDetailContentView. buildLayoutTree must run before handleEvent, because handleEvent
 * forwards each event to both children and they are null until built.
 */
package com.mellario.webapp.ext;

import android.content.Context;
import android.widget.LinearLayout;

import com.mellario.webapp.main.WaBinder.BinderData;

public class WaExtDetailRootView extends LinearLayout {
    
    Context mContext;
    WaExtDetailTopView mTopView;
    WaExtDetailContentView mContentView;
    
    public static WaExtDetailRootView newWaExtDetailRootView(Context c) {
        
        return new WaExtDetailRootView(c);
    }
    private WaExtDetailRootView(Context c) {
        super(c);
        
        mContext = c;
        setOrientation(LinearLayout.VERTICAL);
    }
    
    public void buildLayoutTree() {
        
        mTopView = WaExtDetailTopView.newWaExtDetailTopView(mContext);
        mContentView = WaExtDetailContentView.newWaExtDetailContentView(mContext);
        
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mTopView, topParams);
        
        // Height MATCH_PARENT with weight 1 lets the content view take all the height left below
        // the top view's wrapped height.
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        addView(mContentView, contentParams);
    }
    
    public int handleEvent(int nEvent, BinderData data) {
        
        // The top view gets each event first, then the content view. Their results are discarded,
        // and 0 is returned.
        mTopView.handleEvent(nEvent, data);
        mContentView.handleEvent(nEvent, data);
        
        return 0;
    }
}
