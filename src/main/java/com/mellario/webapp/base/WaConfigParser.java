/*
 * Reads the bundled config.xml asset once and stores its settings in PreferencesManager. Each info
 * element gives a key and a value as its first two attributes, in either order. The matched values
 * are collected as strings, then converted and written along with the application label as the app
 * name. Any exception is printed and ends the run, so settings already written stay and later ones
 * are skipped.
 */
package com.mellario.webapp.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mellario.webapp.preference.PreferencesManager;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WaConfigParser {
    /**
     * aContext must be an Activity, because the assets are opened through that cast; any other
     * Context type fails at the cast, and then nothing is stored.
     */
    public static void parseConfigData(Context aContext) {
        try {
            // 打开文件，并解析

            String strAppId = "";
            String strAppVersion = "";
            String strApkVersion = "";
            String strApkUrl = "";
            String strApkUserVersion = "";
            String strShareOpenUrl = "";
            String strDimensionalUrl = "";
            String strUmengAppKey = "";
            String strUmengChannel = "";
            String strUmengMessageSecret = "";
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            InputStream in = ((Activity) aContext).getAssets().open("config.xml");
            xpp.setInput(in, "UTF-8");
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String strName = xpp.getName();
                        // Only info tags are examined; all other events pass straight to the next
                        // one.
                        if (strName.compareToIgnoreCase("info") == 0) {
                            // Whichever attribute equals a known key, ignoring case, is the name
                            // and the other is the value, so the attribute pairs ("AppId", "12")
                            // and ("12", "AppId") both set the app id to "12".
                            String strAttr_0 = xpp.getAttributeValue(0);
                            String strAttr_1 = xpp.getAttributeValue(1);
                            // The chain stops at its first match, so a tag whose two attributes
                            // are both key names sets the key listed earlier here. A key repeated
                            // in a later tag overwrites the earlier value.
                            if (strAttr_0.compareToIgnoreCase("AppId") == 0) {
                                strAppId = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("AppId") == 0) {
                                strAppId = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("AppVersion") == 0) {
                                strAppVersion = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("AppVersion") == 0) {
                                strAppVersion = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("ApkVersion") == 0) {
                                strApkVersion = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("ApkVersion") == 0) {
                                strApkVersion = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("ApkUserVersion") == 0) {
                                strApkUserVersion = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("ApkUserVersion") == 0) {
                                strApkUserVersion = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("ApkUrl") == 0) {
                                strApkUrl = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("ApkUrl") == 0) {
                                strApkUrl = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("ShareOpenUrl") == 0) {
                                strShareOpenUrl = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("ShareOpenUrl") == 0) {
                                strShareOpenUrl = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("DimensionalUrl") == 0) {
                                strDimensionalUrl = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("DimensionalUrl") == 0) {
                                strDimensionalUrl = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("UmengAppKey") == 0) {
                                strUmengAppKey = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("UmengAppKey") == 0) {
                                strUmengAppKey = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("UmengChannel") == 0) {
                                strUmengChannel = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("UmengChannel") == 0) {
                                strUmengChannel = strAttr_0;
                            } else if (strAttr_0.compareToIgnoreCase("UmengMessageSecret") == 0) {
                                strUmengMessageSecret = strAttr_1;
                            } else if (strAttr_1.compareToIgnoreCase("UmengMessageSecret") == 0) {
                                strUmengMessageSecret = strAttr_0;
                            }

                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next();
            }
            in.close();

            // The file's app version is parsed and written only while the stored one is below
            // zero, so an existing non-negative value is kept.
            if (0 > PreferencesManager.getAppVersion()) {
                PreferencesManager.setAppVersion(Long.parseLong(strAppVersion));
            }

            String strAppName = getApplicationName(aContext);

            // The order matters because the app id and apk version are parsed as integers. An
            // empty or non-numeric value throws at that point and skips every setting after it; a
            // missing AppId, for example, leaves nothing written except the app version.
            PreferencesManager.setAppId(Integer.parseInt(strAppId));
            PreferencesManager.setApkUserVersion(strApkUserVersion);
            PreferencesManager.setAppName(strAppName);
            PreferencesManager.setApkUrl(strApkUrl);
            PreferencesManager.setApkVersion(Integer.parseInt(strApkVersion));
            PreferencesManager.setShareOpenUrl(strShareOpenUrl);
            PreferencesManager.setDimensionalUrl(strDimensionalUrl);
            PreferencesManager.setUmengAppKey(strUmengAppKey);
            PreferencesManager.setUmengChannel(strUmengChannel);
            PreferencesManager.setUmengMessageSecret(strUmengMessageSecret);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the label the package manager reports for this app, or an empty string when the
     * package is not found.
     */
    protected static String getApplicationName(Context context) {
        String applicationName = "";
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    0);
            applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            applicationName = "";
        }
        return applicationName;
    }
}
