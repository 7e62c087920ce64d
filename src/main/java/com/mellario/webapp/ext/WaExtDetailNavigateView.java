/*
 * Bottom bar of the detail page. It switches between a navigation layout and a
 * WaExtDetailCommentActionView panel. Tapping the write-comment tip swaps in a type-1 panel. As
 * that panel's listener, this view puts the navigation layout back on both cancel and submit. A
 * submitted comment goes to CommentManager together with mHandler. On success, the handler
 * broadcasts the new count as event 4143, and handleEvent shows that count. Tapping the comment
 * summary dispatches event 4142 and statistics event 12302.
 */
package com.mellario.webapp.ext;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.webapp.R;
import com.mellario.webapp.comment.CommentConstant;
import com.mellario.webapp.comment.CommentManager;
import com.mellario.webapp.main.WaBinder.BinderData;
import com.mellario.webapp.main.WaExtBinder;

public class WaExtDetailNavigateView extends FrameLayout implements WaExtDetailCommentActionView.CommentActionListener {

    int mExtItemID;
    Context mContext;
    
    public static WaExtDetailNavigateView newWaExtDetailNavigateView(Context context) {
        return new WaExtDetailNavigateView(context);
    }
    
    private WaExtDetailNavigateView(Context context) {
        super(context);
        mContext = context;
        constructView();
    }
    
    /**
     * Only event 4143 changes anything here: it writes data.getInt() into the count text. Other
     * events, including 4131, are ignored, and the method returns 0.
     */
    public int handleEvent(int nEvent, BinderData data) {

        if(4131 == nEvent) {
        }
        else if(4143 == nEvent) {
            // Concatenating with "" turns the int into text, so 12 becomes "12".
            mCommentCount.setText("" + data.getInt());
        }
        return 0;
    }
    
    TextView mCommentCount;
    @Override
    public void actionCancelComment() {
        
        // The same mNavigateView instance is added back, so its click listeners and count text are
        // kept.
        removeAllViews();
        addView(mNavigateView);
    }
    @Override
    public void actionSubmitComment(String strComment, int nActionType) {
        
        // The bar is restored straight away. The submit result arrives later on mHandler.
        // nActionType is not passed to CommentManager.
        CommentManager.getInstance().submitComment(mExtItemID, -1, strComment, mHandler);
        removeAllViews();
        addView(mNavigateView);
    }
    
    View mNavigateView;
    protected void constructView() {
        
        // The navigation layout is inflated once and kept in a field, so it can be re-added after
        // the comment panel has replaced it.
        mNavigateView = View.inflate(mContext, R.layout.ext_navigate_view, null);
        addView(mNavigateView);
        
        
        
        View writeComment = mNavigateView.findViewById(R.id.writeCommentTips);
        writeComment.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                startCommentInput();
            }
        });
        
        View  commentSummary = mNavigateView.findViewById(R.id.commentSummary);
        // mCommentCount is assigned here during construction, before any handleEvent call could
        // write to it.
        mCommentCount = (TextView) mNavigateView.findViewById(R.id.commentCount);
        commentSummary.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Event 4142 and statistics event 12302 are dispatched on every tap of the
                // summary.
                WaExtBinder.dispatchPopEvent(4142, null, 0);
                WaExtBinder.dispatchStatisticsEvent(12302, null);
            }
        });
    }
    
    protected void startCommentInput() {
        
        // A new panel is created on each tap, so the input starts empty and the keyboard is
        // requested again.
        removeAllViews();
        addView(WaExtDetailCommentActionView.newWaExtDetailCommentActionView(mContext, this, 1));
    }
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            // SUBMIT_COMMENT_SUCCESS carries the new count in arg1, sent out as event 4143, the same
            // event handleEvent uses to update the count text. Any other what is a failure.
            if(CommentConstant.SUBMIT_COMMENT_SUCCESS == msg.what) {
                Toast.makeText(mContext, R.string.ext_comment_submit_success, Toast.LENGTH_SHORT).show();
                // The count from arg1 is wrapped with setInt, because handleEvent reads it back
                // with getInt.
                BinderData binderData = new BinderData().setInt(msg.arg1);
                WaExtBinder.dispatchPopEvent(4143, binderData, 0);
            } 
            else {
                Toast.makeText(mContext, R.string.ext_comment_submit_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
