/*
 * Tests the search screen under Robolectric. It types a word and presses search, waits for the
 * results web view, and plays its page-finished callback so the app pushes results into the page
 * as a javascript: URL. Script calls into the page bridge are made from a separate thread, as a
 * real web view would make them. History is checked through SearchManager and through the tiles
 * that a newly built activity shows. The main activity is launched before every test because the
 * search screen is opened on top of it.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mellario.webapp.search.SearchManager;
import com.mellario.webapp.sessionid.SessionIdManager;
import com.mellario.webapp.view.WaHtmlView;
import com.mellario.webapp.web.WaHtmlJSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

@RunWith(WaHttpRunner.class)
public class WaSearchActivityTest {

	WaSearchActivity mActivity;

	@Before
	public void open() {
		// The search activity runs with the main activity already launched, as it does in the app.
		WaMainActivityTest.launchCurrent();
		mActivity = Robolectric.buildActivity(WaSearchActivity.class).setup().get();
		WaHost.idleFor(100);
	}

	View root() {
		return mActivity.getWindow().getDecorView();
	}

	/** The results page's web view, with the page loaded as the web view reports it. */
	WebView resultsPage() {
		return WaViews.find(root(), WebView.class);
	}

	void search(String word) {
		((TextView) mActivity.findViewById(R.id.searchText)).setText(word);
		mActivity.findViewById(R.id.searchButton).performClick();
		WaHost.idleFor(100);
	}

	/** Waits for the results page and plays the web view finishing the search page. */
	WebView waitForResults() {
		assertTrue(WaHost.waitFor(() -> null != resultsPage(), 10000));
		WebView web = resultsPage();
		// Waits 1.1 s before reporting the page as finished. Only after onPageFinished with the
		// default search URL do the results get loaded into the page as a script call.
		WaHost.idleFor(1100);
		shadowOf(web).getWebViewClient().onPageFinished(web, WaHtmlView.getDefaultSearchUrl());
		WaHost.idleFor(100);
		return web;
	}

	/** Runs a call of the page's script on a thread of its own, as the web view calls the bridge. */
	static void fromPage(Runnable call) throws InterruptedException {
		// The bridge is called off the main thread, like calls coming from page script. join makes
		// the call itself finish first, but anything it posts still has to be waited for.
		Thread t = new Thread(call);
		t.start();
		t.join();
	}

	@Test
	public void searchShowsResultsPageAndJoinsHistory() {
		search("地铁");
		WebView web = waitForResults();
		String call = shadowOf(web).getLastLoadedUrl();
		// The results arrive as a call to onSearchResultCompleted, with the word as its first
		// argument.
		assertTrue(call, call.startsWith("javascript:onSearchResultCompleted('地铁',"));
		assertTrue(call.contains("城市地铁新线开通"));
		assertTrue(WaViews.texts(root()).contains("搜索结果"));
		assertEquals("[地铁]", Arrays.toString(SearchManager.getAllSearchHistory()));
	}

	@Test
	public void blankWordIsIgnoredAndNoResultShowsTheFailView() {
		// A word of only spaces is ignored, so the history view is still shown.
		search("   ");
		assertTrue(WaViews.texts(root()).contains("搜索历史"));
		search("不存在的词");
		assertTrue(WaHost.waitFor(() -> WaViews.texts(root()).contains("没有找到相关内容"), 10000));
	}

	@Test
	public void historyTilesNewestFirstAndATapSearchesThatWord() throws Exception {
		search("地铁");
		assertTrue(WaHost.waitFor(() -> null != resultsPage(), 10000));
		// Keeps the two searches a few milliseconds apart so they do not share a timestamp.
		Thread.sleep(5);
		search("天气");
		assertTrue(WaHost.waitFor(() -> null != SearchManager.getAllSearchHistory() && 2 == SearchManager.getAllSearchHistory().length, 10000));
		// The reply, sent before the history is written, lands on the screen that asked for it.
		WaHost.idleFor(100);
		// The history tiles are built when the activity is created, so a new activity is needed to
		// see both words.
		mActivity = Robolectric.buildActivity(WaSearchActivity.class).setup().get();
		WaHost.idleFor(100);
		TextView first = WaViews.text(root(), "天气");
		TextView second = WaViews.text(root(), "地铁");
		assertNotNull(first);
		// Both tiles share one parent, and the newer word 天气 is its first child.
		assertTrue(first.getParent() == second.getParent()
				&& ((android.view.ViewGroup) first.getParent()).indexOfChild(first) == 0);

		second.performClick();
		WaHost.idleFor(100);
		assertEquals("地铁", ((TextView) mActivity.findViewById(R.id.searchText)).getText().toString());
		assertTrue(shadowOf(waitForResults()).getLastLoadedUrl().contains("城市地铁新线开通"));
	}

	@Test
	public void clearHistoryEmptiesIt() {
		search("地铁");
		assertTrue(WaHost.waitFor(() -> null != SearchManager.getAllSearchHistory(), 10000));
		mActivity = Robolectric.buildActivity(WaSearchActivity.class).setup().get();
		WaHost.idleFor(100);
		WaViews.text(root(), "清除搜索历史").performClick();
		WaHost.idleFor(100);
		assertEquals(null, SearchManager.getAllSearchHistory());
		assertEquals(null, WaViews.text(root(), "地铁"));
	}

	@Test
	public void resultsPageOpensAResultLoadsMoreAndUpdatesColumns() throws Exception {
		search("通知");
		WebView web = waitForResults();
		final WaHtmlJSObject bridge = (WaHtmlJSObject) shadowOf(web).getJavascriptInterface("webapp");

		fromPage(() -> bridge.openNewWebViewWindowFromJS("http://webapp.example/life/4102.html", "停水通知", 1,
				"", "东区明日上午停水", 4102, 0, 0, 0, 41, 0, 0));
		WaHost.idleFor(100);
		Intent detail = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(WaExtDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("停水通知", detail.getStringExtra("ext_detail_title"));
		String url = detail.getStringExtra("ext_detail_url");
		// The detail URL gets from=1, the current session id and a random parameter appended after
		// the page address.
		assertTrue(url, url.startsWith("http://webapp.example/life/4102.html?from=1&sid=" + SessionIdManager.getSessionId() + "&random="));

		fromPage(() -> bridge.onRequestSearchResult("新", 2, 10));
		assertTrue(WaHost.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onSearchResultCompleted('新',"), 10000));
		// Asking from the page for another page of results with word 新 produces another completion
		// call, this one ending in 2 and false.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(",2,false)"));

		fromPage(() -> bridge.requestColumnInfoUpdate("2", "1", "要闻"));
		// A column update requested from the page is acknowledged with
		// onUpdateColumnCompletedForSearch and the column id 2.
		assertTrue(WaHost.waitFor(() -> "javascript:window.onUpdateColumnCompletedForSearch(2)".equals(shadowOf(web).getLastLoadedUrl()), 10000));
	}

	@Test
	public void historyKeepsThirtyWordsAndMovesARepeatToTheTop() throws Exception {
		final WaMainActivityTest.LastMessage handler = new WaMainActivityTest.LastMessage();
		// Searches 31 distinct words, 词0 to 词30, one more than the 30 the history keeps.
		for (int i = 0; i <= 30; i++) {
			handler.last = null;
			SearchManager.search("词" + i, 1, handler);
			assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
			// Waiting for each reply and sleeping 2 ms keeps the searches in order, each at a
			// later time than the one before.
			Thread.sleep(2);
		}
		handler.last = null;
		SearchManager.search("词5", 1, handler);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		String[] history = SearchManager.getAllSearchHistory();
		// The history holds 30 words: the oldest, 词0, has been dropped, and the repeated 词5 has
		// moved to the front instead of being added twice.
		assertEquals(30, history.length);
		assertEquals("词5", history[0]);
		assertTrue(!Arrays.asList(history).contains("词0"));
	}
}
