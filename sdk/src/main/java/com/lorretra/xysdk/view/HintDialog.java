/*
 * Non-cancelable waiting dialog with optional hint text that closes itself after a timeout. Each
 * show replaces the pending timeout, and dismiss removes it.
 */
package com.lorretra.xysdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.view.BaseAlertDialog;

/**
 * 初始化等耗时操作时的等待框
 */
public class HintDialog extends BaseAlertDialog {
    private TextView tvHint;
    private String hint = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public HintDialog(Context context, String styleName) {
        super(context, styleName);
        setCancelable(false);
    }

    /**
     * @param type    不区分：只有等待框一种
     * @param seconds 超过这些秒数仍未关闭时自动关闭
     * @param text    提示文字，可为空
     */
    public void showDialog(int type, int seconds, String text) {
        hint = text;
        show();
        // On the first show, onCreate calls initData itself. On later shows the views already
        // exist, so the new text has to be applied here.
        if (tvHint != null) {
            initData();
        }
        // Removing the old timeout first keeps only the newest one: showing for 10 s and then for
        // 3 s closes the dialog 3 s after the second call.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, seconds * 1000L);
    }

    @Override
    public void dismiss() {
        // Cancels the pending timeout so that an old one cannot close a later show early.
        handler.removeCallbacks(timeout);
        super.dismiss();
    }

    @Override
    protected String getLayout() {
        return "xy_dialog_hint";
    }

    @Override
    protected void initView(Window window) {
        tvHint = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "tv_hint"));
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void initData() {
        tvHint.setText(hint);
        tvHint.setVisibility(TextUtils.isEmpty(hint) ? View.GONE : View.VISIBLE);
    }
}
