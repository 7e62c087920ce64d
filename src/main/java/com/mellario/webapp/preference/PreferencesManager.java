/*
 * Gives the rest of the app typed static getters and setters for the keys in PreferencesConstant,
 * each fixing a key, a stored type and a default. Every public call goes through getInstance,
 * which builds the shared instance from ApplicationUtils.context on first use, after destroy, and
 * again on each call while the last open failed. The private get and put helpers carry the null
 * check on mPreferences, so the public methods only choose key, type and default. Setters commit
 * synchronously, so each returns after the write has been attempted.
 */
package com.mellario.webapp.preference;

import static com.mellario.webapp.preference.PreferencesConstant.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mellario.webapp.utils.ApplicationUtils;

/**
 * A static facade over the default SharedPreferences of ApplicationUtils.context. If they could
 * not be opened, every getter returns its default and every setter does nothing.
 */
public class PreferencesManager
{
   /**
    * Shared by all static methods; replaced whenever getInstance finds it null or the last open
    * failed.
    */
   private static PreferencesManager mInstance = null;
   /**
    * Static so it outlives a failed instance: while it is true, every getInstance call builds a
    * new instance and retries opening the preferences.
    */
   private static boolean mHappenError = false;

   private Context mContext = null;
   /**
    * Stays null when opening threw; every helper checks it and then returns the default or skips
    * the write.
    */
   private SharedPreferences mPreferences = null;

   private PreferencesManager(Context context)
   {
      mContext = context;
      try
      {
         // Reset before the attempt so that a retry which succeeds clears the error left by an
         // earlier one.
         mHappenError = false;
         mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
      }
      catch(Exception e)
      {
         mHappenError = true;
      }
   }

   /**
    * Returns the shared instance, rebuilding it when needed. Example: the first call opens the
    * preferences; if that throws, mHappenError is true, so the next call builds another instance
    * and tries again, and once one succeeds later calls reuse it.
    */
   public static PreferencesManager getInstance()
   {
      if(null == mInstance || mHappenError)
      {
         // ApplicationUtils.context must be set before the first call.
         mInstance = new PreferencesManager(ApplicationUtils.context);
      }
      return mInstance;
   }

   /**
    * Drops only the reference, so the next static call opens the preferences again through a new
    * instance.
    */
   public static void destroy()
   {
      mInstance = null;
   }

   /**
    * Registers on the SharedPreferences of the current instance, which keeps listeners through
    * weak references, so the caller must hold its own reference for callbacks to keep arriving.
    * Nothing is registered when the preferences failed to open.
    */
   public static void
         registerConfigChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
   {
      getInstance().registerConfigChangeListenerLocal(listener);
   }

   /**
    * Needs the same listener object that was registered for the removal to match.
    */
   public static void
         unregisterConfigChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
   {
      getInstance().unregisterConfigChangeListenerLocal(listener);
   }

   private void
         registerConfigChangeListenerLocal(SharedPreferences.OnSharedPreferenceChangeListener listener)
   {
      if(null != mPreferences)
      {
         mPreferences.registerOnSharedPreferenceChangeListener(listener);
      }
   }

   private void
         unregisterConfigChangeListenerLocal(SharedPreferences.OnSharedPreferenceChangeListener listener)
   {
      if(null != mPreferences)
      {
         mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
      }
   }

   /**
    * Returns the stored int, or defaultValue when the key is absent or the preferences are not
    * open; a value of another type under the key makes SharedPreferences throw ClassCastException.
    */
   private int getInt(String key, int defaultValue)
   {
      return (null != mPreferences) ? mPreferences.getInt(key, defaultValue)
            : defaultValue;
   }

   private boolean getBoolean(String key, boolean defaultValue)
   {
      return (null != mPreferences) ? mPreferences.getBoolean(key, defaultValue)
            : defaultValue;
   }

   private String getString(String key, String defaultValue)
   {
      return (null != mPreferences) ? mPreferences.getString(key, defaultValue)
            : defaultValue;
   }

   private long getLong(String key, long defaultValue)
   {
      return (null != mPreferences) ? mPreferences.getLong(key, defaultValue)
            : defaultValue;
   }

   /**
    * Opens an editor, sets the one value and commits it synchronously on the calling thread;
    * commit's success flag is not checked, and nothing happens when the preferences are not open.
    */
   private void putInt(String key, int value)
   {
      if(null != mPreferences)
      {
         SharedPreferences.Editor editor = mPreferences.edit();
         editor.putInt(key, value);
         editor.commit();
      }
   }

   private void putBoolean(String key, boolean value)
   {
      if(null != mPreferences)
      {
         SharedPreferences.Editor editor = mPreferences.edit();
         editor.putBoolean(key, value);
         editor.commit();
      }
   }

   /**
    * Android treats a null value as a removal, so the getter afterwards returns its default.
    */
   private void putString(String key, String value)
   {
      if(null != mPreferences)
      {
         SharedPreferences.Editor editor = mPreferences.edit();
         editor.putString(key, value);
         editor.commit();
      }
   }

