/*
 * Robolectric tests for the main screen's start-up: the splash, tabs built from stored or updated
 * columns, and the update and session calls made through WebUpdateManager and SessionIdManager
 * against the replies WaHttpRunner serves. launchCurrent and LastMessage are shared with the other
 * screen tests. launchCurrent brings the app to a started state with nothing newer to fetch.
 * LastMessage keeps the message an update call posts, so a test can wait on it and read what, arg1
 * and arg2. Replies are replaced per endpoint by setting stub.reply/ system properties.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.webapp.database.ColumnData;
import com.mellario.webapp.database.DbDataManager;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.sessionid.SessionIdManager;
import com.mellario.webapp.update.web.WebUpdateManager;
import com.mellario.webapp.web.BaseWidgetInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(WaHttpRunner.class)
public class WaMainActivityTest {

	/**
	 * Depth-first like collect, but needs isShown, so only attached views with every parent
	 * visible count; hidden groups are still walked and simply add nothing.
	 */
	static ArrayList<String> texts(View v, ArrayList<String> out) {
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/**
	 * Reads the bottom bar's tab texts as one string, such as "[公告, 新闻, 服务]".
	 */
	static String tabs(WaMainActivity activity) {
		return texts(activity.findViewById(R.id.bottomView), new ArrayList<String>()).toString();
	}

	static String columnTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		// Titles come straight from the database in the order DbDataManager returns them.
		for (ColumnData c : DbDataManager.getColumns())
			titles.add(c.getPageTitle());
		return titles.toString();
	}

	/** Starts the main screen with the app data and the apk current, so no start-up update changes it. */
	static ActivityController<WaMainActivity> launchCurrent() {
		ActivityController<WaMainActivity> controller = WaHost.startMain();
		// Versions 3 and 2 are stored as current so the start-up checks find nothing newer; the
		// 3000 ms idle then gets past the splash.
		PreferencesManager.setAppVersion(3);
		PreferencesManager.setApkVersion(2);
		WaHost.idleFor(3000);
		// The "up to date" replies to the start-up checks still select the first column again.
		WaHost.waitFor(() -> false, 1000);
		return controller;
	}

	/** A handler that keeps the last message it got. */
	static class LastMessage extends Handler {
		/**
		 * Cleared to null by tests before each new call, so a non-null value means a fresh answer.
		 */
		Message last;

		LastMessage() {
			// Bound to the main looper, so messages are handled as the test idles that looper.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// A copy is kept because the looper recycles the original once handleMessage returns.
			last = Message.obtain(msg);
		}
	}

	@Test
	public void startShowsTopBarAndOneTabPerColumn() {
		WaMainActivity activity = launchCurrent().get();

		TextView topName = activity.findViewById(R.id.topName);
		assertEquals("掌上资讯", topName.getText().toString());
		assertEquals("[公告, 新闻, 服务]", tabs(activity));
		TextView first = activity.findViewById(R.id.bottomView).findViewById(R.id.navigateItemText);
		// The first tab is drawn in the selected color; the app id and apk URL come from the
		// start-up reply.
		assertEquals(0xFF7FB12F, first.getCurrentTextColor());
		assertEquals(1001, PreferencesManager.getAppId());
		assertEquals("http://update.example/apk/webapp.apk", PreferencesManager.getApkUrl());
	}

	@Test
	public void laterStartWithNothingNewerShowsTheStoredTabs() {
		// The second launch reads the tabs from storage instead of building them from a fresh
		// update.
		launchCurrent().pause().stop().destroy();
		WaMainActivity activity = launchCurrent().get();
		assertEquals("[公告, 新闻, 服务]", tabs(activity));
		TextView first = activity.findViewById(R.id.bottomView).findViewById(R.id.navigateItemText);
		assertEquals(0xFF7FB12F, first.getCurrentTextColor());
	}

	@Test
	public void columnAsThePageReadsItCarriesItsWidgetStyles() throws Exception {
		launchCurrent();
		// The column's data field is itself a JSON string, so it is parsed twice.
		JSONObject imported = new JSONObject(new JSONObject(DbDataManager.getColumnData(2, 1)).getString("data"));
		JSONObject widget = imported.getJSONArray("widgets").getJSONObject(0);
		assertFalse(widget.getString("style_local").isEmpty());
		assertFalse(widget.getString("style_name").isEmpty());

		// As a later start reads it from the database.
		DbDataManager.clearCacheData();
		JSONObject stored = new JSONObject(new JSONObject(DbDataManager.getColumnData(2, 1)).getString("data"));
		assertEquals("http://webapp.example/style/list.zip", stored.getJSONArray("rows").getJSONObject(0).getString("style"));
	}

	@Test
	public void splashHoldsUntilThreeSecondsAfterStart() {
		// Started without launchCurrent, the top bar is missing until 3000 ms have passed.
		WaMainActivity activity = WaHost.startMain().get();
		assertEquals(null, activity.findViewById(R.id.topName));
		WaHost.idleFor(3000);
		assertNotNull(activity.findViewById(R.id.topName));
	}

	@Test
	public void startUpUpdateRebuildsTabsFromServerData() {
		// launchMain does not mark the versions current, so the start-up update replaces the tabs
		// with four server columns and stores app version 2.
		final WaMainActivity activity = WaHost.launchMain().get();
		assertTrue(WaHost.waitFor(() -> "[公告, 要闻, 生活, 视频]".equals(tabs(activity)), 10000));
		assertEquals(2, PreferencesManager.getAppVersion());
	}

	@Test
	public void upToDateAppDataLeavesColumns() {
		launchCurrent();
		final LastMessage handler = new LastMessage();
		WebUpdateManager.updateApp(handler);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		// An up-to-date answer is message 4117 with arg1 0, and the stored columns stay as they
		// were.
		assertEquals(4117, handler.last.what);
		assertEquals(0, handler.last.arg1);
		assertEquals("[公告, 新闻, 服务]", columnTitles());
	}

	@Test
	public void malformedUpdateRepliesAreReportedAsErrors() {
		launchCurrent();
		final LastMessage handler = new LastMessage();
		// Each endpoint gets a bad reply in turn (not JSON, empty, JSON without data), and each
		// call still answers, with arg1 -1.
		System.setProperty("stub.reply/appinfo", "not json");
		WebUpdateManager.updateApp(handler);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		assertEquals(-1, handler.last.arg1);

		handler.last = null;
		System.setProperty("stub.reply/columnupdate", "");
		WebUpdateManager.updateColumn(2, 1, 0, handler, 0);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		assertEquals(4123, handler.last.what);
		assertEquals(-1, handler.last.arg1);

		handler.last = null;
		System.setProperty("stub.reply/widgetupdate", "{\"tag\":\"SDFQ34RKL\",\"sessionidOk\":true}");
		WebUpdateManager.updateWidget(2, 21, 2, 4, 1, handler);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		assertEquals(4121, handler.last.what);
		assertEquals(-1, handler.last.arg1);
	}

	@Test
	public void sessionIdComesFromServerAndIsResetWhenRefused() {
		launchCurrent();
		String sid = SessionIdManager.getSessionId();
		assertNotNull(sid);
		assertEquals(32, sid.length());

		// An unknown session id valid for 600 is refused on the next request, which fetches a new
		// id unlike both the old and the unknown one.
		SessionIdManager.getInstance().updateSIdAndValidTime("unknown", 600);
		final LastMessage handler = new LastMessage();
		WebUpdateManager.updateApp(handler);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		String next = SessionIdManager.getSessionId();
		assertNotEquals("unknown", next);
		assertNotEquals(sid, next);
	}

	@Test
	public void widgetPageIsStoredAndPastTheLastPageToastsNoMore() {
		launchCurrent();
		WaBinder.dispatchPopEvent(4121, new WaBinder.BinderData().setObject(new BaseWidgetInfo(2, 21, 2, 4, 1)), 0);
		// The page is read only once the reply is in: a read before it would race the app's cache.
		WaHost.waitFor(() -> false, 3000);
		// The page reads back from the database with the last argument 2.
		assertTrue(DbDataManager.getWidgetData(2, 21, 2, 4, 2).contains("社区义诊活动"));

		// With the third argument 3 the reply has nothing more, so only the toast follows;
		// String.valueOf keeps a null toast from failing equals.
		WaBinder.dispatchPopEvent(4121, new WaBinder.BinderData().setObject(new BaseWidgetInfo(2, 21, 3, 4, 1)), 0);
		assertTrue(WaHost.waitFor(() -> "没有更多内容啦!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
	}

	@Test
	public void columnUpdateStoresTheColumnAndAnswers4123() {
		launchCurrent();
		// Before the update column 2 at version 1 lacks the headline; afterwards the cache is
		// cleared so the check reads the stored column 2 at version 2.
		assertTrue(!DbDataManager.getColumnData(2, 1).contains("城市地铁新线开通"));
		final LastMessage handler = new LastMessage();
		WebUpdateManager.updateColumn(2, 1, 0, handler, 0);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		assertEquals(4123, handler.last.what);
		// arg1 1 and arg2 2 come with 4123 when the column was updated.
		assertEquals(1, handler.last.arg1);
		assertEquals(2, handler.last.arg2);
		DbDataManager.clearCacheData();
		assertTrue(DbDataManager.getColumnData(2, 2).contains("城市地铁新线开通"));
	}
}
