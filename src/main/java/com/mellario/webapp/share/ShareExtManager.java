/*
 * Shows a share dialog for one ShareRequestData and, when the user taps a target in it, posts that
 * data through the Umeng social SDK. The static showShareDialog checks its arguments and hands off
 * to the lazily created singleton. Its showDialogLocal registers the SMS, email and two
 * UMWXHandler handlers, then attaches one click listener to each target view. Every listener
 * writes its share content into the same UMSocialService object right before calling postShare, so
 * each post carries the content set by its own click. Results come back through
 * SnsPostListener.onComplete, which only some targets turn into a toast.
 */
package com.mellario.webapp.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.mellario.webapp.R;
import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.utils.ApplicationUtils;
import com.mellario.webapp.utils.WaAlertDialogBuilder;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.common.SocializeConstants;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareExtManager {
    /**
     * Single shared instance; it keeps no state of its own, so the context it was created with
     * plays no part in later calls.
     */
    private static ShareExtManager mInstance = null;

    /**
     * 私有构造函数
     * 
     * @param context
     *            上下文
     */
    private ShareExtManager(Context context) {
    }

    /**
     * 获取一个唯一的实例对象
     * 
     * @return ShareExtManager 唯一的实例对象
     */
    public static ShareExtManager getInstance() {
        // Built lazily on the first call if createInstance has not run yet, using the
        // application-wide context from ApplicationUtils.
        if (mInstance == null) {
            mInstance = new ShareExtManager(ApplicationUtils.context);
        }
        return mInstance;
    }

    /**
     * 创建一个实例对象
     * 
     * @param context
     *            上下文
     */
    public static void createInstance(Context context) {
        // Only the first of createInstance or getInstance builds the object; later calls leave the
        // existing instance in place.
        if (mInstance == null) {
            mInstance = new ShareExtManager(context);
        }
    }

    /**
     * 显示分享方式对话框
     * 
     * @param activity
     *            请求对象
     * @param requestData
     *            请求数据
     */
    public static void showShareDialog(Activity activity, ShareRequestData requestData) {
        // A null activity or null data shows no dialog and reports nothing back to the caller.
        if (requestData == null || activity == null) {
            return;
        }
        getInstance().showDialogLocal(activity, requestData);
    }

    /**
     * 显示本地化的对话框
     * 
     * @param activity
     *            请求对象
     * @param shareData
     *            分享数据
     */
    private void showDialogLocal(final Activity activity, final ShareRequestData shareData) {
        // The share_dialog layout must contain the six view ids looked up below; each one is
        // fetched from this dialog's window and given its own listener.
        AlertDialog dialog = WaAlertDialogBuilder.createDialog(activity, R.layout.share_dialog);
        dialog.setCanceledOnTouchOutside(true);
        // The key goes into a static SDK field, so it applies to every later SDK call in the
        // process; it is read from preferences again each time the dialog opens.
        SocializeConstants.APPKEY = PreferencesManager.getUmengAppKey();
        // Fetched by the same descriptor on every opening; all listeners below capture this one
        // service object, which is why each click sets fresh content before it posts.
        final UMSocialService shareController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 支持直接分享短信和邮件
        SmsHandler smsHandler = new SmsHandler();
        // The SMS and email handlers are registered with the SDK on each opening, before any click
        // can post to SHARE_MEDIA.SMS or SHARE_MEDIA.EMAIL.
        smsHandler.addToSocialSDK();
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();
        UMWXHandler wxHandler = new UMWXHandler(activity, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // setToCircle(true) makes this second handler serve SHARE_MEDIA.WEIXIN_CIRCLE, while the
        // first handler serves SHARE_MEDIA.WEIXIN.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        Window window = dialog.getWindow();
        View weixinView = window.findViewById(R.id.share_toweixin);
        weixinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns off the SDK's own toast, so the feedback the user sees is the toast chosen
                // in onComplete below.
                shareController.getConfig().closeToast();
                // The content is built at click time from the request data: title, content text
                // and target URL.
                WeiXinShareContent weixinContent = new WeiXinShareContent();
                weixinContent.setTitle(shareData.getTitle());
                weixinContent.setShareContent(shareData.getContent());
                weixinContent.setTargetUrl(shareData.getUrl());
                shareController.setShareMedia(weixinContent);
                shareController.postShare(activity, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                        // A code of 200 counts as success; any other code shows the failure toast.
                        if (eCode == 200) {
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        View circleView = window.findViewById(R.id.share_tocircle);
        circleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareController.getConfig().closeToast();
                // Same three fields as the WEIXIN case, but put into a CircleShareContent and
                // posted to SHARE_MEDIA.WEIXIN_CIRCLE.
                CircleShareContent weixinContent = new CircleShareContent();
                weixinContent.setTitle(shareData.getTitle());
                weixinContent.setShareContent(shareData.getContent());
                weixinContent.setTargetUrl(shareData.getUrl());
                shareController.setShareMedia(weixinContent);
                shareController.postShare(activity, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                        if (eCode == 200) {
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        View sinaView = window.findViewById(R.id.share_tosina);
        sinaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareController.getConfig().closeToast();
                // Only the content text is passed for this target; the title and URL in the
                // request data are not set.
                shareController.setShareContent(shareData.getContent());
                shareController.postShare(activity, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                        if (eCode == 200) {
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        View tencentView = window.findViewById(R.id.share_totencent);
        tencentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareController.getConfig().closeToast();
                shareController.setShareContent(shareData.getContent());
                // Same flow as SINA: content text only, posted to SHARE_MEDIA.TENCENT, with the
                // same success and failure toasts.
                shareController.postShare(activity, SHARE_MEDIA.TENCENT, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                        if (eCode == 200) {
                            Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        View smsView = window.findViewById(R.id.share_tosms);
        smsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareController.getConfig().closeToast();
                shareController.setShareContent(shareData.getContent());
                // onComplete below is empty, so unlike the four targets above, no success or
                // failure toast follows an SMS share.
                shareController.postShare(activity, SHARE_MEDIA.SMS, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                    }
                });
            }
        });

        View emailView = window.findViewById(R.id.share_tomail);
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareController.getConfig().closeToast();
                shareController.setShareContent(shareData.getContent());
                // EMAIL works like SMS: content text only and no result toast.
                shareController.postShare(activity, SHARE_MEDIA.EMAIL, new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                    }
                });
            }
        });
    }
}
