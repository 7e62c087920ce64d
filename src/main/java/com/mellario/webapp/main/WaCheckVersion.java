/*
 * Shows an update prompt built from the start_checkversion layout, and its OK and Cancel buttons
 * are looked up in that dialog's window. OK passes the update result to
 * ApkUpdateManager.apkDownload and then closes the dialog; Cancel only closes it. Because the
 * dialog reference is static, a new call first cancels any dialog still held, and each button
 * clears the reference after cancelling. uData must be an ApkUpdateResultData, or the cast throws
 * ClassCastException before any listener is set.
 */
package com.mellario.webapp.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mellario.webapp.R;
import com.mellario.webapp.update.apk.ApkUpdateManager;
import com.mellario.webapp.update.apk.ApkUpdateResultData;
import com.mellario.webapp.utils.WaAlertDialogBuilder;

public class WaCheckVersion {

	/**
	 * Holds the open prompt, or null once a button has closed it.
	 */
	static AlertDialog mDialog = null;
	public static void showCheckVersion(Handler theHandler, Context context, Object uData) {
		 if (mDialog != null) {
			 mDialog.cancel();
		 }
		 mDialog = WaAlertDialogBuilder.createDialog(context, R.layout.start_checkversion);
	        Window window = mDialog.getWindow();
	        Button buttonOk = (Button) window.findViewById(R.id.settingButtonOk);
	        Button buttonCancel = (Button) window.findViewById(R.id.settingButtonCancel);
	        // The result is stored in a final local so the OK listener can capture it.
	        final ApkUpdateResultData apkUpdateData = (ApkUpdateResultData)uData;
	        buttonOk.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	// The download is requested before the dialog is dismissed, so it starts even
	            	// though the dialog closes right away.
	            	ApkUpdateManager.apkDownload(apkUpdateData);	            	
	            	if (mDialog != null) {
	       			 mDialog.cancel();
	       			mDialog = null;
	            	}
	            }
	        });

	        buttonCancel.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	if (mDialog != null) {
	      			 mDialog.cancel();
	      			mDialog = null;
	           	    }
	            }
	        });
	}
}
