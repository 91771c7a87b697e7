/*
 * Resolves resource ids by type and name at run time against the host app's package, via
 * Resources.getIdentifier. Every typed getter delegates to getIdByName, which returns 0 when
 * nothing matches, so a misspelled name yields 0 rather than an exception. parseDimension converts
 * a suffixed size string to pixels.
 */
package com.lorretra.xysdk.tools;

import android.content.Context;
import android.util.TypedValue;

/**
 * 按名称查找资源 id，SDK 以源码或 jar 形式嵌入游戏时 R 的 id 不固定
 */
public class MResource {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayId(Context context, String name) {
        return getIdByName(context, "layout", name);
    }

    public static int getWidgetId(Context context, String name) {
        return getIdByName(context, "id", name);
    }

    public static int getStringID(Context context, String name) {
        return getIdByName(context, "string", name);
    }

    public static int getDrawableId(Context context, String name) {
        return getIdByName(context, "drawable", name);
    }

    public static int getDimenId(Context context, String name) {
        return getIdByName(context, "dimen", name);
    }

    public static int getAnimId(Context context, String name) {
        return getIdByName(context, "anim", name);
    }

    public static int getColorId(Context context, String name) {
        return getIdByName(context, "color", name);
    }

    public static int getColorID(Context context, String name) {
        return getColorId(context, name);
    }

    /**
     * "12dp" 或 "12px" 转为像素
     */
    public static float parseDimension(Context context, String value) {
        // The last two characters are taken as the unit, so "12dp" parses as 12. A string shorter
        // than two characters or with a malformed number throws. Any suffix other than px is
        // treated as dp.
        float number = Float.parseFloat(value.substring(0, value.length() - 2));
        if (value.endsWith("px")) {
            return number;
        }
        // On a display with density 2.0, "12dp" becomes 24 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number, context.getResources().getDisplayMetrics());
    }
}
