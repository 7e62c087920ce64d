/*
 * Runs the settings screen: it shows the saved text size, the WebView cache size and the installed
 * version, and it opens dialogs or other activities for each setting row. mHandler is passed to
 * every dialog and to the update check. Its cases update labels, save choices through
 * PreferencesManager, change window brightness, or start background work. The cache size is
 * counted on an AsyncTask when the screen is created. Clearing runs a second task, and its finish
 * message starts a fresh count, so the shown size follows each clear.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mellario.webapp.main.WaUtils;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.setting.WaSettingCheckVersion;
import com.mellario.webapp.setting.WaSettingClearCache;
import com.mellario.webapp.setting.WaSettingTextSize;
import com.mellario.webapp.setting.WaSettingWindowBright;
import com.mellario.webapp.update.apk.ApkUpdateManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

public class WaSettingActivity extends Activity {

    Context mContext;

    /**
     * Handler message codes are SETTING_MESSAGE_START plus offsets 1 to 7. The base keeps them
     * apart from the small literal code used for the update-check response.
     */
    private static final int SETTING_MESSAGE_START = 0x2000;
    public static final int SETTING_MESSAGE_TEXTSIZE = SETTING_MESSAGE_START + 1;
    public static final int SETTING_MESSAGE_CACHESIZE = SETTING_MESSAGE_START + 2;
    public static final int SETTING_MESSAGE_CLEARCACHE = SETTING_MESSAGE_START + 4;
    public static final int SETTING_MESSAGE_CLEARFINISH = SETTING_MESSAGE_START + 5;
    public static final int SETTING_MESSAGE_CANCELCHECK = SETTING_MESSAGE_START + 6;
    /**
     * The CHECKVERTION_* values are not handled as message codes here. They are states passed to
     * WaSettingCheckVersion.show: CANCEL while a check is running, then OK, REQUEST or FAIL when
     * the response arrives.
     */
    public static final int CHECKVERTION_OK = 0x0101;
    public static final int CHECKVERTION_REQUEST = 0x0102;
    public static final int CHECKVERTION_FAIL = 0x0103;
    public static final int CHECKVERTION_CANCEL = 0x0100;
    public static final int SETTING_MESSAGE_DOWNLOADAPK = SETTING_MESSAGE_START + 7;
    public static final int SETTING_MESSAGE_WINDOWLIGHT = SETTING_MESSAGE_START + 3;

    /**
     * Bytes in one megabyte. Sizes below this are shown in K, and larger ones in M.
     */
    private static final float CACHE_UNIT_SIZE = 1024.0f * 1024.0f;
    /**
     * Compared against the lower-cased names of cache directory entries, so both "webview" and
     * "WebViewCache" match.
     */
    private static final String WEBVIEW_CACHE_DIR = "webview";
    /**
     * Created during construction on the main thread, so every case below runs on the UI thread
     * and may touch views and window attributes.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {

                case SETTING_MESSAGE_CANCELCHECK:
                    ApkUpdateManager.apkUpdateCheckCancel();
                    break;

                case SETTING_MESSAGE_CACHESIZE:
                    TextView clearView = (TextView) findViewById(R.id.settingClearCacheType);
                    // arg1 holds the byte count. For example, 524288 is below 1048576, so it shows
                    // as 512.00K. 3145728 shows as 3.00M.
                    float fCacheSize = msg.arg1;
                    String strSize;
                    if (fCacheSize < CACHE_UNIT_SIZE) {
                        strSize = String.format("%.2f", fCacheSize / 1024.0f);
                        strSize += "K"; 
                    } else {
                        strSize = String.format("%.2f", fCacheSize / CACHE_UNIT_SIZE);
                        strSize += "M";
                    }
                    clearView.setText(strSize);
                    break;

                case SETTING_MESSAGE_TEXTSIZE:
                    TextView textSizeView = (TextView) findViewById(R.id.settingTextSizeType);
                    // arg1 is an index into mTextSizeSetting (0 = very big to 3 = small). The same
                    // index is saved, which is what initSettingItemData reads back.
                    textSizeView.setText(mTextSizeSetting[msg.arg1]);
                    PreferencesManager.setSettingTextSize(msg.arg1);
                    break;

                case SETTING_MESSAGE_CLEARFINISH:
                    // Any count still running is cancelled before a new one starts. The label then
                    // reflects the state after the delete.
                    mAsyncRetrieve.cancel(true);
                    mAsyncRetrieve = new AsyncRetrieveCacheSize();
                    mAsyncRetrieve.execute(0);
                    break;

                case SETTING_MESSAGE_WINDOWLIGHT:
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // arg1 selects the mode. -1 previews without saving, and a negative arg2
                    // returns to the system level. 0 saves arg2 and applies it, so 128 gives
                    // 128/255 ≈ 0.50. Any other value saves -1 and returns to the system level.
                    if (-1 == msg.arg1) {
                        if (msg.arg2 < 0) {
                            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        } else {
                            lp.screenBrightness = ((float)msg.arg2) / 255.0f;
                        }
                    } else if (0 == msg.arg1) {
                        PreferencesManager.setSettingWindowBright(msg.arg2);
                        lp.screenBrightness = ((float)msg.arg2) / 255.0f;
                    } else {
                        PreferencesManager.setSettingWindowBright(-1);
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    }
                    // The edited attributes take effect only once they are set back on the window.
                    getWindow().setAttributes(lp);
                    break;

                case SETTING_MESSAGE_CLEARCACHE:
                    // A new task is made each time because an AsyncTask can run only once. Its
                    // onPostExecute posts SETTING_MESSAGE_CLEARFINISH.
                    mAsyncClear = new AsyncClearCache();
                    mAsyncClear.execute(0);
                    break;

                // APK update check response
                case 4119:
                    // arg1 0 shows the OK state with no data. 1 shows REQUEST and forwards msg.obj
                    // to the dialog. Any other value shows FAIL.
                    if (0 == msg.arg1) {
                        WaSettingCheckVersion.show(
                                mHandler, mContext, null,
                                CHECKVERTION_OK);
                    } else if (1 == msg.arg1) {
                        WaSettingCheckVersion.show(
                                mHandler, mContext, msg.obj,
                                CHECKVERTION_REQUEST);
                    } else {
                        WaSettingCheckVersion.show(
                                mHandler, mContext, null,
                                CHECKVERTION_FAIL);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Order matters: the saved text-size preference is an index into this array.
     */
    private Integer[] mTextSizeSetting = {
            R.string.setting_textsize_verybig,
            R.string.setting_textsize_big,
            R.string.setting_textsize_medium,
            R.string.setting_textsize_small
    };

    /**
     * Replaced on each recount. A finished AsyncTask cannot be executed again.
     */
    AsyncRetrieveCacheSize mAsyncRetrieve;
    AsyncClearCache mAsyncClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initSettingItemData, which copies it into a final local for its click
        // listeners.
        mContext = this;

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);

        initSettingItemData();

        PushAgent.getInstance(this).onAppStart();
        WaUtils.setWindowBright(getWindow());
        mAsyncRetrieve = new AsyncRetrieveCacheSize();
        // First cache count. The result reaches the label through the SETTING_MESSAGE_CACHESIZE
        // case.
        mAsyncRetrieve.execute(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    protected void initSettingItemData() {
        final Context context = mContext;

        View buttonBack = findViewById(R.id.topBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WaSettingActivity.this.finish();
            }
        });

        View linearLayout = findViewById(R.id.settingTextSize);
        TextView textSizeView = (TextView)findViewById(R.id.settingTextSizeType);
        // Shows the saved index's label right away, before any dialog is opened.
        textSizeView.setText(mTextSizeSetting[PreferencesManager.getSettingTextSize()]);
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog gets mHandler, the same handler whose SETTING_MESSAGE_TEXTSIZE case
                // saves and displays a choice.
                WaSettingTextSize.show(mHandler, context);
            }
        });

        linearLayout = findViewById(R.id.settingScreenBright);
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Brightness choices are handled by the SETTING_MESSAGE_WINDOWLIGHT case, which
                // decides between preview, save and reset.
                WaSettingWindowBright.show(mHandler, context);
            }
        });

        View itemLayout = findViewById(R.id.settingWifiDownload);
        final CheckBox checkView = (CheckBox) findViewById(R.id.settingWifiDownloadType);
        checkView.setChecked(PreferencesManager.getSettingWifiDownload());
        itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole row toggles the box, and the new checked state is saved at once.
                checkView.setChecked(!checkView.isChecked());
                PreferencesManager.setSettingWifiDownload(checkView.isChecked());
            }
        });
        // The Wi-Fi download item is hidden
        itemLayout.setVisibility(View.GONE);

        itemLayout = findViewById(R.id.settingClearCache);
        itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clear itself starts only when a SETTING_MESSAGE_CLEARCACHE message reaches
                // mHandler.
                WaSettingClearCache.show(mHandler, context);
            }
        });

        linearLayout = findViewById(R.id.settingCheckVersion);
        textSizeView = (TextView)findViewById(R.id.settingCheckVersionType);
        // Label is the "now" string followed by the stored user version.
        textSizeView.setText(context.getResources().getString(R.string.setting_checkversion_now)
                + PreferencesManager.getApkUserVersion());
        linearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the manual check with mHandler, then opens the dialog in the CANCEL
                // state. The check's response later reopens it with OK, REQUEST or FAIL.
                ApkUpdateManager.apkUpdateCheck(ApkUpdateManager.CHECK_UPDATE_TYPE_MANUAL, mHandler);
                WaSettingCheckVersion.show(mHandler, context, null, CHECKVERTION_CANCEL);
            }
        });

        View linearLayoutSuggestion = findViewById(R.id.settingSuggestion);
        linearLayoutSuggestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent()
                    .setClass(context, WaSuggestionActivity.class);
                context.startActivity(intent);
            }
        });

        View linearLayoutAbout = findViewById(R.id.settingAbout);
        linearLayoutAbout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent()
                    .setClass(context, WaAboutActivity.class);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Recursive byte total. A file adds its length, a directory adds the totals of its children,
     * and anything else adds 0.
     */
    protected long retrieveCacheFileSize(File fileObject) {
        long fileSize = 0;
        if (fileObject.isFile()) {
            fileSize = fileObject.length();
        } else if (fileObject.isDirectory()) {
            File[] fileList = fileObject.listFiles();
            for (File file : fileList) {
                fileSize += retrieveCacheFileSize(file);
            }
        }
        return fileSize;
    }

    /**
     * Deletes only regular files at every depth. The directories themselves stay in place, left
     * empty.
     */
    protected void deleteCacheFile(File fileObject) {
        if (fileObject.isFile()) {
            fileObject.delete();
        } else if (fileObject.isDirectory()) {
            File[] fileList = fileObject.listFiles();
            for (File file : fileList) {
                deleteCacheFile(file);
            }
        }
    }

    /**
     * Counts bytes under each cache entry whose lower-cased name starts with "webview". It returns
     * the total as an Integer to onPostExecute.
     */
    protected class AsyncRetrieveCacheSize extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            int nSize = 0;
            File cacheFile = mContext.getCacheDir();
            File[] fileList = cacheFile.listFiles();
            for (File file : fileList) {
                if (file.getName().toLowerCase().startsWith(WEBVIEW_CACHE_DIR)) {
                    nSize += retrieveCacheFileSize(file);
                }
            }
            return nSize;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Message msg = Message.obtain(mHandler, WaSettingActivity.SETTING_MESSAGE_CACHESIZE,
                    result.intValue(), 0);
            mHandler.sendMessage(msg);
            super.onPostExecute(result);
        }

    }

    protected class AsyncClearCache extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // Walks the same entries that AsyncRetrieveCacheSize counts, so a clear followed by a
            // recount covers the same set.
            File cacheFile = mContext.getCacheDir();
            File[] fileList = cacheFile.listFiles();
            for (File file : fileList) {
                if (file.getName().toLowerCase().startsWith(WEBVIEW_CACHE_DIR)) {
                    deleteCacheFile(file);
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Triggers the recount in the SETTING_MESSAGE_CLEARFINISH case. The label is never set
            // directly here.
            mHandler.sendEmptyMessage(WaSettingActivity.SETTING_MESSAGE_CLEARFINISH);
            super.onPostExecute(result);
        }
    }
}