   private void putLong(String key, long value)
   {
      if(null != mPreferences)
      {
         SharedPreferences.Editor editor = mPreferences.edit();
         editor.putLong(key, value);
         editor.commit();
      }
   }

   /**
    * Returns 1 until setSetup has stored 0, so 1 means setSetup has not run against this
    * preferences file or its data was cleared.
    */
   public static int getSetup()
   {
      return getInstance().getInt(PREFERENCES_SETUP, 1);
   }

   /**
    * Takes no argument and always stores 0, which getSetup then returns in place of its default 1.
    */
   public static void setSetup()
   {
      getInstance().putInt(PREFERENCES_SETUP, 0);
   }

   /**
    * -1 when no id has been stored.
    */
   public static int getAppId()
   {
      return getInstance().getInt(PREFERENCES_APP_ID, -1);
   }

   public static void setAppId(int id)
   {
      getInstance().putInt(PREFERENCES_APP_ID, id);
   }

   /**
    * Stored as a long, unlike setApkVersion's int, so each must be read back through its own
    * getter.
    */
   public static void setAppVersion(long version)
   {
      getInstance().putLong(PREFERENCES_APP_VERSION, version);
   }

   public static long getAppVersion()
   {
      return getInstance().getLong(PREFERENCES_APP_VERSION, -1);
   }

   public static void setApkVersion(int version)
   {
      getInstance().putInt(PREFERENCES_APK_VERSION, version);
   }

   /**
    * Every string getter here defaults to an empty string, so a caller cannot tell an empty stored
    * value from a missing one.
    */
   public static String getAppName()
   {
      return getInstance().getString(PREFERENCES_APP_NAME, "");
   }

   public static void setAppName(String strAppName)
   {
      getInstance().putString(PREFERENCES_APP_NAME, strAppName);
   }

   public static String getApkUrl()
   {
      return getInstance().getString(PREFERENCES_APK_URL, "");
   }

   public static void setApkUrl(String strApkUrl)
   {
      getInstance().putString(PREFERENCES_APK_URL, strApkUrl);
   }

   public static String getDimensionalUrl()
   {
      return getInstance().getString(PREFERENCES_DIMENSIONAL_URL, "");
   }

   public static void setDimensionalUrl(String url)
   {
      getInstance().putString(PREFERENCES_DIMENSIONAL_URL, url);
   }

   /**
    * Reads the int written by setApkVersion; -1 when none has been stored.
    */
   public static int getApkVersion()
   {
      return getInstance().getInt(PREFERENCES_APK_VERSION, -1);
   }

   /**
    * A separate string key from the int ApkVersion; the two are stored and read independently.
    */
   public static void setApkUserVersion(String strUserVersion)
   {
      getInstance().putString(PREFERENCES_APK_USERVERSION, strUserVersion);
   }

   public static String getApkUserVersion()
   {
      return getInstance().getString(PREFERENCES_APK_USERVERSION, "");
   }

   public static void setAppStartTime(long time)
   {
      getInstance().putLong(PREFERENCES_APP_START_TIME, time);
   }

   /**
    * 0 when no start time has been stored.
    */
   public static long getAppStartTime()
   {
      return getInstance().getLong(PREFERENCES_APP_START_TIME, 0);
   }

   public static void setApkDownloadUrl(String url)
   {
      getInstance().putString(PREFERENCES_APK_DOWNLOAD_URL, url);
   }

   public static String getApkDownloadUrl()
   {
      return getInstance().getString(PREFERENCES_APK_DOWNLOAD_URL, "");
   }

   public static void setApkDownloadPath(String path)
   {
      getInstance().putString(PREFERENCES_APK_DOWNLOAD_PATH, path);
   }

   public static String getApkDownloadPath()
   {
      return getInstance().getString(PREFERENCES_APK_DOWNLOAD_PATH, "");
   }

   /**
    * Defaults to 2 when unset.
    */
   public static int getSettingTextSize()
   {
      return getInstance().getInt(PREFERENCES_SETTING_TEXTSIZE, 2);
   }

   public static void setSettingTextSize(int nTextSize)
   {
      getInstance().putInt(PREFERENCES_SETTING_TEXTSIZE, nTextSize);
   }

   /**
    * -1 when no brightness has been stored.
    */
   public static int getSettingWindowBright()
   {
      return getInstance().getInt(PREFERENCES_SETTING_WINDOWBRIGHT, -1);
   }

   public static void setSettingWindowBright(int nWindowBright)
   {
      getInstance().putInt(PREFERENCES_SETTING_WINDOWBRIGHT, nWindowBright);
   }

   /**
    * false when unset, whereas getSettingHtmlSupportVivid defaults to true.
    */
   public static boolean getSettingWifiDownload()
   {
      return getInstance().getBoolean(PREFERENCES_SETTING_WIFIDOWNLOAD, false);
   }

