/*
 * Caches display metrics and a few shared values in static fields. initUtilsData must run first;
 * until then the width, height and density are 0, so dipsToPixels returns 0 for any input. The
 * camera Uri and ValueCallback slots only hand values from the caller that sets them to the caller
 * that reads them. setWindowBright applies the brightness stored in preferences to a window.
 */
package com.mellario.webapp.main;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.mellario.webapp.preference.PreferencesManager;

public final class WaUtils {

	static float mDisplayDensity;
	static int mDisplayWidth;
	static int mDisplayHeight;
	static ValueCallback<Uri> mValueCallback;
	public static Uri mCameraUri = null;
	
	public static Uri getCameraUri() {
		return mCameraUri;
	}
	public static void setCameraUri(Uri u) {
		mCameraUri = u;
	}

	public static int getDisplayWidth() {
		return mDisplayWidth;
	}

	public static int getDisplayHeight() {
		return mDisplayHeight;
	}
	
	public static float getDisplayDensity() {
		return mDisplayDensity;
	}

	/**
	 * Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. density
	 * 1.5 and 3 dip gives 4.5 + 0.5 = 5.0, which becomes 5.
	 */
	public static int dipsToPixels(final float dipValue) {
		return (int) (mDisplayDensity * dipValue + 0.5f);
	}
	
	public static ValueCallback<Uri> getValueCallback() {
		return mValueCallback;
	}
	
	public static void setValueCallback(final ValueCallback<Uri> v) {
		mValueCallback = v;
	}
	
	public static void initUtilsData(final Context c) {
		WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The pixel sizes follow the orientation at the time of the call.
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		mDisplayDensity = dm.density;
	}
	
	public static void setWindowBright(Window window) {
		int nBright = PreferencesManager.getSettingWindowBright();
		WindowManager.LayoutParams params = window.getAttributes();
		// -1 means follow the system brightness; any other value is scaled from 0..255 to 0..1,
		// e.g. 128 becomes about 0.502.
		if (-1 == nBright) {
			params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			params.screenBrightness = nBright/255.0f;
		}
		// The changed params take effect only after they are written back with setAttributes.
		window.setAttributes(params);
	}
}
