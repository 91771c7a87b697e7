/*
 * Base dialog that turns layout and style names into resource IDs. In onCreate it runs a fixed
 * setup order: content view, then view lookup, listeners and data.
 */
package com.lorretra.xysdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.lorretra.xysdk.tools.MResource;

/**
 * SDK 对话框基类：显示 getLayout() 指定的布局，然后依次调用 initView、initListener、initData
 */
public abstract class BaseAlertDialog extends Dialog {

    public BaseAlertDialog(Context context) {
        this(context, "XYSDKHintDialogTransparent");
    }

    /**
     * @param styleName 主题样式名，空为默认主题
     */
    public BaseAlertDialog(Context context, String styleName) {
        // A theme ID of 0 makes Dialog fall back to the context's default dialog theme, and an
        // empty style name selects exactly that.
        super(context, TextUtils.isEmpty(styleName) ? 0 : MResource.getIdByName(context, "style", styleName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MResource.getLayId(getContext(), getLayout()));
        initView(getWindow());
        initListener();
        initData();
    }

    protected abstract String getLayout();

    protected abstract void initView(Window window);

    protected abstract void initListener();

    protected abstract void initData();
}
