/*
 * Shows a download-progress dialog that the user cannot dismiss, with a bar, a percent label and a
 * description that callers update through setProgress and setDesc.
 */
package com.lorretra.xysdk.ui.view;

import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorretra.xysdk.tools.MResource;

public class ForceUpdateProgressDialog extends BaseAlertDialog {

    private ProgressBar progressBar;
    private TextView tvProgress;
    private TextView tvDesc;

    public ForceUpdateProgressDialog(Context context) {
        super(context);

        // Both the back key and touches outside are disabled, so only code can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initView(Window window) {
        progressBar = (ProgressBar) window.findViewById(MResource.getWidgetId(getContext(), "pb_progress"));
        tvProgress = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "tv_progress"));
        tvDesc = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "tv_desc"));
    }

    @Override
    protected void initData() {
        // Resets the bar and label to 0 and shows the default downloading message.
        setProgress(0);
        setDesc("正在下载更新包，请稍候...");
    }

    @Override
    protected void initListener() {

    }


    /**
     * Each view is null-checked, so calls made before initView are ignored. For example,
     * setProgress(45) sets the bar to 45 and the label to "45%".
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        if (tvProgress != null) {
            tvProgress.setText(progress + "%");
        }
    }

    /**
     * Ignored until tv_desc has been looked up.
     */
    public void setDesc(String desc) {
        if (tvDesc != null) {
            tvDesc.setText(desc);
        }
    }

    @Override
    protected String getLayout() {
        return "xy_dialog_force_update_progress";
    }
}
