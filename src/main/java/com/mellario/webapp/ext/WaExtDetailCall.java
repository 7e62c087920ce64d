/*
 * Shows a confirmation dialog before a tel: link is dialled and reports the user's choice through
 * a Handler. show inflates the dialog layout and builds the prompt from two string resources
 * placed around the number. OK sends EXTDETAILCALL_MESSAGE_OK to the given handler, carrying the
 * full url, and then closes the dialog. Cancel only closes the dialog and sends no message.
 */
package com.mellario.webapp.ext;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mellario.webapp.R;
import com.mellario.webapp.utils.WaAlertDialogBuilder;

public class WaExtDetailCall {
    
    /**
     * Both public codes are offsets from this base: OK is 0x2001 and CANCEL is 0x2002.
     */
    private static final int EXTDETAILCALL_MESSAGE_START = 0x2000;
    public static final int  EXTDETAILCALL_MESSAGE_OK = EXTDETAILCALL_MESSAGE_START + 1;
    public static final int  EXTDETAILCALL_MESSAGE_CANCEL = EXTDETAILCALL_MESSAGE_START + 2;

    
    public static void show(final Handler handler, Context context, final String url) {

        final AlertDialog dialog = WaAlertDialogBuilder.createDialog(context, R.layout.ext_detail_call);
        Window win = dialog.getWindow();
        Button btnOk = (Button) win.findViewById(R.id.settingButtonOk);
        Button btnCancel = (Button) win.findViewById(R.id.settingButtonCancel);
        
        String strText = context.getString(R.string.ext_detail_call_text1);
        // url must start with "tel:" because substring drops those four characters. For
        // "tel:12345" the dialog shows text1 + "12345" + text2. A url shorter than four characters
        // would throw StringIndexOutOfBoundsException.
        strText += url.substring("tel:".length());
        strText += context.getString(R.string.ext_detail_call_text2);
        TextView textView = (TextView) win.findViewById(R.id.extDetailCallText);
        textView.setText(strText);
        
        btnOk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The unstripped url, prefix included, goes in msg.obj, so the receiver can pass
                // it straight to Uri.parse.
                Message msg = Message.obtain(handler, EXTDETAILCALL_MESSAGE_OK, url);
                handler.sendMessage(msg);
                // The message is sent before the dialog is cancelled.
                dialog.cancel();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                dialog.cancel();
            }
        });
    }
}
