/*
 * Top bar of the comment screen, inflated from a layout into this frame. A click on the topBack
 * view dispatches pop event 4099, and event 4143 sets the comment count text.
 */
package com.mellario.webapp.ext.comment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtCommentBinder;

public class WaExtCommentTopView extends FrameLayout {

    Context mContext;
    TextView mCommentCount;
    View mTopBack;
    
    public static WaExtCommentTopView newWaExtCommentTopView(Context context){
        return new WaExtCommentTopView(context);
    }
    
    private WaExtCommentTopView(Context context) {
        super(context);
        mContext = context;
        constructView(context);
    }
    
    public int handleEvent(int nEvent, WaBinder.BinderData data){
        // Other events are ignored; the int is shown as decimal text, and -1 is returned either
        // way.
        if(4143 == nEvent){
            mCommentCount.setText(""+data.getInt());
        }
        return -1;
    }

    /**
     * Runs from the constructor, so mCommentCount is set before any event can reach handleEvent.
     */
    protected void constructView(Context context) {
        View view = View.inflate(context, R.layout.ext_comment_top, null);
        addView(view);
        mTopBack = view.findViewById(R.id.topBack);
        mTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaExtCommentBinder.dispatchPopEvent(4099, null, 0);
            }
        });
        mCommentCount = (TextView) view.findViewById(R.id.commentCount);
    }
}
