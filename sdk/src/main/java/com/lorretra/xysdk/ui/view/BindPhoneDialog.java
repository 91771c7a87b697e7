/*
 * Dialog for binding a phone number during login. The user enters an 11-character number, requests
 * an SMS code, then submits the number and the code. sendSms starts a 60-second countdown on the
 * send button before requesting the code. bind checks both fields and calls the server; on success
 * it marks the user logged in, fires the login callback with 200, records login statistics under
 * showid and closes. Every server result is moved to activity's UI thread before it shows a toast
 * or touches the dialog.
 */
package com.lorretra.xysdk.ui.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lorretra.xysdk.bean.BaseResultBean;
import com.lorretra.xysdk.bean.SmsInfoBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.SmsCountDownTimer;
import com.lorretra.xysdk.tools.XYSDKStatistics;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 绑定手机：手机号和短信验证码，绑定成功后完成登录
 */
public class BindPhoneDialog extends BaseAlertDialog {
    /**
     * Kept so that server callbacks can be routed through its runOnUiThread and used as the toast
     * context.
     */
    private final Activity activity;
    private final String showid;
    private EditText etPhone;
    private EditText etCode;
    private TextView btnSend;
    private View btnBind;
    /**
     * Created on the first send and reused afterwards, so later sends restart the same countdown
     * instead of creating extra timers.
     */
    private SmsCountDownTimer timer;

    public BindPhoneDialog(Activity activity, String showid) {
        super(activity);
        this.activity = activity;
        this.showid = showid;
    }

    @Override
    protected String getLayout() {
        return "xy_dialog_bind_phone";
    }

    @Override
    protected void initView(Window window) {
        etPhone = (EditText) window.findViewById(MResource.getWidgetId(getContext(), "et_phone"));
        etCode = (EditText) window.findViewById(MResource.getWidgetId(getContext(), "et_sms_code"));
        btnSend = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "btn_send_code"));
        btnBind = window.findViewById(MResource.getWidgetId(getContext(), "btn_bind"));
    }

    @Override
    protected void initListener() {
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms(etPhone.getText().toString().trim());
            }
        });
        btnBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind(etPhone.getText().toString().trim(), etCode.getText().toString().trim());
            }
        });
    }

    @Override
    protected void initData() {
    }

    private void sendSms(String phone) {
        // Only the length is checked, not that the characters are digits, so any 11-character
        // input is accepted.
        if (phone.length() != 11) {
            TipsUtils.showCenterTipsById(activity, "xy_tips_phone_error");
            return;
        }
        // The send button is made unclickable before the request, so taps during the countdown
        // send nothing more.
        btnSend.setClickable(false);
        if (timer == null) {
            // 60000 ms in total with 1000 ms ticks gives a 60-second countdown that updates
            // btnSend once a second.
            timer = new SmsCountDownTimer(60000, 1000, btnSend, activity);
        }
        timer.start();
        XYSDKInterface.sendChangeSms(phone, "1", new BaseRequestListener<SmsInfoBean>() {
            @Override
            public void onSuccess(final SmsInfoBean response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The request itself went through, but the response's success field still
                        // decides between the "sent" tip and the "send failed" tip.
                        TipsUtils.showSmsSuccessOrError(activity, response.getSuccess());
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showNetworkConnectError(activity);
                    }
                });
            }
        });
    }

    private void bind(String phone, String code) {
        if (phone.length() != 11) {
            TipsUtils.showCenterTipsById(activity, "xy_tips_phone_error");
            return;
        }
        // Checks run in order, so a wrong phone length stops the submit before the code field is
        // looked at.
        if (TextUtils.isEmpty(code)) {
            TipsUtils.showCenterTipsById(activity, "xy_tips_pls_fill_phone_auth");
            return;
        }
        XYSDKInterface.bindPhone(phone, code, new BaseRequestListener<BaseResultBean>() {
            @Override
            public void onSuccess(BaseResultBean response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 手机号已由 bindPhone 记入 XYSDKConfig
                        XYSDKConfig.isLogin = true;
                        // isLogin is set before the callback, so anything the callback reads
                        // already shows the user as logged in.
                        XYSDKConfig.onLoginCallback(200);
                        XYSDKStatistics.loginStatistics(activity, "2", showid);
                        dismiss();
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server's message is shown as given, and the dialog stays open so the
                        // user can correct the input.
                        TipsUtils.showCenterTips(activity, msg);
                    }
                });
            }
        });
    }
}
