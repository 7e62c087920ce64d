/*
 * Drives the main screen under Robolectric by tapping bottom tabs, touching the announcement list,
 * playing the web view's callbacks and pressing back. After each action it checks what is shown,
 * which intent is started and which statistics rows are stored. Every test starts from a freshly
 * launched main activity, with any leftover popup window destroyed first. Helpers search under the
 * decor view, so a column's list or web view reads as null while another column is shown. Each
 * touch is followed by WaHost.idleFor so posted work runs before the asserts, and network loads
 * are awaited with WaHost.waitFor and a timeout.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mellario.webapp.favorite.FavoriteManager;
import com.mellario.webapp.imagecycle.WaViewPager;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.share.ShareRequestData;
import com.mellario.webapp.view.WaAnnouncementView;
import com.mellario.webapp.view.WaPopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(WaHttpRunner.class)
public class WaMainScreenTest {

	ActivityController<WaMainActivity> mController;
	WaMainActivity mActivity;

	@Before
	public void launch() {
		// The popup is closed before launching so one left open by an earlier test cannot carry
		// over into this one.
		WaPopupWindow.destroyWindow();
		mController = WaMainActivityTest.launchCurrent();
		mActivity = mController.get();
	}

	View root() {
		return mActivity.getWindow().getDecorView();
	}

	void tapTab(String title) {
		tapTab(mActivity, title);
	}

	static void tapTab(WaMainActivity activity, String title) {
		// The tab's title text view sits two levels below the tappable tab item, so the tap goes
		// to its grandparent. The lookup only searches under bottomView and only finds shown
		// views.
		View item = (View) WaViews.text(activity.findViewById(R.id.bottomView), title).getParent().getParent();
		WaViews.tap(item);
		// Gives the column switch 100 ms to run its posted work before the caller asserts.
		WaHost.idleFor(100);
	}

	WebView webView() {
		return WaViews.find(root(), WebView.class);
	}

	ListView announcementList() {
		WaAnnouncementView view = WaViews.find(root(), WaAnnouncementView.class);
		// Returns null whenever the announcement view is not shown, for example while a web column
		// is selected. Tests use this to tell which column is active.
		return null == view ? null : WaViews.find(view, ListView.class);
	}

	Intent nextStarted() {
		// Takes intents off the application's queue of started activities one at a time, and
		// returns null once nothing more was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Marks both the mobile and the Wi-Fi network as connected or as disconnected, so the app's
	 * connectivity check cannot find a working network through either type.
	 */
	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.DetailedState state = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** A finger pulling the list down from a row, held there. */
	static void pull(ListView list) {
		// Selecting row 1 and then scrolling back by 200 px leaves the header at the top, so the
		// later moves pull the list from its start.
		list.setSelection(1);
		WaHost.idleFor(100);
		list.scrollListBy(-200);
		WaHost.idleFor(100);
		// Sends a DOWN at y 200 and then MOVEs at 300, 400 and 500, a 300 px pull. No UP is sent,
		// so the finger stays down until the caller releases it.
		for (int y = 200; y <= 500; y += 100)
			WaViews.touch(list, y == 200 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y);
	}

	/** A finger down and up in the middle of a row of the list. */
	static void tapRow(ListView list, View row) {
		// Both events use the row's centre in list coordinates: half its width across, and its top
		// plus half its height down.
		WaViews.touch(list, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		WaViews.touch(list, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
		WaHost.idleFor(200);
	}

	boolean waitForRows(int rows) {
		// Polls for up to ten seconds. The list is looked up again on every poll because it is
		// only present while the announcement column is shown.
		return WaHost.waitFor(() -> null != announcementList() && announcementList().getAdapter().getCount() == rows, 10000);
	}

	void pressBack() {
		// Calls onKeyDown directly rather than dispatching the key, so only the activity's own
		// back handling is exercised.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		WaHost.idleFor(100);
	}

	@Test
	public void tappingTabsSwitchesColumnsAndCountsTheSwitch() {
		assertNotNull(announcementList());
		tapTab("新闻");
		assertNull(announcementList());
		assertEquals("http://webapp.example/news/index.html", shadowOf(webView()).getLastLoadedUrl());
		tapTab("公告");
		assertNotNull(announcementList());
		// Statistics rows read as eventType/sourceType/sourceData/count. Going to the news column
		// and back is expected to leave one row with sourceData 1 and one with sourceData 2, each
		// counted once.
		assertTrue(WaHost.waitFor(() -> WaViews.statistics().contains("3/1/1/1"), 5000));
		assertTrue(WaViews.statistics().contains("3/1/2/1"));
	}

	@Test
	public void announcementsShowBannerAndListAndOpenDetails() {
		// header, pager, 15 items, footer
		assertTrue(waitForRows(18));
		final WaViewPager pager = WaViews.find(root(), WaViewPager.class);
		// The banner fills in asynchronously, so the test waits until the pager holds its three
		// pictures before reading the bottom title.
		assertTrue(WaHost.waitFor(() -> pager.advPics.size() == 3, 10000));
		assertEquals("冬季安全出行", pager.mBottomTitle.getText().toString());
		assertTrue(WaViews.texts(root()).contains("关于春节放假安排的通知"));
		assertTrue(WaViews.texts(root()).contains("2026-12-15 09:00"));
		ListView list = announcementList();
		View row = WaViews.text(list, "关于春节放假安排的通知");
		// The text view is nested inside its row, so the loop climbs until it reaches the direct
		// child of the list that the tap must hit.
		while (row.getParent() != list)
			row = (View) row.getParent();
		final android.widget.ImageView picture = WaViews.find(row, android.widget.ImageView.class);
		// Row pictures arrive after the text does, so the test waits for the drawable to be set.
		assertTrue(WaHost.waitFor(() -> null != picture.getDrawable(), 5000));

		tapRow(list, row);
		Intent detail = nextStarted();
		assertEquals(WaExtDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://webapp.example/notice/1023.html", detail.getStringExtra("ext_detail_url"));
		assertEquals("关于春节放假安排的通知", detail.getStringExtra("ext_detail_title"));

		// With the first banner showing, a tap on the pager opens that banner's own page and
		// title.
		WaViews.tap(pager);
		detail = nextStarted();
		assertEquals("http://webapp.example/banner/900.html", detail.getStringExtra("ext_detail_url"));
		assertEquals("冬季安全出行", detail.getStringExtra("ext_detail_title"));
	}

	@Test
	public void tapOnTheLoadingRowOpensNothing() {
		assertTrue(waitForRows(18));
		ListView list = announcementList();
		list.setSelection(16);
		WaHost.idleFor(100);
		// Of the 18 adapter positions, 0 is the header, 1 the pager, 2 to 16 the items and 17 the
		// loading footer. The footer's child index is therefore 17 minus the first visible
		// position.
		View footer = list.getChildAt(17 - list.getFirstVisiblePosition());
		tapRow(list, footer);
		assertNull(nextStarted());
	}

	@Test
	public void loadMoreAppendsOlderItemsAndPullToRefreshReplacesTheList() {
		assertTrue(waitForRows(18));
		ListView list = announcementList();
		// The list scrolled to its end comes to rest (the framework's call at the end of a fling).
		list.setSelection(16);
		WaHost.idleFor(100);
		((com.mellario.webapp.base.WaBaseListView) list).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Reaching the end loads one more page, and 18 rows become 26, so eight older items are
		// appended.
		assertTrue(waitForRows(26));
		assertTrue(WaViews.texts(root()).size() > 0);

		pull(list);
		// Releasing the pull at the same point where it was held starts the refresh.
		WaViews.touch(list, MotionEvent.ACTION_UP, 100, 500);
		WaHost.runFrames(1000);
		// The refresh replaces the list rather than adding to it, so the count returns to 18.
		assertTrue(waitForRows(18));
	}

	@Test
	public void failedAnnouncementRequestEndsRefreshAndLoading() {
		assertTrue(waitForRows(18));
		ListView list = announcementList();
		pull(list);
		// While the finger holds the pull, the header reads 松开刷新.
		assertTrue(WaViews.texts(list).contains("松开刷新"));
		// Dispatches the push event with the code the test uses for a failed announcement request;
		// the header should then fall back to 下拉刷新.
		com.mellario.webapp.main.WaBinder.dispatchPushEvent(4171, null, 0);
		WaHost.idleFor(100);
		assertFalse(WaViews.texts(list).contains("松开刷新"));
		assertTrue(WaViews.texts(list).contains("下拉刷新"));
	}

	@Test
	public void webColumnBackKeyGoesBackInThePage() {
		tapTab("新闻");
		WebView web = webView();
		// The web view's part: the column page starts (the app clears the history before it),
		// then a link on it is followed.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://webapp.example/news/index.html", null);
		// Builds a two-entry history, the index page and then an article, so going back has a page
		// to return to.
		shadowOf(web).pushEntryToHistory("http://webapp.example/news/index.html");
		shadowOf(web).pushEntryToHistory("http://webapp.example/news/2100.html");
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://webapp.example/news/2100.html", null);
		pressBack();
		assertEquals("http://webapp.example/news/index.html", web.getUrl());
		// When back is taken by the page, no exit prompt toast appears.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void webColumnDownloadOpensTheBrowser() {
		tapTab("新闻");
		// The download callback is called directly with a zip URL, and the app is expected to hand
		// that URL to an ACTION_VIEW intent.
		shadowOf(webView()).getDownloadListener().onDownloadStart("http://webapp.example/files/a.zip", "ua", "", "application/zip", 10);
		WaHost.idleFor(100);
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://webapp.example/files/a.zip", view.getDataString());
	}

	@Test
	public void telLinkAsksThenDials() {
		tapTab("新闻");
		WebView web = webView();
		// Returning true means the app handles the tel: link itself and shows a confirmation
		// dialog instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:12345"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(WaViews.texts(dialog.getWindow().getDecorView()).contains("确定拨打12345吗？"));
		dialog.getWindow().findViewById(R.id.settingButtonOk).performClick();
		WaHost.idleFor(100);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());
		assertFalse(dialog.isShowing());

		// The second round cancels the dialog; it must close without starting any activity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:12345");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getWindow().findViewById(R.id.settingButtonCancel).performClick();
		WaHost.idleFor(100);
		assertFalse(dialog.isShowing());
		assertNull(nextStarted());
	}

	@Test
	public void offlineColumnShowsReloadAndReloadOpensTheSameColumn() {
		setOnline(false);
		tapTab("新闻");
		// wirlessReload is looked up from the activity once and then reused for both columns.
		View reload = mActivity.findViewById(R.id.wirlessReload);
		assertTrue(reload.isShown());
		// Connectivity is restored before the click, so the reload finds a network and reopens the
		// news column.
		setOnline(true);
		reload.performClick();
		WaHost.idleFor(100);
		assertFalse(reload.isShown());
		assertEquals("http://webapp.example/news/index.html", shadowOf(webView()).getLastLoadedUrl());

		setOnline(false);
		tapTab("公告");
		assertTrue(reload.isShown());
		// With no network, the announcement column shows only the reload view and no list.
		assertNull(announcementList());
		setOnline(true);
		reload.performClick();
		WaHost.idleFor(100);
		assertNotNull(announcementList());
	}

	@Test
	public void topBarOpensSearchAndShare() {
		mActivity.findViewById(R.id.topSearch).performClick();
		WaHost.idleFor(100);
		assertEquals(WaSearchActivity.class.getName(), nextStarted().getComponent().getClassName());
		mActivity.findViewById(R.id.topShare).performClick();
		WaHost.idleFor(100);
		Intent share = nextStarted();
		assertEquals(WaShareAppActivity.class.getName(), share.getComponent().getClassName());
		ShareRequestData data = (ShareRequestData) share.getSerializableExtra("data");
		// The share intent carries a ShareRequestData; its content text ends with the same open
		// link as its URL.
		assertEquals("http://webapp.example/open?aid=1001&cid=-1&type=1", data.getUrl());
		assertEquals("掌上资讯", data.getTitle());
		assertTrue(data.getContent().endsWith("http://webapp.example/open?aid=1001&cid=-1&type=1"));
	}

	ListView openMore() {
		mActivity.findViewById(R.id.topMore).performClick();
		WaHost.idleFor(100);
		// The more menu opens as a PopupWindow; its rows are read from the latest popup's content
		// view.
		return WaViews.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
	}

	void clickRow(ListView list, int position) {
		// Builds a fresh row view from the adapter and clicks that position directly, without
		// needing the popup to lay out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		WaHost.idleFor(100);
	}

	@Test
	public void morePopupOffersFavoriteOnlyForAWebPage() {
		ListView rows = openMore();
		// On the announcement column the menu has 3 rows, and row 1 opens the favorites list.
		assertEquals(3, rows.getAdapter().getCount());
		clickRow(rows, 1);
		assertEquals(WaFavoriteActivity.class.getName(), nextStarted().getComponent().getClassName());

		tapTab("新闻");
		rows = openMore();
		// On a web column there are 4 rows: 0 toggles the favorite, 1 toggles pictures and 3 opens
		// settings.
		assertEquals(4, rows.getAdapter().getCount());
		clickRow(rows, 0);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(FavoriteManager.isFavorite("http://webapp.example/news/index.html", "新闻"));
		rows = openMore();
		// Once the page is a favorite, row 0 relabels itself 取消收藏, and clicking it again removes
		// the favorite.
		assertEquals("取消收藏", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_text)).getText().toString());
		clickRow(rows, 0);
		assertFalse(FavoriteManager.isFavorite("http://webapp.example/news/index.html", "新闻"));

		boolean pictures = PreferencesManager.getSettingHtmlSupportVivid();
		rows = openMore();
		clickRow(rows, 1);
		assertEquals(!pictures, PreferencesManager.getSettingHtmlSupportVivid());
		// Images are blocked exactly when pictures end up off. If pictures was true before the
		// toggle, the setting turns false and getBlockNetworkImage returns true.
		assertEquals(pictures, webView().getSettings().getBlockNetworkImage());

		rows = openMore();
		clickRow(rows, 3);
		assertEquals(WaSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void backKeyAsksFirstThenFinishesWithinTwoSeconds() {
		pressBack();
		// The first back only shows a toast, so the activity keeps running.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.isFinishing());
		pressBack();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void secondBackAfterTwoSecondsAsksAgain() {
		pressBack();
		// Moving the recorded first press 2.5 s into the past puts the second press outside the
		// two-second window, so it asks again instead of finishing.
		mActivity.mlExitTime -= 2500;
		pressBack();
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void exitAfterFifteenSecondsUploadsAllStatistics() {
		assertTrue(WaHost.waitFor(() -> !WaViews.statistics().isEmpty(), 5000));
		// Backdating the start time by 20 s makes the session longer than the fifteen seconds the
		// test name refers to.
		mActivity.mlAppStartTime -= 20000;
		mController.pause().stop().destroy();
		// Stored rows are expected to be uploaded and removed, so the database ends up empty.
		assertTrue(WaHost.waitFor(() -> WaViews.statistics().isEmpty(), 10000));
	}

	@Test
	public void shortUseKeepsStatisticsOnExit() {
		assertTrue(WaHost.waitFor(() -> !WaViews.statistics().isEmpty(), 5000));
		mController.pause().stop().destroy();
		// The condition is never true, so this simply waits two seconds to give any upload time to
		// happen.
		WaHost.waitFor(() -> false, 2000);
		assertFalse(WaViews.statistics().isEmpty());
	}
}
