/*
 * Shows the About screen: the app name, and a version line made of a label string followed by
 * PreferencesManager.getApkUserVersion(), with no concatenation separator. It reports the screen's
 * resume and pause to MobclickAgent and tells PushAgent the app started. The top back view only
 * finishes this activity.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mellario.webapp.main.WaUtils;
import com.mellario.webapp.preference.PreferencesManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * About screen: the app name and its version.
 */
public class WaAboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView; Android throws once content has
        // been added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about);
        WaUtils.setWindowBright(getWindow());
        // Called on every creation of this screen, not only at process start.
        PushAgent.getInstance(this).onAppStart();

        ((TextView) findViewById(R.id.aboutAppName)).setText(R.string.AppName);
        ((TextView) findViewById(R.id.aboutAppVersion)).setText(
                getString(R.string.setting_checkversion_now) + PreferencesManager.getApkUserVersion());
        // Finishing pops this screen, so the user returns to whatever activity started it.
        findViewById(R.id.topBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WaAboutActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume report here is matched by the pause report in onPause, so the two calls
        // bracket the time the screen is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }
}
