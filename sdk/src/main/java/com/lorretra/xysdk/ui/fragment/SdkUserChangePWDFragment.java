/*
 * Changes the account password. submit first checks that both fields are filled and that the new
 * password has 6 to 16 letters or digits, then sends both passwords to the server. On success, the
 * saved password for the current username is updated, the fields are cleared and the page hides.
 */
package com.lorretra.xysdk.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.tools.AccountManage;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 修改密码：原密码和新密码（6-16 位字母或数字），成功后保存的密码随之更新
 */
public class SdkUserChangePWDFragment extends SimplePageFragment {
    private EditText etPassword;
    private EditText etNewPassword;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_change_pwd");
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_title"))).setText("修改密码");
        etPassword = view.findViewById(MResource.getWidgetId(mContext, "et_password"));
        etNewPassword = view.findViewById(MResource.getWidgetId(mContext, "et_new_password"));
        view.findViewById(MResource.getWidgetId(mContext, "btn_finish")).setOnClickListener(v -> submit());
    }

    private void submit() {
        String password = etPassword.getText().toString();
        final String newPassword = etNewPassword.getText().toString();
        // The empty check comes first, so blank input gets the empty tip rather than the format
        // tip.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(newPassword)) {
            TipsUtils.showCenterTipsById(mContext, "xy_tips_password_empty");
            return;
        }
        // matches tests the whole string: abc12 is too short, abc123 passes, and any symbol or
        // space fails. The old password's format is not checked.
        if (!newPassword.matches("[0-9A-Za-z]{6,16}")) {
            TipsUtils.showCenterTips(mContext, "新密码须为6-16位字母或数字");
            return;
        }
        XYSDKInterface.changePassword(password, newPassword, tipListener("密码修改成功", () -> {
            // Keeps the stored password for currUsername in step with the change.
            AccountManage.updatePassword(XYSDKConfig.currUsername, newPassword);
            // Reuses initData to clear both fields before the page hides.
            initData();
            fragmentListener.onFragmentHide(this);
        }));
    }

    @Override
    protected void initData() {
        // Also runs when the page is built, so the page always opens with empty fields.
        etPassword.setText("");
        etNewPassword.setText("");
    }
}
