/*
 * String helpers for looking up string resources by name, formatting amounts and coloring part of
 * a text.
 */
package com.lorretra.xysdk.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.lorretra.xysdk.tools.MResource;

import java.math.BigDecimal;

public class StringUtils {

    /**
     * 按名称取字符串资源
     */
    public static String getString(Context context, String name) {
        return context.getResources().getString(MResource.getStringID(context, name));
    }

    /**
     * 金额的绝对值，不带符号和指数，去掉末尾的 0：12.50 为 "12.5"
     */
    public static String getUnsignedAmount(double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays "0.1" rather than a long
        // binary expansion. Stripping 100.0 yields 1E+2, and toPlainString turns that into "100".
        return BigDecimal.valueOf(Math.abs(amount)).stripTrailingZeros().toPlainString();
    }

    /**
     * 从 start 起 length 个字符使用颜色资源 colorId
     */
    public static SpannableString getSpannableColorString(int colorId, String text, int start, int length, Context context) {
        SpannableString spannable = new SpannableString(text);
        // The range is clipped to the end of the text and skipped when it is empty or start is
        // negative. For "abcdef", start 4 with length 5 colors "ef", and start 6 colors nothing.
        int end = Math.min(text.length(), start + length);
        if (start >= 0 && start < end) {
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorId)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
