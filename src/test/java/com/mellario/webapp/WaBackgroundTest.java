/*
 * Covers background work driven by the main screen: statistics rows and their upload, the HTTP
 * request pool's handling of repeated and dropped requests, the statistics Base64 codec, terminal
 * network type, push clicks, and the page's picture upload. A local ServerSocket stands in for the
 * server in the pool test so the test controls when each reply arrives. Time passes through
 * WaHost.idleFor and WaHost.waitFor, which run the app's loopers.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.main.WaBinder;
import com.mellario.webapp.pool.WaHttpRequest;
import com.mellario.webapp.sessionid.SessionIdManager;
import com.mellario.webapp.statistics.StatisticsDatabase;
import com.mellario.webapp.statistics.StatisticsRecord;
import com.mellario.webapp.statistics.StatisticsService;
import com.mellario.webapp.utils.WaTerminalInfo;
import com.syravia.codec.binary.Base64Codec;
import com.syravia.codec.binary.Base64Dic;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(WaHttpRunner.class)
public class WaBackgroundTest {

	/**
	 * Statistics rows are slash-separated text; a prefix match finds a row whatever its later
	 * fields are.
	 */
	static boolean hasRow(String prefix) {
		for (String row : WaViews.statistics())
			if (row.startsWith(prefix))
				return true;
		return false;
	}

	@Test
	public void intervalUploadSendsTheRowsAndTheServerAcceptsThem() {
		WaMainActivityTest.launchCurrent();
		// The launch itself adds a row starting with 1/1/.
		assertTrue(WaHost.waitFor(() -> hasRow("1/1/"), 5000));
		// Advances five minutes so the interval upload fires; accepted rows are then removed from
		// the table.
		WaHost.idleFor(5 * 60 * 1000);
		assertTrue(WaHost.waitFor(() -> WaViews.statistics().isEmpty(), 10000));
	}

	@Test
	public void refusedUploadKeepsTheRows() {
		WaMainActivityTest.launchCurrent();
		assertTrue(WaHost.waitFor(() -> hasRow("1/1/"), 5000));
		// Waits for a session fetch in flight, then holds a session the server never issued.
		assertNotNull(SessionIdManager.getSessionId());
		// A session id the server did not issue, valid for 600, so the upload is refused.
		SessionIdManager.getInstance().updateSIdAndValidTime("unknown", 600);
		WaHost.idleFor(5 * 60 * 1000);
		// The condition never holds; this gives the refused upload two more seconds to finish
		// before the rows are checked.
		WaHost.waitFor(() -> false, 2000);
		assertTrue(hasRow("1/1/"));
	}

	@Test
	public void columnAndFunctionClicksAddToTheCountOfTheirRow() {
		WaMainActivityTest.launchCurrent();
		// Two identical events must merge into one row whose last field counts them, giving
		// 3/1/2/2.
		WaBinder.dispatchStatisticsEvent(12291, new WaBinder.BinderData().setInt(2));
		WaBinder.dispatchStatisticsEvent(12291, new WaBinder.BinderData().setInt(2));
		WaBinder.dispatchStatisticsEvent(12292, null);
		WaBinder.dispatchStatisticsEvent(12292, null);
		// Unlike the events above, these stay two separate rows of 2/1/5/1 with a count of 1 each.
		WaBinder.dispatchStatisticsEvent(12290, new WaBinder.BinderData().setLong(5));
		WaBinder.dispatchStatisticsEvent(12290, new WaBinder.BinderData().setLong(5));
		assertTrue(WaHost.waitFor(() -> WaViews.statistics().contains("3/1/2/2")
				&& WaViews.statistics().contains("10/1//2"), 5000));
		assertEquals(2, Collections.frequency(WaViews.statistics(), "2/1/5/1"));
	}

	@Test
	public void sendAllInANewProcessUploadsTheRowsOfAnEarlierRun() {
		WaMainActivityTest.launchCurrent();
		assertTrue(WaHost.waitFor(() -> hasRow("1/1/"), 5000));
		// Starts from a fresh process state while the rows of the earlier launch stay in the
		// table.
		WaHost.newProcess();
		Robolectric.buildService(StatisticsService.class).create().get().sendAllStatistics();
		assertTrue(WaHost.waitFor(() -> WaViews.statistics().isEmpty(), 10000));
	}

	/** The next connection to the server, taken while the app's loopers run. */
	static Socket accept(ServerSocket server) throws Exception {
		// accept blocks, so it runs on its own thread while waitFor keeps the app's loopers
		// turning.
		FutureTask<Socket> next = new FutureTask<Socket>(server::accept);
		new Thread(next).start();
		WaHost.waitFor(next::isDone, 6000);
		// waitFor gives up after 6000 ms, and get then fails within one second if no connection
		// came.
		return next.get(1, TimeUnit.SECONDS);
	}

	/** Reads one request from the socket and answers it with {}. */
	static void answer(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		int length = 0;
		// Reads header lines up to the blank line; "content-length:" is 15 characters, so
		// substring(15) is the number.
		for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		// Reads the body so the client has finished sending before the reply is written.
		in.read(new char[length]);
		// Connection: close and a length of 2 let the client read exactly {} and stop.
		s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".getBytes("UTF-8"));
		s.close();
	}

	@Test
	public void sameRequestWhileOneRunsGetsItsOwnResultAndFinishDropsARunningOne() throws Exception {
		WaMainActivityTest.launchCurrent();
		// Port 0 picks a free port, and the backlog of 5 covers the few connections made here.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("localhost"))) {
			server.setSoTimeout(5000);
			String url = "http://localhost:" + server.getLocalPort() + "/";
			WaJson json = WaJson.newWaJson();
			WaMainActivityTest.LastMessage first = new WaMainActivityTest.LastMessage();
			WaMainActivityTest.LastMessage second = new WaMainActivityTest.LastMessage();
			WaHttpRequest.invoke(url, json, first, 256, 1);
			Socket running = accept(server);
			// Same url and same WaJson as the running request, but a different tag, 2.
			WaHttpRequest.invoke(url, json, second, 256, 2);
			// Waits 300 ms so the second request has had time to be handled while the first still
			// runs.
			WaHost.waitFor(() -> false, 300);
			answer(running);
			assertTrue(WaHost.waitFor(() -> null != first.last, 5000));
			// Each caller gets a reply carrying its own tag: 1 here, 2 for the second.
			assertEquals(1, first.last.arg1);
			// The second request opens its own connection only after the first is answered.
			answer(accept(server));
			assertTrue(WaHost.waitFor(() -> null != second.last, 5000));
			assertEquals(2, second.last.arg1);

			WaMainActivityTest.LastMessage dropped = new WaMainActivityTest.LastMessage();
			WaHttpRequest.invoke(url, WaJson.newWaJson(), dropped, 256, 3);
			running = accept(server);
			// finish() is called while request 3 is still waiting for its reply.
			WaHttpRequest.finish();
			WaHost.waitFor(() -> false, 300);
			// The reply arrives after finish(), so request 3's caller must not hear of it.
			answer(running);
			WaMainActivityTest.LastMessage next = new WaMainActivityTest.LastMessage();
			// A new request after finish() must still work.
			WaHttpRequest.invoke(url, WaJson.newWaJson(), next, 256, 4);
			answer(accept(server));
			assertTrue(WaHost.waitFor(() -> null != next.last, 5000));
			assertNull(dropped.last);
		}
	}

	@Test
	public void statisticsCodecEncodesHighBytesAndEverySixBitValue() throws Exception {
		// Includes 0x80 and 0xff so a signed-byte slip would show, along with bytes that produce
		// the high six-bit values.
		byte[] bytes = { 0x00, (byte) 0x80, (byte) 0xff, (byte) 0xfb, (byte) 0xff, (byte) 0xbf };
		// The default codec must match java.util.Base64; ISO-8859-1 maps each output byte to one
		// char.
		assertEquals(Base64.getEncoder().encodeToString(bytes), new String(new Base64Codec().encode(bytes), "ISO-8859-1"));
		// A codec built with a Base64Dic is checked only for round-tripping, not against the
		// standard alphabet.
		Base64Codec info = new Base64Codec(new Base64Dic(""));
		assertArrayEquals(bytes, info.decode(info.encode(bytes)));
	}

	@Test
	public void terminalInfoCountsHspaAsThreeG() {
		Context app = RuntimeEnvironment.getApplication();
		WaTerminalInfo.init(app);
		// HSPA is set after init, so getNetworkAccess must read the type when called.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals(WaTerminalInfo.NETWORK_STANDARD_3G, WaTerminalInfo.getNetworkAccess());
	}

	@Test
	public void recordsOlderThanTheUploadWindowAreNotSent() throws Exception {
		WaHost.newProcess();
		StatisticsDatabase db = new StatisticsDatabase(RuntimeEnvironment.getApplication());
		// A record written now, then queried from two later points in time.
		db.insertRecord(new StatisticsRecord(1, 1, "old", 1, 1));
		long now = System.currentTimeMillis();
		assertEquals(1, db.getAllEventRecords(now, 2).size());
		// 3600001 ms is one hour and one millisecond later, so the record falls outside a one-hour
		// window and is not returned.
		assertEquals(0, db.getAllEventRecords(now + 3600001L, 2).size());
	}

	static UMessage message(String url, String title) {
		UMessage msg = new UMessage();
		// custom carries the page url and title the page title, as the push handling reads them.
		msg.custom = url;
		msg.title = title;
		return msg;
	}

	@Test
	public void pushClickOpensTheDetailPageAndTheMainScreenWhenItIsNotRunning() {
		WaHost.newProcess();
		// With no running task, a click starts both the main screen and the detail page.
		PushAgent.getInstance(RuntimeEnvironment.getApplication()).clickMessage(message("http://webapp.example/notice/1001.html", "系统升级维护公告"));
		// The latest start comes first.
		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(WaExtDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://webapp.example/notice/1001.html", detail.getStringExtra("ext_detail_url"));
		assertEquals("系统升级维护公告", detail.getStringExtra("ext_detail_title"));

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), WaMainActivity.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Reports a task whose base activity is the main screen, so the app counts as running.
		shadowOf(am).setTasks(Collections.singletonList(task));
		PushAgent.getInstance(RuntimeEnvironment.getApplication()).clickMessage(message("http://webapp.example/notice/1002.html", "新版客户端上线"));
		detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaExtDetailActivity.class.getName(), detail.getComponent().getClassName());
		// With the app running, only the detail page is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The host's part: the gallery's provider, which knows where a picked picture is stored. */
	public static class Gallery extends WaMediaProvider {
		/**
		 * Set by the test before the provider is queried.
		 */
		static String sPath;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers any query with one _data row, the column UpdatePictureCompress.queryData
			// reads.
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { sPath });
			return c;
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void pagePictureUploadHandsTheCompressedCopyToThePage() throws Exception {
		ActivityController<WaMainActivity> controller = WaMainActivityTest.launchCurrent();
		WaMainActivity main = controller.get();
		WaMainScreenTest.tapTab(main, "新闻");
		// The news tab holds the WebView whose chrome client handles the page's file chooser.
		WebView web = WaViews.find(main.getWindow().getDecorView(), WebView.class);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		final Uri[][] got = new Uri[1][];
		final boolean[] answered = new boolean[1];
		ValueCallback<Uri[]> page = value -> { got[0] = value; answered[0] = true; };

		// true means the client kept the page's callback and started the chooser.
		assertTrue(chrome.onShowFileChooser(web, page, null));
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		// 4161 is the request code WaHtmlWebChromeClient starts the chooser with.
		assertEquals(4161, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

		File picture = new File(main.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// 40x30 is below MAX_SIDE, so no subsampling is needed; only the re-encode copy is
			// tested.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.sPath = picture.getAbsolutePath();
		// Registers Gallery under the authority used in the result Uri below.
		Robolectric.buildContentProvider(Gallery.class).create("gallery.example");
		// This Uri is not a document Uri, so the path lookup goes through the provider query.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery.example/images/7")));
		assertNotNull(got[0]);
		File upload = new File(got[0][0].getPath());
		// The upload_ prefix is TEMP_PREFIX, so the page got the compressed copy, not the picked
		// file.
		assertTrue(upload.getName().startsWith("upload_"));
		assertTrue(upload.exists());

		// Cleared so the cancel below must deliver a fresh call.
		answered[0] = false;
		chrome.onShowFileChooser(web, page, null);
		chooser = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(answered[0]);
		// A cancelled chooser still answers the page, with null.
		assertNull(got[0]);

		controller.pause().stop().destroy();
		// The test expects destroying the main activity to delete the upload copy.
		assertFalse(upload.exists());
	}
}
