/*
 * Robolectric tests for the detail page, which loads the ext_detail_url extra into a WebView under
 * the ext_detail_title extra. open builds the activity through setup and idles briefly so posted
 * start-up work has run. The tests then act through Robolectric shadows: they read the last loaded
 * URL and call the WebView's chrome client, view client and download listener directly. They also
 * collect the activities, services, dialogs and popups started from the page. Rows of the more
 * popup are clicked by index; the tests show rows 0 to 3 as favorite, pictures, favorites list and
 * settings.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellario.webapp.ext.WaExtDetailContentView;
import com.mellario.webapp.favorite.FavoriteManager;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.statistics.StatisticsService;
import com.mellario.webapp.view.WaPopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(WaHttpRunner.class)
public class WaExtDetailActivityTest {

	static final String URL = "http://webapp.example/notice/1023.html";
	static final String TITLE = "关于春节放假安排的通知";

	@Before
	public void launchMain() {
		// Destroys any popup window left from an earlier test before the main screen starts.
		WaPopupWindow.destroyWindow();
		WaMainActivityTest.launchCurrent();
	}

	/**
	 * Returns the controller rather than the activity so tests can drive pause, stop, destroy and
	 * activity results.
	 */
	static ActivityController<WaExtDetailActivity> open(String url, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaExtDetailActivity.class)
				.putExtra("ext_detail_url", url).putExtra("ext_detail_title", title);
		ActivityController<WaExtDetailActivity> controller = Robolectric.buildActivity(WaExtDetailActivity.class, intent).setup();
		WaHost.idleFor(100);
		return controller;
	}

	static WebView web(android.app.Activity a) {
		return WaViews.find(a.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Takes the next started activity off the shadow's queue, so successive calls see the starts
	 * in order.
	 */
	static Intent nextStarted(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void opensTheUrlUnderItsTitleAndBackCloses() {
		WaExtDetailActivity a = open(URL, TITLE).get();
		assertEquals(TITLE, ((TextView) a.findViewById(R.id.ext_top_title)).getText().toString());
		assertEquals(URL, shadowOf(web(a)).getLastLoadedUrl());
		ProgressBar bar = a.findViewById(R.id.progress_horizontal);
		// Progress reported to the chrome client goes straight to the horizontal bar.
		shadowOf(web(a)).getWebChromeClient().onProgressChanged(web(a), 40);
		assertEquals(40, bar.getProgress());
		a.findViewById(R.id.ext_top_back).performClick();
		WaHost.idleFor(100);
		assertTrue(a.isFinishing());

		WaExtDetailActivity b = open(URL, TITLE).get();
		// The back key sent to onKeyDown finishes the page just as the top back button does.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
	}

	/** Whether the page's history poll has a message queued on the main looper. */
	static boolean pollQueued() {
		// Walks the main looper's pending message chain through its mMessages and next fields. A
		// target class name starting with WaExtDetailContentView's name also matches its nested
		// and anonymous handler classes.
		Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
		for (; null != m; m = ReflectionHelpers.getField(m, "next"))
			if (null != m.getTarget() && m.getTarget().getClass().getName().startsWith(WaExtDetailContentView.class.getName()))
				return true;
		return false;
	}

	@Test
	public void closingThePageStopsItsHistoryPoll() {
		ActivityController<WaExtDetailActivity> controller = open(URL, TITLE);
		// After 1500 ms the poll has queued its next message; after destroy and another 1500 ms
		// none may remain.
		WaHost.idleFor(1500);
		assertTrue(pollQueued());
		controller.pause().stop().destroy();
		WaHost.idleFor(1500);
		assertFalse(pollQueued());
	}

	@Test
	public void emptyUrlIsNotLoaded() {
		// An empty URL leaves no loaded URL at all.
		assertNull(shadowOf(web(open("", TITLE).get())).getLastLoadedUrl());
	}

	@Test
	public void shareDialogPostsThroughTheShareService() {
		WaExtDetailActivity a = open(URL, TITLE).get();
		// Registers an app for the smsto: intent so the SMS share has a target.
		WaShareAppActivityTest.install(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), "com.android.mms");
		a.findViewById(R.id.ext_top_share).performClick();
		WaHost.idleFor(100);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int id : new int[] { R.id.share_toweixin, R.id.share_tocircle, R.id.share_tosina,
				R.id.share_totencent, R.id.share_tosms, R.id.share_tomail })
			assertTrue(dialog.getWindow().findViewById(id).isShown());
		dialog.getWindow().findViewById(R.id.share_tosms).performClick();
		Intent sms = nextStarted(a);
		// The SMS body joins the app name, the title and the URL in that order.
		assertEquals("我在看：掌上资讯，链接：" + TITLE + ": " + URL, sms.getStringExtra("sms_body"));
		dialog.getWindow().findViewById(R.id.share_tosina).performClick();
		// Here the share_tosina row ends with the failure toast.
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks the more button, idles so the popup opens, and returns the ListView inside the latest
	 * popup's content.
	 */
	ListView openMore(WaExtDetailActivity a) {
		a.findViewById(R.id.ext_top_more).performClick();
		WaHost.idleFor(100);
		return WaViews.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
	}

	static void clickRow(ListView list, int position) {
		// The row view comes from the adapter, and position is passed as both the position and the
		// id; the idle runs the click's posted work.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		WaHost.idleFor(100);
	}

	@Test
	public void morePopupFavoritesPicturesAndSettings() {
		ActivityController<WaExtDetailActivity> controller = open(URL, TITLE);
		WaExtDetailActivity a = controller.get();
		// Row 0 adds the page to favorites and a second click removes it again.
		clickRow(openMore(a), 0);
		assertTrue(FavoriteManager.isFavorite(URL, TITLE));
		clickRow(openMore(a), 0);
		assertFalse(FavoriteManager.isFavorite(URL, TITLE));

		boolean pictures = PreferencesManager.getSettingHtmlSupportVivid();
		clickRow(openMore(a), 1);
		// Row 1 flips picture loading: blocking network images ends equal to the picture
		// preference read before the click.
		assertEquals(pictures, web(a).getSettings().getBlockNetworkImage());

		clickRow(openMore(a), 2);
		assertEquals(WaFavoriteActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		clickRow(openMore(a), 3);
		Intent settings = nextStarted(a);
		assertEquals(WaSettingActivity.class.getName(), settings.getComponent().getClassName());
		// Brightness 100 is stored before settings returns RESULT_OK, and the window then shows
		// 100 / 255, about 0.392.
		PreferencesManager.setSettingWindowBright(100);
		shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		WaHost.idleFor(100);
		assertEquals(100 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void textSizeAndPicturePreferencesMapOntoTheWebView() {
		// Text size preference 0 maps to LARGEST, and the picture preference off blocks network
		// images.
		PreferencesManager.setSettingTextSize(0);
		PreferencesManager.setSettingHtmlSupportVivid(false);
		WebView web = web(open(URL, TITLE).get());
		assertEquals(WebSettings.TextSize.LARGEST, web.getSettings().getTextSize());
		assertTrue(web.getSettings().getBlockNetworkImage());
	}

	@Test
	public void offlineOverlayReloadsOnceOnline() {
		// Offline at start shows the reload overlay; once back online, a click reloads, and the
		// overlay goes when progress 60 comes in.
		WaMainScreenTest.setOnline(false);
		WaExtDetailActivity a = open(URL, TITLE).get();
		View reload = a.findViewById(R.id.wirlessReload);
		assertTrue(reload.isShown());
		WaMainScreenTest.setOnline(true);
		reload.performClick();
		WaHost.idleFor(100);
		shadowOf(web(a)).getWebChromeClient().onProgressChanged(web(a), 60);
		assertFalse(reload.isShown());
	}

	@Test
	public void telLinkAsksThenDialsAndDownloadsOpenTheBrowser() {
		WaExtDetailActivity a = open(URL, TITLE).get();
		WebView web = web(a);
		// The tel: URL is taken over from the WebView and first asks through a dialog; OK starts
		// ACTION_DIAL with the same URI, read from the application's started activities.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:12345"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getWindow().findViewById(R.id.settingButtonOk).performClick();
		WaHost.idleFor(100);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());

		// A download is handed to an ACTION_VIEW intent for its URL rather than fetched by the
		// page.
		shadowOf(web).getDownloadListener().onDownloadStart("http://webapp.example/files/a.zip", "ua", "", "application/zip", 10);
		WaHost.idleFor(100);
		Intent view = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://webapp.example/files/a.zip", view.getDataString());
	}

	@Test
	public void statisticsReachTheStatisticsService() {
		WaExtDetailActivity a = open(URL, TITLE).get();
		// Opening the favorites list also reports a statistics event through a started service.
		clickRow(openMore(a), 2);
		final Intent[] started = new Intent[1];
		assertTrue(WaHost.waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Starts without extras are skipped, and the loop keeps polling until one with extras
			// turns up.
			if (null != i && null != i.getExtras())
				started[0] = i;
			return null != started[0];
		}, 2000));
		assertEquals(StatisticsService.class.getName(), started[0].getComponent().getClassName());
		// The host's part: Android runs the started service with that intent.
		Robolectric.buildService(StatisticsService.class, started[0]).create().startCommand(0, 1);
		// The event must show up in the recorded statistics as the line this test checks for.
		assertTrue(WaHost.waitFor(() -> WaViews.statistics().contains("10/2//1"), 5000));
	}
}
