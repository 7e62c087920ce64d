/*
 * Asks the user to confirm clearing the cache. OK sends SETTING_MESSAGE_CLEARCACHE to the handler
 * and closes the dialog; the clearing is left to whoever handles that message.
 */
package com.mellario.webapp.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mellario.webapp.R;
import com.mellario.webapp.WaSettingActivity;
import com.mellario.webapp.utils.WaAlertDialogBuilder;

public class WaSettingClearCache {

	public static void show(final Handler handler, final Context context) {
		final AlertDialog dialog = WaAlertDialogBuilder.createDialog(context, R.layout.setting_clearcache);
		Window window = dialog.getWindow();

		Button buttonOk = (Button) window.findViewById(R.id.settingButtonOk);
		Button buttonCancel = (Button) window.findViewById(R.id.settingButtonCancel);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送清除缓存的消息
				handler.sendEmptyMessage(WaSettingActivity.SETTING_MESSAGE_CLEARCACHE);
				dialog.cancel();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog, so the handler never learns the request was
				// declined.
				dialog.cancel();
			}
		});
	}
}
