/*
 * Rebinds the account to a new phone number. The currently bound number is shown masked. sendSms
 * validates the new number, starts a countdown on the code button and requests a code. submit
 * validates the number and the code, sends both, and on success clears the fields and hides the
 * page. phone() is the validator that both paths share.
 */
package com.lorretra.xysdk.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorretra.xysdk.bean.SmsInfoBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.SmsCountDownTimer;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 更换绑定手机：新号码和发到新号码的短信验证码
 */
public class SdkUserChangePhoneFragment extends SimplePageFragment {
    private TextView tvPhone;
    private EditText etPhone;
    private EditText etAuth;
    private TextView btnAuth;
    private SmsCountDownTimer timer;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_change_phone");
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_title"))).setText("更换手机");
        tvPhone = view.findViewById(MResource.getWidgetId(mContext, "tv_phone"));
        etPhone = view.findViewById(MResource.getWidgetId(mContext, "et_phone"));
        etAuth = view.findViewById(MResource.getWidgetId(mContext, "et_auth"));
        btnAuth = view.findViewById(MResource.getWidgetId(mContext, "btn_auth"));
        btnAuth.setOnClickListener(v -> sendSms());
        view.findViewById(MResource.getWidgetId(mContext, "btn_finish")).setOnClickListener(v -> submit());
    }

    /**
     * 输入的新号码，格式不对时提示并返回 null
     */
    private String phone() {
        String phone = etPhone.getText().toString().trim();
        // After trimming, accepts exactly 11 digits starting with 1, such as 12345678901;
        // 1234567890 is too short.
        if (!phone.matches("1\\d{10}")) {
            TipsUtils.showCenterTips(mContext, "请输入正确的手机号");
            return null;
        }
        return phone;
    }

    private void sendSms() {
        String phone = phone();
        if (phone == null) {
            return;
        }
        // Made unclickable before the request, so repeated taps do not send more codes.
        btnAuth.setClickable(false);
        if (timer == null) {
            // One timer is created on first use and reused afterwards, counting 60 seconds in
            // 1-second steps on btnAuth.
            timer = new SmsCountDownTimer(60 * 1000, 1000, btnAuth, mContext);
        }
        timer.start();
        XYSDKInterface.sendChangeSms(phone, "2", new BaseRequestListener<SmsInfoBean>() {
            @Override
            public void onSuccess(SmsInfoBean response) {
                // Both callbacks post to the UI thread before showing a tip; the response's
                // success value decides which tip appears.
                XYSDKConfig.activity.runOnUiThread(() -> TipsUtils.showSmsSuccessOrError(mContext, response.getSuccess()));
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                XYSDKConfig.activity.runOnUiThread(() -> TipsUtils.showNetworkConnectError(mContext));
            }
        });
    }

    private void submit() {
        String phone = phone();
        if (phone == null) {
            return;
        }
        // The code is checked only for being non-empty.
        if (TextUtils.isEmpty(etAuth.getText().toString())) {
            TipsUtils.showCenterTipsById(mContext, "xy_tips_pls_fill_phone_auth");
            return;
        }
        XYSDKInterface.changePhone(phone, etAuth.getText().toString(), tipListener("手机号更换成功", () -> {
            initData();
            fragmentListener.onFragmentHide(this);
        }));
    }

    @Override
    protected void initData() {
        String phone = XYSDKConfig.currPhonenumber;
        // Keeps only the first three and the last four digits, so 12345678901 shows 123****8901.
        // An empty or null number shows 未绑定手机.
        tvPhone.setText(TextUtils.isEmpty(phone) ? "未绑定手机" : phone.substring(0, 3) + "****" + phone.substring(7));
        etPhone.setText("");
        etAuth.setText("");
    }
}
