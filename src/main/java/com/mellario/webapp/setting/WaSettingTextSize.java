/*
 * Lets the user pick one of four text sizes with check boxes that behave as a radio group, and
 * reports the choice to the handler. The stored setting preselects a box, each box's click
 * listener checks itself and unchecks the other three, and OK maps the checked box to a code in
 * arg1 of SETTING_MESSAGE_TEXTSIZE. Codes run from 0 for the largest size to 3 for the smallest,
 * the same scale read from PreferencesManager.getSettingTextSize.
 */
package com.mellario.webapp.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.mellario.webapp.R;
import com.mellario.webapp.WaSettingActivity;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.utils.WaAlertDialogBuilder;

/**
 * 设置显示字体大小的对话框
 * 
 */
public class WaSettingTextSize {

	public static void show(final Handler handler, final Context context) {
		final AlertDialog dialog = WaAlertDialogBuilder.createDialog(context, R.layout.setting_textsize);
		Window window = dialog.getWindow();
		final CheckBox big = (CheckBox) window.findViewById(R.id.settingTextSizeBig);
		final CheckBox veryBig = (CheckBox) window.findViewById(R.id.settingTextSizeVeryBig);
		final CheckBox medium = (CheckBox) window.findViewById(R.id.settingTextSizeMedium);
		final CheckBox small = (CheckBox) window.findViewById(R.id.settingTextSizeSmall);
		Button buttonOk = (Button) window.findViewById(R.id.settingButtonOk);
		Button buttonCancel = (Button) window.findViewById(R.id.settingButtonCancel);

		// A stored value outside 0–3 leaves every box unchecked.
		switch (PreferencesManager.getSettingTextSize()) {
		case 0:
			veryBig.setChecked(true);
			break;
		case 1:
			big.setChecked(true);
			break;
		case 2:
			medium.setChecked(true);
			break;
		case 3:
			small.setChecked(true);
			break;
		default:
			break;
		}

		big.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-checking the clicked box keeps it selected when the user clicks a box that
				// was already checked, which would otherwise toggle it off.
				big.setChecked(true);

				small.setChecked(false);
				medium.setChecked(false);
				veryBig.setChecked(false);
			}
		});

		veryBig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				veryBig.setChecked(true);

				big.setChecked(false);
				small.setChecked(false);
				medium.setChecked(false);
			}
		});

		medium.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				medium.setChecked(true);

				big.setChecked(false);
				small.setChecked(false);
				veryBig.setChecked(false);
			}
		});

		small.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				small.setChecked(true);

				big.setChecked(false);
				medium.setChecked(false);
				veryBig.setChecked(false);
			}
		});

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = Message.obtain(handler, WaSettingActivity.SETTING_MESSAGE_TEXTSIZE);
				// Boxes are tested from largest to smallest; if none is checked (stored value
				// outside 0–3 and no click), the code falls through to 3.
				if (veryBig.isChecked()) {
					msg.arg1 = 0;
				} else if (big.isChecked()) {
					msg.arg1 = 1;
				} else if (medium.isChecked()) {
					msg.arg1 = 2;
				} else {
					msg.arg1 = 3;
				}
				handler.sendMessage(msg);
				// The dialog sends the code but does not store the preference itself.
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
