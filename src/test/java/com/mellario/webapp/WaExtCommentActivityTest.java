/*
 * Robolectric tests drive the comment screen against the HTTP replies that WaHttpRunner serves.
 * Each test opens the activity for an item id through open, then waits on the adapter row count or
 * the latest toast through WaHost.waitFor. Rows are read back as the visible texts of freshly
 * built row views. Posts are found by their own text, which collect adds last, so positionOf and
 * row still work after a refresh reorders the list. The last tests call CommentManager directly
 * with a LastMessage handler to see which answers reach it.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellario.webapp.comment.CommentFloor;
import com.mellario.webapp.comment.CommentItem;
import com.mellario.webapp.comment.CommentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(WaHttpRunner.class)
public class WaExtCommentActivityTest {

	/**
	 * Set by every call to open, and read by all the helpers below, so after a second open they
	 * all act on the newer screen.
	 */
	WaExtCommentActivity mActivity;

	@Before
	public void launchMain() {
		WaMainActivityTest.launchCurrent();
	}

	/**
	 * setup runs the activity through create, start and resume with the item id and initial count
	 * as extras; the activity is both stored in mActivity and returned.
	 */
	WaExtCommentActivity open(int item, int count) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaExtCommentActivity.class)
				.putExtra("comment_ext_id", item).putExtra("comment_count", count);
		mActivity = Robolectric.buildActivity(WaExtCommentActivity.class, intent).setup().get();
		return mActivity;
	}

	/**
	 * Searched again on each call rather than kept, so it follows mActivity after another open.
	 */
	ListView list() {
		return WaViews.find(mActivity.getWindow().getDecorView(), ListView.class);
	}

	/**
	 * For example, waitForPosts(10) waits for 12 adapter rows; it is false if that count is not
	 * reached within 10 seconds.
	 */
	boolean waitForPosts(int posts) {
		// the pull header and the footer are rows too
		return WaHost.waitFor(() -> list().getAdapter().getCount() == posts + 2, 10000);
	}

	/**
	 * Returns the shown count as text, so callers compare strings such as "13" or parse it
	 * themselves.
	 */
	String count() {
		return ((TextView) mActivity.findViewById(R.id.commentCount)).getText().toString();
	}

	/**
	 * Only the latest toast is compared, so if a later toast replaces the expected one before a
	 * check, the wait times out false.
	 */
	boolean waitForToast(String text) {
		return WaHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** The texts of the post whose own text is given, as its row shows them; the post's text comes last. */
	ArrayList<String> row(String content) {
		// The row is built fresh from the adapter instead of read from the laid-out children, so
		// the post need not be on screen; it is measured at an exact 480 px width with unbounded
		// height before its texts are collected, and the content must be in the list.
		View v = list().getAdapter().getView(positionOf(content), null, list());
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		ArrayList<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	/**
	 * Depth-first walk adding text views in child order; a view or subtree that is not VISIBLE
	 * adds nothing. Only each view's own visibility is checked, not isShown, because rows built by
	 * getView are not attached and isShown would be false for all of them.
	 */
	static void collect(View v, ArrayList<String> out) {
		if (v instanceof TextView && View.VISIBLE == v.getVisibility())
			out.add(((TextView) v).getText().toString());
		if (v instanceof android.view.ViewGroup && View.VISIBLE == v.getVisibility())
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Scans positions 1 to count minus 2, skipping the pull header at 0 and the footer at the end,
	 * and compares each row's last collected text; returns the first match or -1, so position 1
	 * means the newest post directly under the header.
	 */
	int positionOf(String content) {
		for (int p = 1; p < list().getAdapter().getCount() - 1; p++) {
			ArrayList<String> texts = new ArrayList<String>();
			collect(list().getAdapter().getView(p, null, list()), texts);
			if (!texts.isEmpty() && content.equals(texts.get(texts.size() - 1)))
				return p;
		}
		return -1;
	}

	/**
	 * Drags the list down, then releases it at (100, 500) so the refresh starts.
	 */
	void pullToRefresh() {
		WaMainScreenTest.pull(list());
		WaViews.touch(list(), MotionEvent.ACTION_UP, 100, 500);
		// The header bounces back on a background thread until its 600 ms animation ends.
		WaHost.passTime(1000);
	}

	void write(String text) {
		((TextView) mActivity.findViewById(R.id.commentText)).setText(text);
		mActivity.findViewById(R.id.submitComment).performClick();
		// The idle runs the work the click posts, so a refusal toast for empty or too-long text is
		// already shown when the caller reads it.
		WaHost.idleFor(100);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void opensTheNewestPostsWithTheirFloorsAndTheCount() {
		// Item 2100 loads ten posts while its count reads 13, three more than the first page
		// holds.
		open(2100, 0);
		assertTrue(waitForPosts(10));
		assertTrue(WaHost.waitFor(() -> "13".equals(count()), 5000));
		assertEquals("[掌上资讯, 2026-12-15 12:00, 长沙网友, 期待下一条线]", row("期待下一条线").toString());
		// A post that quotes earlier floors shows them inside its own row, with the expand link in
		// place of the hidden floor, whose text stays out until expanded.
		ArrayList<String> quoting = row("希望再加开几趟车");
		assertTrue(quoting.toString(), quoting.containsAll(java.util.Arrays.asList(
				"地铁终于开通了，上班方便多了", "同意楼上，早上能多睡半小时", "显示隐藏的楼层", "高峰期避开就好")));
		assertFalse(quoting.contains("就是人有点多"));

		// Drawn as the screen shows it, the quoted floors and the expand link are not covered by their frames.
		list().setSelection(positionOf("希望再加开几趟车"));
		WaHost.idleFor(100);
		View screen = mActivity.getWindow().getDecorView();
		// NATIVE graphics mode makes Robolectric draw real pixels, so the ARGB_8888 bitmap of the
		// whole decor view can be inspected by drawn.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		assertTrue(drawn(bitmap, WaViews.text(list(), "地铁终于开通了，上班方便多了")));
		assertTrue(drawn(bitmap, WaViews.text(list(), "显示隐藏的楼层")));
	}

	/** Whether some pixel where the text view lies is as dark as its text. */
	static boolean drawn(Bitmap bitmap, View text) {
		int[] at = new int[2];
		// The window location uses the same coordinates as the decor-view bitmap; the loops below
		// clip to the bitmap, so a partly off-screen view is checked only where it is drawn.
		text.getLocationInWindow(at);
		for (int x = Math.max(0, at[0]); x < Math.min(bitmap.getWidth(), at[0] + text.getWidth()); x++)
			for (int y = Math.max(0, at[1]); y < Math.min(bitmap.getHeight(), at[1] + text.getHeight()); y++) {
				int c = bitmap.getPixel(x, y);
				// A pixel counts as text when its channels sum below 400: black sums to 0 and
				// passes, white sums to 765 and fails, so a light frame drawn over the text leaves
				// no passing pixel.
				if (Color.red(c) + Color.green(c) + Color.blue(c) < 400)
					return true;
			}
		return false;
	}

	@Test
	public void itemWithoutCommentsToastsEmpty() {
		// Item 2101 has no posts, so only the toast is checked.
		open(2101, 0);
		assertTrue(waitForToast("暂无评论"));
	}

	@Test
	public void failedLoadShowsItsFailureText() {
		// Item 9999 makes the load fail; the failure text appears both as a toast and inside the
		// list.
		open(9999, 0);
		assertTrue(waitForToast("加载失败"));
		assertTrue(WaViews.texts(list()).contains("加载失败"));
	}

	@Test
	public void pullRefreshAddsNewerPostsAndLoadMoreAppendsOlderOnes() {
		// Item 2102 starts with three posts and nothing newer, so the first pull reports no new
		// comments.
		open(2102, 0);
		assertTrue(waitForPosts(3));
		pullToRefresh();
		assertTrue(waitForToast("没有新评论"));

		mActivity.findViewById(R.id.writeCommentTips).performClick();
		write("刚刚坐过，很快");
		assertTrue(waitForToast("评论成功"));
		pullToRefresh();
		assertTrue(waitForToast("已刷新"));
		assertTrue(waitForPosts(4));
		// After the second refresh the new post is at position 1, the first row below the header.
		assertEquals(1, positionOf("刚刚坐过，很快"));

		open(2100, 0);
		assertTrue(waitForPosts(10));
		// Selecting the last row and reporting an idle scroll state directly runs the list's
		// load-more check, which appends the three older posts and brings the rows from 10 to 13.
		list().setSelection(list().getAdapter().getCount() - 1);
		WaHost.idleFor(100);
		((com.mellario.webapp.ext.comment.WaExtCommentListView) list()).onScrollStateChanged(list(),
				android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(waitForPosts(13));
		assertTrue(positionOf("地铁终于开通了，上班方便多了") > 0);
	}

	@Test
	public void replyWithAnUnknownCodeEndsTheRefresh() {
		open(2102, 0);
		assertTrue(WaHost.waitFor(() -> positionOf("车厢很干净") > 0, 10000));
		// The reply for the comment endpoint is replaced through a system property with one whose
		// code is 300; the refresh must still end, with the failure toast.
		System.setProperty("stub.reply/comment", "{\"tag\":\"SDFQ34RKL\",\"sessionidOk\":true,\"code\":300}");
		pullToRefresh();
		assertTrue(waitForToast("刷新失败"));
	}

	@Test
	public void hiddenFloorsAreFetchedAndShownInOrder() {
		open(2100, 0);
		assertTrue(waitForPosts(10));
		int position = positionOf("希望再加开几趟车");
		list().setSelection(position);
		WaHost.idleFor(100);
		// Clicking the expand link fetches the hidden floor; the wait passes once that floor's
		// text shows in the row.
		WaViews.text(list(), "显示隐藏的楼层").performClick();
		assertTrue(WaHost.waitFor(() -> row("希望再加开几趟车").contains("就是人有点多"), 10000));
		ArrayList<String> floors = row("希望再加开几趟车");
		assertFalse(floors.contains("显示隐藏的楼层"));
		// The fetched floor is placed between its neighbours in floor order, and the expand link
		// is gone.
		assertTrue(floors.indexOf("同意楼上，早上能多睡半小时") < floors.indexOf("就是人有点多"));
		assertTrue(floors.indexOf("就是人有点多") < floors.indexOf("高峰期避开就好"));
	}

	/**
	 * Scrolls the post into view and takes its laid-out child, whose index is its position minus
	 * the first visible position. It then calls the long-click listener directly and returns the
	 * content of the popup that opens, the context menu.
	 */
	View longPress(String content) {
		int position = positionOf(content);
		list().setSelection(position);
		WaHost.idleFor(100);
		View row = list().getChildAt(position - list().getFirstVisiblePosition());
		list().getOnItemLongClickListener().onItemLongClick(list(), row, position, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void longPressCopiesAPostOrRepliesToIt() {
		open(2102, 0);
		assertTrue(WaHost.waitFor(() -> positionOf("车厢很干净") > 0, 10000));
		longPress("车厢很干净").findViewById(R.id.contextMenuCopy).performClick();
		WaHost.idleFor(100);
		ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("车厢很干净", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());

		longPress("车厢很干净").findViewById(R.id.contextMenuReply).performClick();
		WaHost.idleFor(100);
		// Reply switches the writing panel's title; after a refresh the reply's row shows the post
		// it quotes.
		assertEquals("回复评论", ((TextView) mActivity.findViewById(R.id.commentTitle)).getText().toString());
		write("确实干净");
		assertTrue(waitForToast("评论成功"));
		pullToRefresh();
		assertTrue(WaHost.waitFor(() -> positionOf("确实干净") > 0, 10000));
		assertTrue(row("确实干净").contains("车厢很干净"));
	}

	@Test
	public void newCommentIsRefusedEmptyOrTooLongAndCountsWhenSent() {
		open(2102, 0);
		// The count must be a positive number matching [1-9]\d* before it is kept, so parseInt
		// below does not fail.
		assertTrue(WaHost.waitFor(() -> count().matches("[1-9]\\d*"), 10000));
		final String before = count();
		mActivity.findViewById(R.id.writeCommentTips).performClick();
		assertEquals("发表评论", ((TextView) mActivity.findViewById(R.id.commentTitle)).getText().toString());
		write("");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// 801 copies of one character, one over the 800 limit; both refusals show their toasts at
		// once and are read without waiting.
		write(new String(new char[801]).replace('\0', '好'));
		assertEquals("评论不能超过800字", ShadowToast.getTextOfLatestToast());
		write("我也来说两句");
		assertTrue(waitForToast("评论成功"));
		// For example, a count of "3" before posting must read "4" afterwards.
		assertTrue(WaHost.waitFor(() -> String.valueOf(Integer.parseInt(before) + 1).equals(count()), 5000));
	}

	@Test
	public void hideButtonGoesAtTheFirstMissingFloor() {
		// Floors 1, 2 and 5 are quoted while 3 and 4 are hidden, so the expand entry (type 2) goes
		// in at index 2, right after floor 2 where the gap starts, making four entries.
		CommentItem item = new CommentItem();
		ArrayList<CommentFloor> floors = new ArrayList<CommentFloor>();
		for (int n : new int[] { 1, 2, 5 }) {
			CommentFloor f = new CommentFloor();
			f.setType(1);
			f.setNumber(n);
			floors.add(f);
		}
		item.setReferenceFloors(floors);
		item.setHideFloors(new long[] { 3, 4 });
		item.checkShouldAddHideButton();
		assertEquals(2, item.getReferenceFloors().get(2).getType());
		assertEquals(4, item.getReferenceFloors().size());
	}

	@Test
	public void floorsAnswerWithoutQuotedOrReturnedFloorsStillEndsTheExpand() {
		final WaMainActivityTest.LastMessage handler = new WaMainActivityTest.LastMessage();
		// A real load first gives CommentManager this handler, which the floor answers below
		// report to.
		CommentManager.getInstance().getComment(2100, 0L, 10, 0, handler);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		CommentItem unquoted = new CommentItem();
		unquoted.setBlockId(5);
		unquoted.setHideFloors(new long[] { 1 });
		CommentManager.getInstance().onCommentFloorFinish(
				"{\"bid\":5,\"f\":[{\"n\":1,\"c\":\"一楼\",\"r\":\"长沙\",\"t\":\"2026-12-15 12:00\",\"cid\":9}]}", unquoted);
		// An item with no floor list gets the returned floor as its only entry.
		assertEquals(1, unquoted.getReferenceFloors().size());

		CommentItem quoted = new CommentItem();
		quoted.setBlockId(6);
		quoted.setReferenceFloors(new ArrayList<CommentFloor>());
		quoted.setHideFloors(new long[] { 2 });
		// An empty floor array for an item with an empty floor list still sends message 8197
		// carrying the item, so the expand ends.
		CommentManager.getInstance().onCommentFloorFinish("{\"bid\":6,\"f\":[]}", quoted);
		WaHost.idleFor(100);
		assertEquals(8197, handler.last.what);
		assertEquals(quoted, handler.last.obj);
	}

	@Test
	public void destroyBeforeAnyRequestDoesNotThrow() {
		// getInstance makes sure an instance exists, then it is destroyed before any request is
		// made.
		CommentManager.getInstance();
		CommentManager.destroy();
	}

	@Test
	public void replyForAnotherItemAndLoadTypeIsIgnored() {
		final WaMainActivityTest.LastMessage handler = new WaMainActivityTest.LastMessage();
		CommentManager.getInstance().getComment(2100, 0L, 10, 0, handler);
		assertTrue(WaHost.waitFor(() -> null != handler.last, 10000));
		// Cleared first, so any message the mismatched reply posts would show up.
		handler.last = null;
		// The reply names item 7 and load type 2 while the call was for item 2100 with load type
		// 0, so nothing reaches the handler.
		CommentManager.getInstance().onCommentGetFinish(
				"{\"itemid\":7,\"loadtype\":2,\"count\":1,\"offset\":0,\"posts\":[]}", 2100, 0, 0L);
		WaHost.idleFor(100);
		assertNull(handler.last);
	}
}
