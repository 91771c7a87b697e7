/*
 * Real-name verification page. A name and an 18-character ID number are checked locally and sent
 * to the server, and the page then re-reads XYSDKConfig.needVerifyId() to show the status and to
 * show or hide the form. initData uses the views that initView looks up.
 */
package com.lorretra.xysdk.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 实名认证：姓名和 18 位身份证号，已认证的账号只显示认证状态
 */
public class SdkUserIDAuthFragment extends SimplePageFragment {
    private EditText etName;
    private EditText etIdNumber;
    private TextView tvState;
    private View llForm;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_id_auth");
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_title"))).setText("实名认证");
        etName = view.findViewById(MResource.getWidgetId(mContext, "et_name"));
        etIdNumber = view.findViewById(MResource.getWidgetId(mContext, "et_id_number"));
        tvState = view.findViewById(MResource.getWidgetId(mContext, "tv_state"));
        llForm = view.findViewById(MResource.getWidgetId(mContext, "ll_form"));
        view.findViewById(MResource.getWidgetId(mContext, "btn_finish")).setOnClickListener(v -> submit());
    }

    private void submit() {
        String name = etName.getText().toString().trim();
        String idNumber = etIdNumber.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            TipsUtils.showCenterTips(mContext, "请输入真实姓名");
            return;
        }
        // Checks the format only, not any checksum. matches needs the whole string to fit: exactly
        // 17 digits followed by a digit, X or x, so a 15-digit number or one with a letter inside
        // is rejected.
        if (!idNumber.matches("\\d{17}[\\dXx]")) {
            TipsUtils.showCenterTips(mContext, "请输入正确的身份证号");
            return;
        }
        // On success a tip is shown and initData runs again, so the status text and the form's
        // visibility are refreshed from the current flag.
        XYSDKInterface.verifyId(name, idNumber, tipListener("实名认证成功", this::initData));
    }

    @Override
    protected void initData() {
        // While verification is still needed, the form stays visible and the status asks for
        // input.
        boolean verified = !XYSDKConfig.needVerifyId();
        tvState.setText(verified ? "已完成实名认证" : "未实名认证，请填写真实姓名和身份证号");
        llForm.setVisibility(verified ? View.GONE : View.VISIBLE);
    }
}
