/*
 * Comment-entry panel that a caller adds in place of its own bar while the user writes a comment.
 * constructView chooses the title from the action type and wires the buttons. Submit rejects empty
 * text, then asks CommentManager.checkSubmitComment whether the text is acceptable. If it is, the
 * panel hides the keyboard and hands the text and type to the listener; otherwise it shows an
 * over-limit toast. Cancel hides the keyboard and calls actionCancelComment. Removing the panel is
 * left to the listener.
 */
package com.mellario.webapp.ext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.webapp.R;
import com.mellario.webapp.comment.CommentManager;

public class WaExtDetailCommentActionView extends FrameLayout {

    /**
     * The constructor is private, so this factory is the only way to create the panel.
     */
    public static WaExtDetailCommentActionView newWaExtDetailCommentActionView(Context context, CommentActionListener listener, int nType) {
        
        return new WaExtDetailCommentActionView(context, listener, nType);
    }
    
    /**
     * Callbacks from the panel's two buttons. WaExtDetailNavigateView implements them and puts its
     * own bar back in both cases.
     */
    public interface CommentActionListener {
        
        public void actionCancelComment();
        public void actionSubmitComment(String strComment, int nActionType);
    }
    
    /**
     * nType picks the title: 1 gives the first title and any other value the second. It is also
     * passed back unchanged as nActionType on submit.
     */
    private WaExtDetailCommentActionView(Context context, CommentActionListener listener, int nType) {
        super(context);
        
        // All three fields are assigned before constructView runs, because constructView reads
        // mActionType for the title and its click handlers capture mContext and mActionListener.
        mContext = context;
        mActionType = nType;
        mActionListener = listener;
        
        constructView();
    }
    
    Context mContext;
    int mActionType;
    CommentActionListener mActionListener;
    
    protected void constructView() {
        
        // The layout is inflated with no parent and then added as this FrameLayout's only child.
        View view = View.inflate(mContext, R.layout.ext_navigate_comment_action, null);
        addView(view);
        
        final TextView commentInput = (TextView) view.findViewById(R.id.commentText);
        final View submit = view.findViewById(R.id.submitComment);
        TextView commentTitle = (TextView) view.findViewById(R.id.commentTitle);
        
        if(1 == mActionType) {
            commentTitle.setText(R.string.ext_navigate_commenttitle1);
        } 
        else {
            commentTitle.setText(R.string.ext_navigate_commenttitle2);
        }
        
        submit.setOnClickListener(new OnClickListener() {
            
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                // Only a zero-length string is rejected here. Text made only of spaces passes on
                // to checkSubmitComment.
                if(commentInput.getText().toString().isEmpty()) {
                    
                    Toast.makeText(mContext, R.string.ext_comment_submit_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // When checkSubmitComment returns false the panel stays open with the typed text,
                // so the user can shorten it and submit again.
                if(CommentManager.getInstance().checkSubmitComment(commentInput.getText().toString())) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
                    // The keyboard is hidden before the listener runs, while commentInput is still
                    // attached and has a window token. The listener may remove this panel.
                    imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                    // mActionType is returned exactly as the constructor received it.
                    mActionListener.actionSubmitComment(commentInput.getText().toString(), mActionType);
                }
                else {       
                    Toast.makeText(mContext, R.string.ext_comment_submit_over_limit, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        View cancel = view.findViewById(R.id.cancelComment);
        cancel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
                // The keyboard is hidden here too, because the cancel listener also removes the
                // panel.
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                mActionListener.actionCancelComment();
            }
        });
        
        //稍后请求焦点并弹出软键盘
        postDelayed(new Runnable() {  
            
            @Override  
            public void run() {  
            // When this runs, the caller has just created the panel and may not have added it yet.
            // A View's postDelayed queues the runnable until the view is attached, so focus and
            // showSoftInput act on an input that is on screen.
            commentInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
                imm.showSoftInput(commentInput, 0);
            }  
        },10); 
        
    }    
}
