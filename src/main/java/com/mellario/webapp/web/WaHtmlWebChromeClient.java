/*
 * Answers a page's file chooser by opening a system chooser that offers content pickers and the
 * camera. The page's callback is parked in WaUtils and the camera's target Uri is stored there, so
 * the activity can deliver the picked or shot picture when request 4161 returns.
 */
package com.mellario.webapp.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.mellario.webapp.main.WaUtils;

import java.io.File;

/**
 * The page's file chooser: pick a picture or take one; the result comes back to the activity as
 * request 4161.
 */
public class WaHtmlWebChromeClient extends WebChromeClient {

	protected Context mContext;

	public WaHtmlWebChromeClient(Context context) {
		mContext = context;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		// Without an Activity there is nothing to start the chooser from, so the method returns
		// false and keeps no callback.
		if (!(mContext instanceof Activity))
			return false;
		WaUtils.setValueCallback(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				// Converts the single Uri the activity reports into the array WebView expects; a
				// cancel arrives as null and reaches the page as null.
				filePathCallback.onReceiveValue(null == value ? null : new Uri[] { value });
			}
		});
		File photo = new File(mContext.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
		Uri cameraUri = Uri.fromFile(photo);
		// Stored before the chooser starts, because a camera result returns no data of its own and
		// the photo is found only through this Uri.
		WaUtils.setCameraUri(cameraUri);

		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		pick.setType("image/*");
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		// The pick intent is the main target and the camera is prepended as an extra choice, so
		// the user sees both in one list.
		Intent chooser = Intent.createChooser(pick, null);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		((Activity) mContext).startActivityForResult(chooser, 4161);
		// true tells WebView this client owns the callback and will invoke it.
		return true;
	}
}
