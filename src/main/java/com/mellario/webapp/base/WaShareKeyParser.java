/*
 * Reads the six share keys from the sharekey.xml asset and stores them through PreferencesManager.
 * Each info element names a key in its first attribute and gives the value in its second, and all
 * other elements are ignored. Values collect in locals during the pull-parse and are written only
 * after END_DOCUMENT. Any failure while opening or parsing skips the writes and leaves the stored
 * keys as they were.
 */
package com.mellario.webapp.base;

import android.app.Activity;
import android.content.Context;

import com.mellario.webapp.preference.PreferencesManager;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WaShareKeyParser {

	public static void parseShareKeyData(Context c) {
		try {
			String shareWeixinKey = "";
			String shareWeiboKey = "";
			String shareWeiboKeySecret = "";
			String shareWeiboKeyRedirect = "";
			String shareWeiboKeyScope = "";
			String shareTCKey = "";

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// The Context must be an Activity. Any other Context fails this cast, and a missing
			// asset also fails here; both end in the catch with nothing stored.
			InputStream in = ((Activity) c).getAssets().open("sharekey.xml");
			xpp.setInput(in, "UTF-8");
			int evtType = xpp.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String strName = xpp.getName();
					if (0 == strName.compareToIgnoreCase("info")) {
						// Matching uses attribute position, not attribute name, and ignores case.
						// For example, an info element whose attributes are shareTCKey and x sets
						// shareTCKey to x, and a later duplicate overwrites it. An info element
						// with no attributes, or a matching one with no second attribute, throws
						// and aborts the whole parse.
						String str = xpp.getAttributeValue(0);
						if (0 == str.compareToIgnoreCase("shareWeixinKey")) {
							shareWeixinKey = xpp.getAttributeValue(1);
						} else if (0 == str.compareToIgnoreCase("shareWeiboKey")) {
							shareWeiboKey = xpp.getAttributeValue(1);
						} else if (0 == str.compareToIgnoreCase("shareWeiboKeySecret")) {
							shareWeiboKeySecret = xpp.getAttributeValue(1);
						} else if (0 == str.compareToIgnoreCase("shareWeiboKeyRedirect")) {
							shareWeiboKeyRedirect = xpp.getAttributeValue(1);
						} else if (0 == str.compareToIgnoreCase("shareWeiboKeyScope")) {
							shareWeiboKeyScope = xpp.getAttributeValue(1);
						} else if (0 == str.compareToIgnoreCase("shareTCKey")) {
							shareTCKey = xpp.getAttributeValue(1);
						}
					}
					break;

				default:
					break;
				}
				evtType = xpp.next();
			}
			in.close();
			
			// Keys never found are stored as empty strings, so they replace any earlier value.
			PreferencesManager.setShareKeyWX(shareWeixinKey);
			PreferencesManager.setShareKeyWB(shareWeiboKey);
			PreferencesManager.setShareKeyWBSecret(shareWeiboKeySecret);
			PreferencesManager.setShareKeyWBRedirect(shareWeiboKeyRedirect);
			PreferencesManager.setShareKeyWBScope(shareWeiboKeyScope);
			PreferencesManager.setShareKeyTC(shareTCKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
