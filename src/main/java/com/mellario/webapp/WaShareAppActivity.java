/*
 * Shows a share screen with the app's download URL as text and as a bitmap from
 * BitmapUtils.encodeUri. It lets the user send a ShareRequestData, read from the launching intent,
 * to WeChat, WeChat Moments, Sina, Tencent, SMS or email. onCreate sets the Umeng app key, then
 * initShareData gets the share service, registers the SMS, email and two WeChat handlers, and
 * attaches this activity as the click listener for the six share buttons. onClick builds the
 * content for the chosen platform on the shared mShareController and posts it. Only the four
 * social platforms report success or failure with a toast.
 */
package com.mellario.webapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mellario.webapp.main.WaUtils;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.share.ShareRequestData;
import com.mellario.webapp.utils.BitmapUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.common.SocializeConstants;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class WaShareAppActivity extends Activity implements View.OnClickListener {

    UMSocialService mShareController;
    /**
     * Content actually shared. It is separate from the APK URL shown on screen, which comes from
     * preferences.
     */
    ShareRequestData mShareData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share);
        WaUtils.setWindowBright(getWindow());
        PushAgent.getInstance(this).onAppStart();

        // Callers must put a ShareRequestData under the key "data". Each share button reads its
        // title, content, URL or image from it.
        mShareData = (ShareRequestData) getIntent().getSerializableExtra("data");

        // The app key is assigned before initShareData obtains the share service and registers
        // handlers.
        SocializeConstants.APPKEY = PreferencesManager.getUmengAppKey();
        initShareData();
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

    protected void initShareData() {
        // Every button in onClick posts through this one controller, so it must exist before any
        // button can be pressed.
        mShareController = UMServiceFactory.getUMSocialService("com.umeng.share");
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();
        // The first WeChat handler serves direct chats. The second, with setToCircle(true), serves
        // Moments.
        UMWXHandler  wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();
        wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.setToCircle(true);
        wxHandler.addToSocialSDK();

        View backView = findViewById(R.id.topBack);
        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WaShareAppActivity.this.finish();
            }
        });

        TextView apkUrlView = (TextView)findViewById(R.id.shareContent);
        apkUrlView.setText(PreferencesManager.getApkUrl());
        // The displayed text and the bitmap are built from the same preference value, so they
        // always match.
        Bitmap qrCode = BitmapUtils.encodeUri(PreferencesManager.getApkUrl());
        ImageView sharePlanarView = (ImageView)findViewById(R.id.sharePlanar);
        sharePlanarView.setImageBitmap(qrCode);

        View button = findViewById(R.id.share_toweixin);
        button.setOnClickListener(this);
        button = findViewById(R.id.share_tosina);
        button.setOnClickListener(this);
        button = findViewById(R.id.share_totencent);
        button.setOnClickListener(this);
        button = findViewById(R.id.share_tocircle);
        button.setOnClickListener(this);
        button = findViewById(R.id.share_tosms);
        button.setOnClickListener(this);
        button = findViewById(R.id.share_tomail);
        button.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        final Context activity = this;

        // Turns off the service's own toasts. Feedback comes from the listeners below, on the
        // platforms that have one.
        mShareController.getConfig().closeToast();
        switch(v.getId()) {
            case R.id.share_toweixin:
                // WeChat content carries title, text, target URL and image. The same fields are
                // filled for Moments below.
                WeiXinShareContent weixinContent = new WeiXinShareContent();
                weixinContent.setTitle(mShareData.getTitle());
                weixinContent.setShareContent(mShareData.getContent());
                weixinContent.setTargetUrl(mShareData.getUrl());
                weixinContent.setShareImage(new UMImage(this, mShareData.getImageUrl()));
                mShareController.setShareMedia(weixinContent);

                mShareController.postShare(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                        // A code of 200 counts as success. Any other code shows the failure toast.
                        if(eCode == 200){
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;

            case R.id.share_tocircle:
                CircleShareContent circleContent = new CircleShareContent();
                circleContent.setTitle(mShareData.getTitle());
                circleContent.setShareContent(mShareData.getContent());
                circleContent.setTargetUrl(mShareData.getUrl());
                circleContent.setShareImage(new UMImage(this, mShareData.getImageUrl()));
                mShareController.setShareMedia(circleContent);
                mShareController.postShare(this, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                        if(eCode == 200){
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;

            case R.id.share_tosina:
                // Sina and Tencent get only text and image, set on the controller itself rather
                // than through a media object. No title or target URL is sent.
                mShareController.setShareContent(mShareData.getContent());
                mShareController.setShareImage(new UMImage(this, mShareData.getImageUrl()));
                mShareController.postShare(this, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                        if(eCode == 200){
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;

            case R.id.share_totencent:
                mShareController.setShareContent(mShareData.getContent());
                mShareController.setShareImage(new UMImage(this, mShareData.getImageUrl()));
                mShareController.postShare(this, SHARE_MEDIA.TENCENT, new SocializeListeners.SnsPostListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                        if(eCode == 200){
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;

            case R.id.share_tosms:
                // SMS and email send only the text, and their listeners do nothing, so no toast
                // follows these two.
                mShareController.setShareContent(mShareData.getContent());
                mShareController.postShare(this, SHARE_MEDIA.SMS, new SocializeListeners.SnsPostListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                    }
                });
                break;

            case R.id.share_tomail:
                mShareController.setShareContent(mShareData.getContent());
                mShareController.postShare(this, SHARE_MEDIA.EMAIL, new SocializeListeners.SnsPostListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
                    }
                });
                break;
        }
    }

}