   public static void setSettingWifiDownload(boolean wifiDownload)
   {
      getInstance().putBoolean(PREFERENCES_SETTING_WIFIDOWNLOAD, wifiDownload);
   }

   public static boolean getSettingHtmlSupportVivid()
   {
      return getInstance().getBoolean(PREFERENCES_SETTING_HTMLSUPPORTVIVID, true);
   }

   public static void setSettingHtmlSupportVivid(boolean htmlSupportVivid)
   {
      getInstance().putBoolean(PREFERENCES_SETTING_HTMLSUPPORTVIVID, htmlSupportVivid);
   }

   public static void setApkDownloadPathType(int type)
   {
      getInstance().putInt(PREFERENCES_APK_DOWNLOAD_PATH_TYPE, type);
   }

   /**
    * -1 when unset.
    */
   public static int getApkDownloadPathType()
   {
      return getInstance().getInt(PREFERENCES_APK_DOWNLOAD_PATH_TYPE, -1);
   }

   public static void setShareKeyWX(String key)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_WX, key);
   }

   public static String getShareKeyWX()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_WX, "");
   }

   public static void setShareKeyWB(String key)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_WB, key);
   }

   public static String getShareKeyWB()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_WB, "");
   }

   public static void setShareKeyWBSecret(String secret)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_WB_SECRET, secret);
   }

   public static String getShareKeyWBSecret()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_WB_SECRET, "");
   }

   public static void setShareKeyWBRedirect(String redirect)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_WB_REDIRECT, redirect);
   }

   public static String getShareKeyWBRedirect()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_WB_REDIRECT, "");
   }

   public static void setShareKeyWBScope(String scope)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_WB_SCOPE, scope);
   }

   public static String getShareKeyWBScope()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_WB_SCOPE, "");
   }

   /**
    * Stored as a long with a default of 0, the same as the TC expiry below.
    */
   public static void setShareKeyWBExpiresIn(long expiresIn)
   {
      getInstance().putLong(PREFERENCES_SHARE_KEY_WB_EXPIRESIN, expiresIn);
   }

   public static long getShareKeyWBExpiresIn()
   {
      return getInstance().getLong(PREFERENCES_SHARE_KEY_WB_EXPIRESIN, 0);
   }

   public static void setShareKeyWBToken(String token)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_WB_TOKEN, token);
   }

   public static String getShareKeyWBToken()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_WB_TOKEN, "");
   }

   public static void setShareKeyTC(String key)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_TC, key);
   }

   public static String getShareKeyTC()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_TC, "");
   }

   public static void setShareKeyTCOpenid(String key)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_TC_OPENID, key);
   }

   public static String getShareKeyTCOpenid()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_TC_OPENID, "");
   }

   public static void setShareKeyTCAccessToken(String key)
   {
      getInstance().putString(PREFERENCES_SHARE_KEY_TC_ACCESSTOKEN, key);
   }

   public static String getShareKeyTCAccessToken()
   {
      return getInstance().getString(PREFERENCES_SHARE_KEY_TC_ACCESSTOKEN, "");
   }

   public static void setShareKeyTCExpiresIn(long time)
   {
      getInstance().putLong(PREFERENCES_SHARE_KEY_TC_EXPIRESIN, time);
   }

   public static long getShareKeyTCExpiresIn()
   {
      return getInstance().getLong(PREFERENCES_SHARE_KEY_TC_EXPIRESIN, 0);
   }

   public static void setShareOpenUrl(String url)
   {
      getInstance().putString(PREFERENCES_SHARE_OPEN_URL, url);
   }

   public static String getShareOpenUrl()
   {
      return getInstance().getString(PREFERENCES_SHARE_OPEN_URL, "");
   }

   public static void setSearchHistoryCounts(int counts)
   {
      getInstance().putInt(PREFERENCES_SEARCH_HISTORY_COUNTS, counts);
   }

   public static int getSearchHistoryCounts()
   {
      // 0 when no count has been stored.
      return getInstance().getInt(PREFERENCES_SEARCH_HISTORY_COUNTS, 0);
   }

   public static String getUmengAppKey()
   {
      return getInstance().getString(PREFERENCES_UMENG_APPKEY, "");
   }

   public static void setUmengAppKey(String appkey)
   {
      getInstance().putString(PREFERENCES_UMENG_APPKEY, appkey);
   }

   public static String getUmengChannel()
   {
      return getInstance().getString(PREFERENCES_UMENG_CHANNEL, "");
   }

   public static void setUmengChannel(String channel)
   {
      getInstance().putString(PREFERENCES_UMENG_CHANNEL, channel);
   }

   public static String getUmengMessageSecret()
   {
      return getInstance().getString(PREFERENCES_UMENG_MESSAGESECRET, "");
   }

   public static void setUmengMessageSecret(String msecret)
   {
      getInstance().putString(PREFERENCES_UMENG_MESSAGESECRET, msecret);
   }

}
