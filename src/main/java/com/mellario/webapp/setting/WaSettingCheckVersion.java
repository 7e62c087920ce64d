/*
 * Shows the dialogs of the version check flow, chosen by the nType code passed to show. The cancel
 * variant opens a waiting dialog and keeps it in the static mDialog. The ok, request and fail
 * variants first cancel mDialog, so the cancel variant must have been shown earlier in the same
 * flow. Results go back through the handler: cancelling the check sends
 * SETTING_MESSAGE_CANCELCHECK, and confirming an update starts ApkUpdateManager.apkDownload with
 * the ApkUpdateResultData passed as uData.
 */
package com.mellario.webapp.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.webapp.R;
import com.mellario.webapp.WaSettingActivity;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.update.apk.ApkUpdateManager;
import com.mellario.webapp.update.apk.ApkUpdateResultData;
import com.mellario.webapp.utils.WaAlertDialogBuilder;

public class WaSettingCheckVersion {
	
	/**
	 * Holds the waiting dialog between the static calls that open it and later close it.
	 */
	static AlertDialog mDialog;
	
	public static void show(final Handler handler, final Context context, final Object uData, int nType) {
		// An nType that matches none of the four codes shows nothing.
		if( WaSettingActivity.CHECKVERTION_CANCEL == nType ){
			showCheckVersion_cancel(handler, context, uData);
		} else if( WaSettingActivity.CHECKVERTION_OK == nType ) {
			showCheckVersion_ok(handler, context, uData);
		} else if( WaSettingActivity.CHECKVERTION_REQUEST == nType ) {
			showCheckVersion_request(handler, context, uData);
		} else if( WaSettingActivity.CHECKVERTION_FAIL == nType ) {
			mDialog.cancel();
			Toast.makeText(context, R.string.setting_checkversion_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This dialog stays open until the user cancels it or a later result call closes it through
	 * mDialog.
	 */
	protected static void showCheckVersion_cancel(final Handler handler, final Context context, final Object uData) {
		final AlertDialog dialog = WaAlertDialogBuilder.createDialog(context, R.layout.setting_checkversion_cancel);
		Window window = dialog.getWindow();

		Button buttonCancel = (Button) window.findViewById(R.id.settingButtonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消检查版本
				handler.sendEmptyMessage(WaSettingActivity.SETTING_MESSAGE_CANCELCHECK);
				dialog.cancel();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					// 发送取消消息
					handler.sendEmptyMessage(WaSettingActivity.SETTING_MESSAGE_CANCELCHECK);
				}
				// Returning false leaves the back key unconsumed, so the dialog still closes
				// itself after the cancel message is sent.
				return false;
			}
		});
		mDialog = dialog;
	}

	protected static void showCheckVersion_ok(final Handler handler, final Context context, final Object uData) {
		mDialog.cancel();	
		final AlertDialog dialog = WaAlertDialogBuilder.createDialog(context, R.layout.setting_checkversion_ok);
		Window window = dialog.getWindow();

		Button buttonOk = (Button) window.findViewById(R.id.settingButtonOk);
		TextView textView = (TextView) window.findViewById(R.id.settingCheckVersionOK);
		// The text is the resource string followed by the stored user-facing version and a fixed
		// suffix.
		textView.setText(context.getResources().getString(R.string.setting_checkversion_ok)
				+ PreferencesManager.getApkUserVersion() + "啦!");
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	protected static void showCheckVersion_request(final Handler handler, final Context context, final Object uData) {
		mDialog.cancel();
		final AlertDialog dialog = WaAlertDialogBuilder.createDialog(context, R.layout.setting_checkversion_request);
		Window window = dialog.getWindow();
		final Button buttonOk = (Button) window.findViewById(R.id.settingButtonOk);
		final Button buttonCancel = (Button) window.findViewById(R.id.settingButtonCancel);

		// For the request variant, uData must be an ApkUpdateResultData; the cast fails for any
		// other type.
		final ApkUpdateResultData apkUpdateData = (ApkUpdateResultData) uData;
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 下载更新apk
				ApkUpdateManager.apkDownload(apkUpdateData);
				dialog.cancel();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

}
