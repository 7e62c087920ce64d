/*
 * Loads the webdata/appdata.json asset as a UTF-8 string and passes it to
 * DbDataManager.setAppData. On an IOException nothing is stored, and the stream is still closed in
 * finally.
 */
package com.mellario.webapp.base;

import android.content.Context;

import com.mellario.webapp.database.DbDataManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class WaWebDataParser {

	public static void parseWebData(Context c) {
		InputStream is = null;
		try {
			is = c.getAssets().open("webdata/appdata.json");
			int count = -1;
			ByteArrayBuffer baf = new ByteArrayBuffer(4096);
			// Reads one byte at a time into a growable buffer, so the whole file is decoded in one
			// step and multi-byte characters stay intact.
			while ((count = is.read()) != -1) {
				baf.append(count);
			}
			String jsonStr = EncodingUtils.getString(baf.toByteArray(), "utf-8");
			DbDataManager.setAppData(jsonStr);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
