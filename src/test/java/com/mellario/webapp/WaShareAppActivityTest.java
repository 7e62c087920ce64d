/*
 * Tests the share screen. It is opened with the real intent produced by the main screen's share
 * button, so its data extra matches what the app sends. Target apps are simulated by registering
 * resolve info with the shadow package manager for a given intent; a target that has nothing
 * registered counts as unavailable. Each test checks either the intent that is started or the
 * toast that reports success or failure.
 */
package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.webapp.share.ShareRequestData;
import com.mellario.webapp.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(WaHttpRunner.class)
public class WaShareAppActivityTest {

	WaShareAppActivity mActivity;

	/** The host's part: an app on the phone that takes intent. */
	static void install(Intent intent, String pkg) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		// The activity name is made up from the package name plus .Composer; the tests only check
		// the package and extras of the intent that is started.
		info.activityInfo.name = pkg + ".Composer";
		// Once registered, the package manager resolves this exact intent to the given app, and
		// the share screen treats the target as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Before
	public void open() {
		WaMainActivity main = WaMainActivityTest.launchCurrent().get();
		main.findViewById(R.id.topShare).performClick();
		WaHost.idleFor(100);
		// Reuses the intent the share button started, including its ShareRequestData extra, to
		// build the share activity.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		mActivity = Robolectric.buildActivity(WaShareAppActivity.class, start).setup().get();
	}

	@Test
	public void showsApkUrlAndItsQrCode() {
		assertEquals("http://update.example/apk/webapp.apk", ((TextView) mActivity.findViewById(R.id.shareContent)).getText().toString());
		BitmapDrawable qr = (BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.sharePlanar)).getDrawable();
		// The QR code is drawn as a bitmap from the link shown above it.
		assertNotNull(qr.getBitmap());
	}

	@Test
	public void smsAndMailOpenTheComposersWithTheShareText() {
		install(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), "com.android.mms");
		install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "com.android.email");
		ShareRequestData data = (ShareRequestData) mActivity.getIntent().getSerializableExtra("data");
		mActivity.findViewById(R.id.share_tosms).performClick();
		Intent sms = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		// SMS puts the share content into the sms_body extra, while mail puts it into EXTRA_TEXT.
		assertEquals(data.getContent(), sms.getStringExtra("sms_body"));
		mActivity.findViewById(R.id.share_tomail).performClick();
		Intent mail = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		assertEquals(data.getContent(), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void platformAppTakesTheShareOrTheShareFails() {
		// The intent to register has to match the one the app starts: ACTION_SEND with text/plain,
		// limited to the com.tencent.mm package.
		Intent wechat = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.tencent.mm");
		install(wechat, "com.tencent.mm");
		mActivity.findViewById(R.id.share_toweixin).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		Intent sent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("掌上资讯"));

		mActivity.findViewById(R.id.share_tosina).performClick();
		// Nothing was registered for share_tosina, so that share fails and reports it with a
		// toast.
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatCallbackActivityStartsAndEnds() {
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// The callback activity finishes during setup.
		assertTrue(entry.isFinishing());
	}
}
