/*
 * Toast helpers. Center tips set Gravity.CENTER, side tips keep the default toast position, and
 * the ById variants first look up a string resource by name. The SMS, network, bind and
 * unknown-error helpers are fixed resource names passed to showCenterTipsById.
 */
package com.lorretra.xysdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.lorretra.xysdk.listener.TipsCallbackListener;

/**
 * 提示：居中的或靠边的 Toast，文字可以是字符串资源名
 */
public class TipsUtils {
    /**
     * Two seconds, the length of Toast.LENGTH_SHORT, so the callback fires at about the moment the
     * tip goes away.
     */
    private static final long TIPS_DURATION = 2000;

    public static void showCenterTips(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showCenterTipsById(Context context, String name) {
        showCenterTips(context, StringUtils.getString(context, name));
    }

    /**
     * 提示显示完后回调 listener
     */
    public static void showCenterTipsById(Context context, String name, final TipsCallbackListener listener) {
        showCenterTipsById(context, name);
        // Posted to the main looper, so the listener runs on the UI thread whatever thread the
        // caller is on. The post is never cancelled, so the listener still runs after the calling
        // screen has gone.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onTipsFinished();
            }
        }, TIPS_DURATION);
    }

    public static void showSideTips(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showSideTipsById(Context context, String name) {
        showSideTips(context, StringUtils.getString(context, name));
    }

    public static void showSideTipsWithNoDim(Context context, String name) {
        showSideTipsById(context, name);
    }

    /**
     * @param success 1 为验证码已发出
     */
    public static void showSmsSuccessOrError(Context context, int success) {
        // Any value other than 1, including 0 or a negative code, shows the "send failed" tip.
        showCenterTipsById(context, success == 1 ? "xy_tips_sms_success" : "xy_tips_sms_send_fail");
    }

    public static void showSmsError(Context context) {
        showCenterTipsById(context, "xy_tips_sms_error");
    }

    public static void showNetworkConnectError(Context context) {
        showCenterTipsById(context, "xy_tips_network_error");
    }

    public static void showBindError(Context context) {
        showCenterTipsById(context, "xy_tips_bind_error");
    }

    public static void showUnknownError(Context context) {
        showCenterTipsById(context, "xy_tips_unknown_error");
    }
}
