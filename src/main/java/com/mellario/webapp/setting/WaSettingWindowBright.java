/*
 * Shows a brightness dialog with a seek bar and a "follow system" check box, previews changes on
 * the dialog's own window and reports the result to the handler. A stored value of -1 means follow
 * the system. The seek bar is offset by SEEKBAR_MIN_PROGRESS, so progress 0 stands for brightness
 * 30 on the 0–255 scale. OK sends SETTING_MESSAGE_WINDOWLIGHT with arg1 1 (follow system) or 0
 * (fixed level) and the chosen brightness in arg2. Cancel sends arg1 -1 and the stored setting in
 * arg2 so the handler can restore the earlier state.
 */
package com.mellario.webapp.setting;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.mellario.webapp.R;
import com.mellario.webapp.WaSettingActivity;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.utils.WaAlertDialogBuilder;

/**
 * 设置窗口屏幕亮度对话框
 * 
 */
public class WaSettingWindowBright {

	/**
	 * Lowest brightness the seek bar can produce; progress p stands for brightness p + 30.
	 */
	static final int SEEKBAR_MIN_PROGRESS = 30;

	public static void show(final Handler handler, final Context context) {
		final AlertDialog dialog = WaAlertDialogBuilder.createDialog(context, R.layout.setting_screenbright);

		final Window window = dialog.getWindow();
		final SeekBar brightSeek = (SeekBar) window.findViewById(R.id.settingBrightSeek);
		final CheckBox checkFollow = (CheckBox) window.findViewById(R.id.settingLightFollowSystem);
		Button buttonOk = (Button) window.findViewById(R.id.settingButtonOk);
		Button buttonCancel = (Button) window.findViewById(R.id.settingButtonCancel);

		int nSettingBright = PreferencesManager.getSettingWindowBright();
		int nSystemBright = 0;

		ContentResolver contentResolver = context.getContentResolver();
		try {
			// If the system value is missing, nSystemBright stays 0, giving progress -30, which
			// SeekBar clamps to 0 (brightness 30).
			nSystemBright = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}

		// Following the system shows the system level on a disabled seek bar, so it cannot be
		// dragged until the box is unchecked.
		if ( -1 == nSettingBright) {
			nSettingBright = nSystemBright;

			checkFollow.setChecked(true);
			brightSeek.setEnabled(false);
		} else {
			checkFollow.setChecked(false);
			brightSeek.setEnabled(true);
		}

		// Example: a stored 130 sets progress 100.
		brightSeek.setProgress(nSettingBright - SEEKBAR_MIN_PROGRESS);
		final int finalSystemBright = nSystemBright;
		brightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags preview; the programmatic setProgress in the check box listener
				// does not override the system brightness restored there.
				if (fromUser) {
					WindowManager.LayoutParams params = window.getAttributes();
					// Example: progress 100 gives 130 / 255 ≈ 0.51 as the window's brightness
					// fraction.
					params.screenBrightness = (progress + SEEKBAR_MIN_PROGRESS) / 255F;
					window.setAttributes(params);
				}
			}
		});

		checkFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					brightSeek.setEnabled(false);
					brightSeek.setProgress(finalSystemBright - SEEKBAR_MIN_PROGRESS);

					WindowManager.LayoutParams params = window.getAttributes();
					// Hands this window's brightness back to the system setting.
					params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
					window.setAttributes(params);
				} else {
					brightSeek.setEnabled(true);
				}
			}
		});

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = Message.obtain(handler, WaSettingActivity.SETTING_MESSAGE_WINDOWLIGHT);
				if (checkFollow.isChecked()) {
					msg.arg1 = 1;
				} else {
					msg.arg1 = 0;
				}
				// arg2 is filled even when following the system, and then carries the seek bar
				// position showing the system level.
				msg.arg2 = brightSeek.getProgress() + SEEKBAR_MIN_PROGRESS;
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 还原窗口亮度
				Message msg = Message.obtain(handler, WaSettingActivity.SETTING_MESSAGE_WINDOWLIGHT);
				msg.arg1 = -1;
				// This is -1 when the stored setting is to follow the system, letting the handler
				// tell that case from a fixed level.
				msg.arg2 = PreferencesManager.getSettingWindowBright();
				handler.sendMessage(msg);
				dialog.cancel();
			}
		});
	}
}
