/*
 * Tests the settings screens under Robolectric: text size, brightness, cache size and clearing,
 * update checks, feedback and about. Each change is made through the real dialogs and then checked
 * three ways: in the shown text, in PreferencesManager and in the window or web view it applies
 * to. The main activity is launched first so a web column exists for the text size change to
 * reach. The cache size is controlled by writing a file of a chosen length under the cache
 * directory.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellario.webapp.preference.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(WaHttpRunner.class)
public class WaSettingActivityTest {

	WaMainActivity mMain;

	@Before
	public void launch() {
		mMain = WaMainActivityTest.launchCurrent().get();
	}

	static void cacheFile(long size) throws Exception {
		// Writes to cacheDir/webviewCache/page, the file the clear-cache test later expects to be
		// gone.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "webviewCache");
		dir.mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(new File(dir, "page"), "rw")) {
			// setLength creates or resizes the file to exactly size bytes without writing any
			// content.
			f.setLength(size);
		}
	}

	WaSettingActivity open() {
		WaSettingActivity activity = Robolectric.buildActivity(WaSettingActivity.class).setup().get();
		// The cache size text fills in asynchronously, so open waits up to five seconds for it
		// before returning.
		WaHost.waitFor(() -> ((TextView) activity.findViewById(R.id.settingClearCacheType)).length() > 0, 5000);
		return activity;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void settingsShowTextSizeCacheSizeAndVersion() throws Exception {
		cacheFile(2048);
		WaSettingActivity activity = open();
		assertEquals("中", text(activity, R.id.settingTextSizeType));
		// 2048 bytes shows as 2.00K, two kilobytes to two decimal places.
		assertEquals("2.00K", text(activity, R.id.settingClearCacheType));
		assertEquals("当前版本：1.0", text(activity, R.id.settingCheckVersionType));
	}

	@Test
	public void cacheOverOneMegabyteShowsM() throws Exception {
		cacheFile(3 * 1024 * 1024);
		// 3 × 1024 × 1024 bytes is exactly three megabytes, shown as 3.00M.
		assertEquals("3.00M", text(open(), R.id.settingClearCacheType));
	}

	@Test
	public void textSizeChoiceIsStoredShownAndAppliedToWebViews() {
		WaMainScreenTest.tapTab(mMain, "新闻");
		WebView web = WaViews.find(mMain.getWindow().getDecorView(), WebView.class);
		WaSettingActivity activity = open();
		activity.findViewById(R.id.settingTextSize).performClick();
		AlertDialog d = dialog();
		CheckBox small = d.getWindow().findViewById(R.id.settingTextSizeSmall);
		small.performClick();
		// The size options behave as a single choice: checking small clears big.
		assertFalse(((CheckBox) d.getWindow().findViewById(R.id.settingTextSizeBig)).isChecked());
		d.getWindow().findViewById(R.id.settingButtonOk).performClick();
		WaHost.idleFor(100);
		assertEquals("小", text(activity, R.id.settingTextSizeType));
		// Choosing small stores 3 and sets SMALLER on the web view already open in the news
		// column.
		assertEquals(3, PreferencesManager.getSettingTextSize());
		assertEquals(WebSettings.TextSize.SMALLER, web.getSettings().getTextSize());
	}

	@Test
	public void brightnessPreviewsSavesAndCancelRestores() {
		WaSettingActivity activity = open();
		activity.findViewById(R.id.settingScreenBright).performClick();
		AlertDialog d = dialog();
		((CheckBox) d.getWindow().findViewById(R.id.settingLightFollowSystem)).setChecked(false);
		SeekBar seek = d.getWindow().findViewById(R.id.settingBrightSeek);
		// The seek bar's maximum is 225.
		assertEquals(225, seek.getMax());
		seek.setProgress(100);
		// Setting the progress alone does not notify the listener in this setup, so the change is
		// delivered by calling it directly.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 100, true);
		// The asserts tie progress 100 to a stored value of 130 and a window brightness of
		// 130/255, about 0.51, applied to the dialog's window while it is open.
		assertEquals(130 / 255f, d.getWindow().getAttributes().screenBrightness, 0.001);
		d.getWindow().findViewById(R.id.settingButtonOk).performClick();
		WaHost.idleFor(100);
		assertEquals(130, PreferencesManager.getSettingWindowBright());
		assertEquals(130 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);

		activity.findViewById(R.id.settingScreenBright).performClick();
		d = dialog();
		shadowOf((SeekBar) d.getWindow().findViewById(R.id.settingBrightSeek)).getOnSeekBarChangeListener()
				.onProgressChanged(d.getWindow().findViewById(R.id.settingBrightSeek), 10, true);
		// Cancel throws away the preview of 10 and restores the saved 130 on both the preference
		// and the activity window.
		d.getWindow().findViewById(R.id.settingButtonCancel).performClick();
		WaHost.idleFor(100);
		assertEquals(130, PreferencesManager.getSettingWindowBright());
		assertEquals(130 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void followSystemBrightnessStoresMinusOne() {
		WaSettingActivity activity = open();
		activity.findViewById(R.id.settingScreenBright).performClick();
		AlertDialog d = dialog();
		((CheckBox) d.getWindow().findViewById(R.id.settingLightFollowSystem)).setChecked(true);
		// While following the system brightness the seek bar is disabled.
		assertFalse(d.getWindow().findViewById(R.id.settingBrightSeek).isEnabled());
		d.getWindow().findViewById(R.id.settingButtonOk).performClick();
		WaHost.idleFor(100);
		// Following the system stores -1 and resets the window to BRIGHTNESS_OVERRIDE_NONE.
		assertEquals(-1, PreferencesManager.getSettingWindowBright());
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void clearCacheDeletesWebViewCache() throws Exception {
		cacheFile(2048);
		WaSettingActivity activity = open();
		activity.findViewById(R.id.settingClearCache).performClick();
		dialog().getWindow().findViewById(R.id.settingButtonOk).performClick();
		// The cache is cleared asynchronously; the size text reaches 0.00K once the file is gone.
		assertTrue(WaHost.waitFor(() -> "0.00K".equals(text(activity, R.id.settingClearCacheType)), 5000));
		assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "webviewCache/page").exists());
	}

	AlertDialog waitForDialog(String text) {
		// A one-element array holds the dialog, because the lambda cannot assign a local variable.
		final AlertDialog[] found = new AlertDialog[1];
		WaHost.waitFor(() -> null != (found[0] = WaApkUpdateTest.dialogWith(text)), 10000);
		return found[0];
	}

	@Test
	public void checkForUpdateShowsCheckingThenLatestOrNewVersion() {
		WaSettingActivity activity = open();
		activity.findViewById(R.id.settingCheckVersion).performClick();
		// The checking dialog is shown as soon as the button is clicked, before any reply has
		// arrived.
		assertNotNull(WaApkUpdateTest.dialogWith("正在检查更新…"));
		assertNotNull(waitForDialog("已是最新版本：1.0啦!"));

		// After PreferencesManager.setApkVersion(1), the same check is expected to find a new
		// version and offer to download it.
		PreferencesManager.setApkVersion(1);
		activity.findViewById(R.id.settingCheckVersion).performClick();
		AlertDialog request = waitForDialog("发现新版本，是否下载？");
		assertNotNull(request);
		request.getWindow().findViewById(R.id.settingButtonOk).performClick();
		// Confirming the download is expected to end with an install request that
		// WaApkUpdateTest.waitForInstall can pick up.
		assertNotNull(WaApkUpdateTest.waitForInstall());
	}

	@Test
	public void feedbackIsRefusedEmptySentAndReset() {
		WaSuggestionActivity activity = Robolectric.buildActivity(WaSuggestionActivity.class).setup().get();
		TextView suggestion = activity.findViewById(R.id.settingSuggestionType1);
		TextView contact = activity.findViewById(R.id.settingSuggestionType2);
		activity.findViewById(R.id.suggestionButtonSubmit).performClick();
		// Submitting with an empty suggestion is refused with a toast and sends nothing.
		assertEquals("请输入意见内容", ShadowToast.getTextOfLatestToast());

		suggestion.setText("希望增加夜间模式");
		contact.setText("user@mail.example");
		activity.findViewById(R.id.suggestionButtonSubmit).performClick();
		assertTrue(WaHost.waitFor(() -> "提交成功，谢谢您的反馈".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// A successful send clears both fields.
		assertEquals("", suggestion.getText().toString());
		assertEquals("", contact.getText().toString());

		suggestion.setText("再试一次");
		contact.setText("13800000000");
		// Reset clears both fields without sending anything.
		activity.findViewById(R.id.suggestionButtonReset).performClick();
		assertEquals("", suggestion.getText().toString());
		assertEquals("", contact.getText().toString());
	}

	@Test
	public void aboutShowsNameAndVersionAndBackCloses() {
		WaSettingActivity settings = open();
		settings.findViewById(R.id.settingAbout).performClick();
		assertEquals(WaAboutActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The about screen is built on its own rather than from the recorded intent, because it
		// only needs to show fixed texts.
		WaAboutActivity about = Robolectric.buildActivity(WaAboutActivity.class).setup().get();
		assertEquals("掌上资讯", text(about, R.id.aboutAppName));
		assertEquals("当前版本：1.0", text(about, R.id.aboutAppVersion));
		about.findViewById(R.id.topBack).performClick();
		assertTrue(about.isFinishing());
	}
}
