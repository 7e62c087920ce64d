/*
 * Exercises the apk update flow end to end: the update check, the new-version prompt, the download
 * with retry and resume, the install intent, and the finished notification. Helpers find the shown
 * dialog by its text and poll started activities for an install intent while WaHost lets the app's
 * loopers run.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.update.apk.ApkUpdateManager;
import com.mellario.webapp.update.apk.ApkUpdateResultData;
import com.mellario.webapp.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(WaHttpRunner.class)
public class WaApkUpdateTest {

	/**
	 * Recorded as the download url of a stored partial file, so the download is treated as a
	 * continuation.
	 */
	static final String APK_URL = "https://update.example/apk/webapp-2.apk";

	/**
	 * The expected apk bytes, read from the folder named by the stub.dir system property.
	 */
	static byte[] serverApk() throws Exception {
		return Files.readAllBytes(new File(System.getProperty("stub.dir"), "data/apk/webapp-2.apk").toPath());
	}

	/**
	 * Returns only a dialog that is still showing and has the text somewhere in its view tree;
	 * otherwise null.
	 */
	static AlertDialog dialogWith(String text) {
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs())
			if (d.isShowing() && WaViews.texts(d.getWindow().getDecorView()).contains(text))
				return (AlertDialog) d;
		return null;
	}

	static Intent waitForInstall() {
		final Intent[] found = new Intent[1];
		// Each poll consumes one started activity and keeps the first one whose type is the apk
		// MIME type; others are dropped.
		WaHost.waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (null != i && "application/vnd.android.package-archive".equals(i.getType()))
				found[0] = i;
			return null != found[0];
		}, 20000);
		return found[0];
	}

	/** Starts the app against a newer apk and answers OK on the start-up dialog. */
	static void acceptNewerApk() {
		WaHost.launchMain();
		// Waits for the prompt before clicking, because the update check answers asynchronously.
		assertTrue(WaHost.waitFor(() -> null != dialogWith("有新版本可以下载，是否现在更新？"), 10000));
		dialogWith("有新版本可以下载，是否现在更新？").getWindow().findViewById(R.id.settingButtonOk).performClick();
	}

	@Test
	public void newerApkAsksThenDownloadsAndInstalls() throws Exception {
		acceptNewerApk();
		Intent install = waitForInstall();
		// Downloads land in the package update folder under this fixed file name.
		File apk = new File(IOUtils.getPackageUpdateFolder(), "掌上资讯2.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		// A byte-for-byte match proves the whole file was written, not only its start.
		assertArrayEquals(serverApk(), Files.readAllBytes(apk.toPath()));

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polled, because the notification's ticker changes to the finished text only after the
		// download completes.
		assertTrue(WaHost.waitFor(() -> null != shadowOf(nm).getNotification(1314)
				&& "下载完成，点击安装".equals(String.valueOf(shadowOf(nm).getNotification(1314).tickerText)), 5000));
		Notification done = shadowOf(nm).getNotification(1314);
		// Tapping the notification must open the same apk file as the install intent.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("file://" + apk.getAbsolutePath(), open.getDataString());
	}

	@Test
	public void downloadCutOnceIsRetriedIntoTheWholeFile() throws Exception {
		// Makes the served download break once; the assertion below shows the property is cleared
		// after being used.
		System.setProperty("stub.cutApk", "once");
		acceptNewerApk();
		Intent install = waitForInstall();
		assertNull(System.getProperty("stub.cutApk"));
		File apk = new File(IOUtils.getPackageUpdateFolder(), "掌上资讯2.apk");
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		assertArrayEquals(serverApk(), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void currentApkShowsNoDialog() {
		WaMainActivityTest.launchCurrent();
		// The condition never holds, so this waits the full 3000 ms to give a wrongly shown dialog
		// time to appear.
		WaHost.waitFor(() -> false, 3000);
		assertNull(dialogWith("有新版本可以下载，是否现在更新？"));
	}

	/** A part of the newer apk that an earlier run left in folder, recorded as the app records it. */
	static void storePartial(File folder, int type) throws Exception {
		// 20000 bytes of value 7 differ from the real apk, so the final file reveals whether the
		// download resumed from them.
		byte[] head = new byte[20000];
		Arrays.fill(head, (byte) 7);
		Files.write(new File(folder, "掌上资讯2.apk.dt").toPath(), head);
		PreferencesManager.setApkDownloadUrl(APK_URL);
		PreferencesManager.setApkDownloadPath(folder.getAbsolutePath());
		// 0 marks the package folder and 1 external storage, as the two tests below use them.
		PreferencesManager.setApkDownloadPathType(type);
	}

	/** Checks for the newer apk, downloads it and checks that it went on from the stored part. */
	static void assertResumedOnto(File apk) throws Exception {
		// An older stored version makes the check report an update, which shows up as arg1 1.
		PreferencesManager.setApkVersion(1);
		final WaMainActivityTest.LastMessage check = new WaMainActivityTest.LastMessage();
		ApkUpdateManager.apkUpdateCheck(0, check);
		assertTrue(WaHost.waitFor(() -> null != check.last, 10000));
		assertEquals(1, check.last.arg1);
		ApkUpdateManager.apkDownload((ApkUpdateResultData) check.last.obj);
		Intent install = waitForInstall();
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		byte[] expected = serverApk();
		// If the download resumed at byte 20000, the first 20000 bytes stay 7 and the rest match
		// the server file; a fresh download would overwrite them.
		Arrays.fill(expected, 0, 20000, (byte) 7);
		assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void storedPartialFileIsResumedFromItsLength() throws Exception {
		WaMainActivityTest.launchCurrent();
		File folder = IOUtils.getPackageUpdateFolder();
		storePartial(folder, 0);
		assertResumedOnto(new File(folder, "掌上资讯2.apk"));
	}

	@Test
	public void partialFileOnExternalStorageIsCopiedToThePhoneAndResumed() throws Exception {
		WaMainActivityTest.launchCurrent();
		// The part is stored on external storage with type 1, but the finished file is expected in
		// the package folder.
		storePartial(IOUtils.getExternalUpdateFolder(), 1);
		assertResumedOnto(new File(IOUtils.getPackageUpdateFolder(), "掌上资讯2.apk"));
		// After the move the stored path type is back to 0, the package folder.
		assertEquals(0, PreferencesManager.getApkDownloadPathType());
	}

	@Test
	public void malformedCheckReplyReportsAFailure() {
		WaMainActivityTest.launchCurrent();
		final WaMainActivityTest.LastMessage check = new WaMainActivityTest.LastMessage();
		// Overrides the update reply with one lacking the update fields; the check must then
		// report -1.
		System.setProperty("stub.reply/apkupdate", "{\"tag\":\"SDFQ34RKL\",\"sessionidOk\":true,\"code\":302}");
		ApkUpdateManager.apkUpdateCheck(0, check);
		assertTrue(WaHost.waitFor(() -> null != check.last, 10000));
		assertEquals(-1, check.last.arg1);
	}
}
