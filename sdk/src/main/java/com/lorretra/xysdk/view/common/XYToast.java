/*
 * Shows a short Toast with the given text. The three static image ids are not assigned in this
 * class and read 0 until something sets them.
 */
package com.lorretra.xysdk.view.common;

import android.content.Context;
import android.widget.Toast;

/**
 * SDK 的 Toast；imageId_* 为经验、积分、优惠券的小图标，初始化时查找
 */
public class XYToast {
    public static int imageId_ex;
    public static int imageId_po;
    public static int imageId_co;

    public static void XYToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
