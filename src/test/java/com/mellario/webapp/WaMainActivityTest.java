package com.mellario.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellario.webapp.preference.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WaMainActivityTest {

	static void collectTexts(View v, ArrayList<String> out) {
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void startShowsTopBarAndOneTabPerColumn() {
		WaMainActivity activity = WaHost.launchMain().get();

		TextView topName = activity.findViewById(R.id.topName);
		assertEquals("掌上资讯", topName.getText().toString());
		ArrayList<String> tabs = new ArrayList<String>();
		collectTexts(activity.findViewById(R.id.bottomView), tabs);
		assertEquals("[公告, 新闻, 服务]", tabs.toString());
		TextView first = (TextView) ((ViewGroup) activity.findViewById(R.id.bottomView)).findViewById(R.id.navigateItemText);
		assertEquals(0xFF7FB12F, first.getCurrentTextColor());
		assertEquals(1001, PreferencesManager.getAppId());
		assertEquals("http://update.example/apk/webapp.apk", PreferencesManager.getApkUrl());
		assertTrue(PreferencesManager.getAppVersion() >= 1);
	}
}
