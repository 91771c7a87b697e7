/*
 * Static helpers that open other screens. They build intents for the web activity, the H5 and
 * channel payment pages and the app's own launch page, show the phone-binding dialog, and fetch
 * QR-code data to show the download popup. All web pages go through getWebIntent, which sets the
 * URL and title. The H5 variants add the charge ID and a small JSON string naming it.
 */
package com.lorretra.xysdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.lorretra.xysdk.bean.QrInfoResultBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.ui.view.BindPhoneDialog;
import com.lorretra.xysdk.view.DownloadQRCodePopupWindow;
import com.lorretra.xysdk.view.XYWebActivity;

/**
 * 跨页面的操作：打开网页、支付页、绑定手机、二维码浮层等
 */
public class OperationUtils {

    /**
     * 在应用市场内打开它自己的页面（vip、coupons）
     */
    public static void startMarketPageView(Activity activity, String page) {
        // Relaunches this app's own launch activity with a "page" extra. If the package has no
        // launch intent, nothing happens.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.putExtra("page", page);
            activity.startActivity(intent);
        }
    }

    /**
     * 登录后服务器要求绑定手机时，输入手机号和短信验证码，绑定后完成登录（账号已在密码验证通过时保存）
     *
     * @param showid 绑定完成时登录统计的页面名
     * @param force  为 true 时不能取消，只能绑定
     */
    public static Dialog showBindPhoneDialog(Activity activity, String from, String showid, String loginType, boolean force) {
        BindPhoneDialog dialog = new BindPhoneDialog(activity, showid);
        // Cancelable is the inverse of force: with force true, neither the back key nor an outside
        // tap can close the dialog.
        dialog.setCancelable(!force);
        dialog.show();
        return dialog;
    }

    /** 支付渠道（Ping++）的支付页，结果在 onActivityResult 的 pay_result 中 */
    private static final String PINGPP_ACTIVITY = "com.pingplusplus.android.PaymentActivity";

    public static Intent getPingPPIntent(Context context, String charge) {
        Intent intent = new Intent();
        // The payment activity is addressed by class name inside this app's own package, so it
        // must be declared in the host app's manifest.
        intent.setClassName(context.getPackageName(), PINGPP_ACTIVITY);
        intent.putExtra(PINGPP_ACTIVITY + ".CHARGE", charge);
        return intent;
    }

    /**
     * H5 支付页：返回时查询订单 XYSDKConfig.Chargeid 是否已支付，结果在 pay_result 中
     */
    public static Intent getH5PayWebIntent(Context context, String url, int payType) {
        // The charge ID is read from the static XYSDKConfig.Chargeid at call time, so that field
        // must already hold the current order. For example, "abc" with payType 2 gives
        // {"chargeid":"abc","paytype":2}.
        return getH5Intent(context, url, XYSDKConfig.Chargeid, "{\"chargeid\":\"" + XYSDKConfig.Chargeid + "\",\"paytype\":" + payType + "}");
    }

    public static Intent getH5ChargeWebIntent(Context context, String url, String chargeId) {
        // The ID is inserted without escaping, so it must not contain quotes or backslashes if the
        // JSON is to stay valid.
        return getH5Intent(context, url, chargeId, "{\"chargeid\":\"" + chargeId + "\"}");
    }

    private static Intent getH5Intent(Context context, String url, String chargeId, String h5Charge) {
        Intent intent = getWebIntent(context, url, StringUtils.getString(context, "xy_title_xy_pay"));
        intent.putExtra(XYWebActivity.KEY_CHARGE, chargeId);
        intent.putExtra(XYWebActivity.KEY_H5_CHARGE, h5Charge);
        return intent;
    }

    private static Intent getWebIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, XYWebActivity.class);
        intent.putExtra(XYWebActivity.KEY_URL, url);
        intent.putExtra(XYWebActivity.KEY_TITLE, title);
        return intent;
    }

    private static void startWeb(Context context, String url, String title) {
        Intent intent = getWebIntent(context, url, title);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startDefWebView(Context context, String url) {
        startWeb(context, url, "");
    }

    /** 用户协议，type 为场景（login） */
    public static void openXYProtocolWeb(Context context, String type) {
        startWeb(context, XYSDKConfig.serverAddr + "/protocol?type=" + type, "用户协议");
    }

    /** 免责声明，type 为场景（cancelaccount） */
    public static void openXYDisclaimerWeb(Context context, String type) {
        startWeb(context, XYSDKConfig.serverAddr + "/disclaimer?type=" + type, "免责声明");
    }

    /**
     * 初始化后取二维码信息；服务器要求时在游戏界面中间显示下载二维码浮层
     */
    public static void checkAndShowQrCode() {
        XYSDKInterface.getQrInfo(new BaseRequestListener<QrInfoResultBean>() {
            @Override
            public void onSuccess(final QrInfoResultBean bean) {
                // The result is moved to the main looper before the static list and the windows
                // are touched.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is cached even when no popup is shown, so a later
                        // DownloadQRCodePopupWindow can fill itself without another request.
                        DownloadQRCodePopupWindow.lstQrInfo = bean.getList();
                        Activity activity = XYSDKConfig.activity;
                        // The popup needs a live window to attach to, so a missing or finishing
                        // activity is skipped.
                        if (bean.isShow() && activity != null && !activity.isFinishing()) {
                            new DownloadQRCodePopupWindow(activity, false, true)
                                    .showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        }
                    }
                });
            }
        });
    }
}
