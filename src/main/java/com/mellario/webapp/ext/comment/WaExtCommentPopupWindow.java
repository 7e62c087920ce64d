/*
 * Shows a small copy/reply menu over a comment row and reports the chosen action with the row
 * position. Copy dispatches 4151 and reply dispatches 4152, each after dismissing the menu. The
 * window takes focus and closes when touched outside.
 */
package com.mellario.webapp.ext.comment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mellario.webapp.R;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.main.WaExtCommentBinder;
import com.mellario.webapp.main.WaUtils;

/**
 * copy-paste操作筐
 */
public class WaExtCommentPopupWindow {
    
    /**
     * Menu width in pixels, used only to centre it: on a 1080 px display the x offset is (1080 -
     * 195) >> 1 = 442.
     */
    static final int POPWINDOW_X_WIDTH = 195;
    static final int POPWINDOW_Y_OFFSET = 10;
    
    public static void showWindow(Context context, View anchor, final int position){
        View v = View.inflate(context, R.layout.ext_comment_list_popup, null);
        final PopupWindow window = new PopupWindow(v, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Drawable drawable = context.getResources().getDrawable(R.drawable.comment_popup_bk);
        window.setBackgroundDrawable(drawable);
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        // A drop-down sits below the anchor, so minus its height plus 10 lifts the menu to 10 px
        // below the anchor's top. For a row partly scrolled off the top, the hidden part and
        // another 10 are added: height 100 and top -30 give -90, then -90 + 30 + 10 = -50.
        int yoff = -(anchor.getHeight()) + POPWINDOW_Y_OFFSET;
        if(anchor.getTop() < 0){
            yoff = (yoff - anchor.getTop()) + POPWINDOW_Y_OFFSET;
        }
        window.showAsDropDown(anchor, (WaUtils.getDisplayWidth() - POPWINDOW_X_WIDTH) >> 1, yoff);
        
        View copy = v.findViewById(R.id.contextMenuCopy);
        copy.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                window.dismiss();
                WaExtCommentBinder.dispatchPushEvent(4151, new WaBinder.BinderData().setInt(position), 0);
            }
        });
        
        View reply = v.findViewById(R.id.contextMenuReply);
        reply.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                window.dismiss();
                WaExtCommentBinder.dispatchPushEvent(4152, new WaBinder.BinderData().setInt(position), 0);
            }
        });
    }
}
