/*
 * Countdown for a send-code button. onTick disables the button and shows the remaining seconds
 * through the xy_sms_countdown format string. onFinish restores the label captured at construction
 * and re-enables clicks. The button's text must be set before this object is created, since that
 * text is what gets restored.
 */
package com.lorretra.xysdk.tools;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.lorretra.xysdk.utils.StringUtils;

/**
 * 获取验证码按钮的倒计时：按钮上显示剩余秒数，结束后恢复文字并可再点击
 */
public class SmsCountDownTimer extends CountDownTimer {
    private final TextView button;
    private final Context context;
    private final CharSequence text;

    public SmsCountDownTimer(long total, long interval, TextView button, Context context) {
        super(total, interval);
        this.button = button;
        this.context = context;
        text = button.getText();
    }

    @Override
    public void onTick(long left) {
        button.setClickable(false);
        // Rounds up so the label never shows 0 while time remains: 4001 ms left shows 5, and 1000
        // ms shows 1.
        button.setText(String.format(StringUtils.getString(context, "xy_sms_countdown"), (left + 999) / 1000));
    }

    @Override
    public void onFinish() {
        button.setText(text);
        button.setClickable(true);
    }
}
