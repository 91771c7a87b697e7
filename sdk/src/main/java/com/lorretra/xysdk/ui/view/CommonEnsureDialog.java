/*
 * Provides a reusable confirmation dialog with a title, a message, ensure and cancel buttons and a
 * close icon. Cancel and close only dismiss the dialog. The ensure button gets no handler here, so
 * callers fetch it with getEnsureBtn and attach their own, just as they set the message through
 * getContentView. show() makes the window fill the screen and scales the content on phones.
 */
package com.lorretra.xysdk.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.Property;
import com.lorretra.xysdk.utils.ViewUtils;

public class CommonEnsureDialog extends BaseAlertDialog {

    private TextView contentView;
    private TextView ensureBtn;
    private TextView cancelBtn;
    private TextView tvTitle;

    private String strTips;
    private CommonEnsureDialog commonEnsureDialog;

    public CommonEnsureDialog(Context context) {
        super(context, "");
    }

    /**
     * These getters return the views found in initView and are null until initView has run.
     */
    public TextView getContentView() {
        return contentView;
    }

    public TextView getEnsureBtn() {
        return ensureBtn;
    }

    public TextView getCancelBtn() {
        return cancelBtn;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    @Override
    public void initView(Window window) {
        llContent = window.findViewById(MResource.getWidgetId(getContext(), "ll_content"));
        contentView = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "tv_content"));
        ensureBtn = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "btn_ensure"));
        cancelBtn = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "btn_cancel"));
        tvTitle = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "tv_title"));
        btnClose = (View) window.findViewById(MResource.getWidgetId(getContext(), "iv_close"));
    }

    @Override
    public void initData() {

    }

    @Override
    public void show() {
        // The window is adjusted after super.show(); if there is no window, the dialog stays as it
        // was shown.
        super.show();
        Window window = getWindow();
        if (window == null) {
            return;
        }

        // On phones the content block is scaled to the screen and the window gets the transparent
        // drawable; otherwise the window background is cleared.
        if (Property.platformIsPhone()) {
            ViewUtils.adjustViewScaleToFitScreen(llContent);
            window.setBackgroundDrawableResource(MResource.getDrawableId(getContext(), "xy_bg_trans"));
        } else {
            window.setBackgroundDrawable(null);
        }

        // Edits the window's own attribute object, then calls setAttributes so the change is
        // applied.
        WindowManager.LayoutParams wParams = window.getAttributes();
        wParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        wParams.gravity = Gravity.CENTER;
        window.setAttributes(wParams);
    }

    @Override
    protected void initListener() {
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Both are looked up in initView: llContent is the block that gets scaled on phones, and
     * btnClose is the close icon.
     */
    View llContent;
    View btnClose;

    @Override
    public String getLayout() {
        return "xy_dialog_common_ensure";
    }
}
