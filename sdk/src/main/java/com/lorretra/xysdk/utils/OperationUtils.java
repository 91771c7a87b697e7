package com.lorretra.xysdk.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * 跨页面的操作：打开网页、支付页、绑定手机、二维码浮层等
 */
public class OperationUtils {

    /**
     * 在应用市场内打开它自己的页面（vip、coupons）
     */
    public static void startMarketPageView(Activity activity, String page) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.putExtra("page", page);
            activity.startActivity(intent);
        }
    }

    // ---- C: bind phone ----

    // ---- E: web and pay pages ----

    // ---- F: QR layer ----
}
