/*
 * Robolectric tests for the favorites list, which shows FavoriteManager's entries newest first, or
 * an empty text when there are none. Each test begins as a new process, adds favorites straight
 * through FavoriteManager, and only then opens the activity and reads or taps its rows. Long
 * presses call the list's listener and then click rows of the popup menu that opens.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mellario.webapp.favorite.FavoriteManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(WaHttpRunner.class)
public class WaFavoriteActivityTest {

	@Before
	public void newProcess() {
		WaHost.newProcess();
	}

	WaFavoriteActivity open() {
		WaFavoriteActivity activity = Robolectric.buildActivity(WaFavoriteActivity.class).setup().get();
		WaHost.idleFor(100);
		return activity;
	}

	/**
	 * The 5 ms sleep gives the two entries different times, so newest first reads [乙, 甲].
	 */
	static void addTwo() throws InterruptedException {
		FavoriteManager.addFavorite("http://webapp.example/a.html", "甲");
		Thread.sleep(5);
		FavoriteManager.addFavorite("http://webapp.example/b.html", "乙");
	}

	/**
	 * Returns the view showing the empty text, or null when that text is not shown.
	 */
	static View emptyView(WaFavoriteActivity activity) {
		return WaViews.text(activity.getWindow().getDecorView(), "还没有收藏内容");
	}

	@Test
	public void listShowsNewestFirstOrTheEmptyView() throws Exception {
		// Opened before anything is added, the list shows the empty text.
		assertTrue(null != emptyView(open()));
		addTwo();
		WaFavoriteActivity activity = open();
		ListView list = WaViews.find(activity.getWindow().getDecorView(), ListView.class);
		assertEquals("[乙, 甲]", WaViews.texts(list).toString());
		assertEquals(null, emptyView(activity));
	}

	@Test
	public void tapOpensTheDetailPage() throws Exception {
		addTwo();
		ListView list = WaViews.find(open().getWindow().getDecorView(), ListView.class);
		// Row 1 is the older entry; the started detail page gets its URL and title in the
		// ext_detail extras.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaExtDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://webapp.example/a.html", intent.getStringExtra("ext_detail_url"));
		assertEquals("甲", intent.getStringExtra("ext_detail_title"));
	}

	/**
	 * Calls the long-click listener directly and returns the content of the popup it opens.
	 */
	View longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void longPressDeletesOneThenTheLastBringsTheEmptyView() throws Exception {
		addTwo();
		WaFavoriteActivity activity = open();
		ListView list = WaViews.find(activity.getWindow().getDecorView(), ListView.class);
		// Row 0 is the newest entry, so the b.html favorite is the one deleted.
		longPress(list, 0).findViewById(R.id.contextFavoriteDelete).performClick();
		WaHost.idleFor(100);
		assertEquals("[甲]", WaViews.texts(list).toString());
		assertFalse(FavoriteManager.isFavorite("http://webapp.example/b.html", "乙"));
		longPress(list, 0).findViewById(R.id.contextFavoriteDelete).performClick();
		WaHost.idleFor(100);
		assertTrue(null != emptyView(activity));
	}

	@Test
	public void deleteAllEmptiesTheList() throws Exception {
		addTwo();
		WaFavoriteActivity activity = open();
		ListView list = WaViews.find(activity.getWindow().getDecorView(), ListView.class);
		// Delete all clears every favorite from whichever row it is opened on.
		longPress(list, 1).findViewById(R.id.contextFavoriteDeleteAll).performClick();
		WaHost.idleFor(100);
		assertEquals(0, FavoriteManager.getAllFavorites().size());
		assertTrue(null != emptyView(activity));
	}

	@Test
	public void backCloses() {
		WaFavoriteActivity activity = open();
		activity.findViewById(R.id.topBack).performClick();
		WaHost.idleFor(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addingTheSameFavoriteTwiceKeepsOneRowOnTop() throws Exception {
		addTwo();
		Thread.sleep(5);
		// Re-adding a.html after the sleep keeps two entries and moves it to the top; a null URL
		// is not reported as a favorite.
		FavoriteManager.addFavorite("http://webapp.example/a.html", "甲");
		List<com.mellario.webapp.base.WaFavoriteData> all = FavoriteManager.getAllFavorites();
		assertEquals(2, all.size());
		assertEquals("甲", all.get(0).getTitle());
		assertFalse(FavoriteManager.isFavorite(null, "甲"));
	}
}
