/*
 * Account-and-password login screen, run as an activity for result. On create it fills in the last
 * user name. When no first account is stored, it also shows the service agreement, which must be
 * accepted before any login request is sent. A successful login syncs the returned base info and
 * saves the account. It then either completes login directly or waits for the bind-phone dialog.
 * Either way, finishLogin returns RESULT_OK with the caller's "parent" extra. A failure only shows
 * the message and keeps the screen open.
 */
package com.lorretra.xysdk.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.AccountManage;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.XYSDKStatistics;
import com.lorretra.xysdk.ui.view.AgreementDialog;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.utils.StringUtils;
import com.lorretra.xysdk.utils.TipsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面：账号、密码、登录。第一次登录前先同意服务协议
 */
public class LoginDialog extends Activity {
    private EditText etName;
    private EditText etPassword;
    /**
     * Set from the stored account or from the agreement's onAgree. While it is false, login sends
     * nothing and reopens the agreement instead.
     */
    private boolean agreed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getLayId(this, "xy_activity_login"));
        etName = (EditText) findViewById(MResource.getWidgetId(this, "et_name"));
        etPassword = (EditText) findViewById(MResource.getWidgetId(this, "et_password"));
        etName.setText(AccountManage.getLastLoginUserName());
        findViewById(MResource.getWidgetId(this, "btn_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // 保存过账号说明已经同意过协议
        agreed = !TextUtils.isEmpty(AccountManage.getFirstName());
        if (!agreed) {
            showAgreement();
        }
    }

    private void showAgreement() {
        new AgreementDialog(this, StringUtils.getString(this, "xy_agree_and_continue"), new AgreementDialog.OnAgreeListener() {
            @Override
            public void onAgree() {
                agreed = true;
            }
        }).show();
    }

    private void login() {
        final String name = etName.getText().toString().trim();
        // Unlike the name, the password is not trimmed, so leading or trailing spaces count as
        // part of it.
        final String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
            TipsUtils.showCenterTipsById(this, "xy_tips_name_or_password_empty");
            return;
        }
        if (!agreed) {
            showAgreement();
            return;
        }
        XYSDKInterface.accountLogin(name, password, new BaseRequestListener<String>() {
            @Override
            public void onSuccess(final String strJson) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reply that is not valid JSON is only printed. The account is still
                            // saved and the flow continues.
                            XYSDKConfig.syncBaseInfo(new JSONObject(strJson));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 密码已验证，先记住账号；需要绑定手机时绑定后才算登录完成
                        AccountManage.saveAccount(name, password);
                        if (XYSDKConfig.isShowBindPhoneDialog()) {
                            // The dialog decides whether login completes. This screen finishes
                            // only if XYSDKConfig.isLogin is true when the dialog closes, so
                            // closing it without binding leaves the login screen open.
                            OperationUtils.showBindPhoneDialog(LoginDialog.this, "Account", "login", AccountManage.LOGIN_TYPE_ACCOUNT, true)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (XYSDKConfig.isLogin) {
                                                finishLogin();
                                            }
                                        }
                                    });
                        } else {
                            // Without phone binding, the login flag, the 200 callback and the
                            // statistics call all happen here, before the screen closes.
                            XYSDKConfig.isLogin = true;
                            XYSDKConfig.onLoginCallback(200);
                            XYSDKStatistics.loginStatistics(LoginDialog.this, "2", "login");
                            finishLogin();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showCenterTips(LoginDialog.this, msg);
                    }
                });
            }
        });
    }

    private void finishLogin() {
        // The starting intent's "parent" extra is passed back unchanged, or null if it was absent.
        setResult(RESULT_OK, new Intent().putExtra("parent", getIntent().getStringExtra("parent")));
        finish();
    }
}
