// Stand-in for the Umeng share SDK: posts the content to what this device can share with: the SMS
// and mail composers, or the platform's own app when one is installed.
package com.umeng.socialize.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	/** Code when no activity on the device takes the share. */
	public static final int NO_TARGET = 40000;

	private final SocializeEntity mEntity;
	private final Config mConfig = new Config();
	private BaseShareContent mMedia;
	private String mContent;
	private UMImage mImage;

	public static class Config {
		public boolean showToast = true;

		/**
		 * Only records the choice: this stub never shows a toast, unlike the Umeng share SDK,
		 * where this call turns off the toasts it shows after a share.
		 */
		public void closeToast() {
			showToast = false;
		}
	}

	UMSocialService(String descriptor) {
		mEntity = new SocializeEntity(descriptor);
	}

	public Config getConfig() {
		return mConfig;
	}

	public void setShareMedia(BaseShareContent media) {
		mMedia = media;
	}

	public void setShareContent(String content) {
		mContent = content;
	}

	public void setShareImage(UMImage image) {
		mImage = image;
	}

	public void postShare(Context context, SHARE_MEDIA platform,
			SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		String text = mContent;
		if (SHARE_MEDIA.WEIXIN == platform || SHARE_MEDIA.WEIXIN_CIRCLE == platform)
			text = null == mMedia ? mContent : mMedia.getText();
		Intent intent;
		if (SHARE_MEDIA.SMS == platform) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", text);
		} else if (SHARE_MEDIA.EMAIL == platform) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_TEXT, text);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.setPackage(platform.appPackage);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			if (null != mImage)
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mImage.url));
		}
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int code = 200;
		if (null == intent.resolveActivity(context.getPackageManager())) {
			code = NO_TARGET;
		} else {
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				code = NO_TARGET;
			}
		}
		listener.onComplete(platform, code, mEntity);
	}
}
