/*
 * Account cancellation page: it shows the current username and collects the password and an SMS
 * code sent to the bound phone. Before anything is sent, the finish button checks the agreement
 * box, a non-empty password and a non-empty code, then asks for confirmation in a dialog. The
 * request goes through XYSDKInterface.cancelAccount. Each network callback posts its work to
 * XYSDKConfig.activity's UI thread. Result code 0 logs the account out and closes the host
 * activity; every other outcome only shows a tip and leaves the page open.
 */
package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.bean.BaseResultBean;
import com.lorretra.xysdk.bean.SmsInfoBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.SmsCountDownTimer;
import com.lorretra.xysdk.tools.XYSDKStatistics;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.utils.StringUtils;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 注销游戏账号
 */
public class SdkUserCancelAccountFragment extends PageFragment {

    private TextView account;
    private RelativeLayout passwordContainer;
    private EditText passwordEdit;
    private RelativeLayout authContainer;
    private EditText authEdit;
    private TextView authBtn;

    private CheckBox agreeChk;
    private TextView protocol;
    private TextView ensureBtn;

    /**
     * Created on the first code request and reused afterwards, so later requests restart the same
     * countdown bound to authBtn.
     */
    private SmsCountDownTimer timer;

    /**
     * Kept across taps so that onShowEnsureDialog can check whether it is already showing.
     */
    private CommonEnsureDialog commonEnsureDialog;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_cancel_account");
    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }

    @Override
    protected void getParameter(Bundle arg) {

    }

    protected void initView(View rootView) {
        account = rootView.findViewById(MResource.getWidgetId(getContext(), "tv_account"));
        passwordContainer = rootView.findViewById(MResource.getWidgetId(getContext(), "container_password"));
        passwordEdit = rootView.findViewById(MResource.getWidgetId(getContext(), "et_password"));
        authContainer = rootView.findViewById(MResource.getWidgetId(getContext(), "container_auth"));
        authEdit = rootView.findViewById(MResource.getWidgetId(getContext(), "et_auth"));
        authBtn = rootView.findViewById(MResource.getWidgetId(getContext(), "btn_auth"));
        agreeChk = rootView.findViewById(MResource.getIdByName(getContext(), "id", "chk_agree"));
        protocol = rootView.findViewById(MResource.getIdByName(getContext(), "id", "tv_protocol"));
        ensureBtn = rootView.findViewById(MResource.getWidgetId(getContext(), "btn_finish"));
    }

    protected void initData() {
        account.setText(StringUtils.getString(account.getContext(), "xy_account") + XYSDKConfig.currUsername);
        // Both inputs are cleared each time initData runs, so no earlier password or code is kept.
        passwordEdit.setText("");
        authEdit.setText("");

        authBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAuth();
            }
        });


        protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the disclaimer page under the "cancelaccount" key.
                OperationUtils.openXYDisclaimerWeb(getContext(), "cancelaccount");
            }
        });

        ensureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure. For example, with the box
                // ticked and the password empty, only the password tip appears and the code is not
                // checked. Only emptiness is tested here.
                if (!agreeChk.isChecked()) {
                    // The localized template is filled with the protocol link's visible text.
                    TipsUtils.showCenterTips(getContext(),
                            String.format(StringUtils.getString(getContext(), "xy_tips_pls_read_and_agree"),
                                    protocol.getText()));
                    return;
                }

                if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
                    TipsUtils.showCenterTipsById(getContext(), "xy_tips_password_empty");
                    return;
                }

                if (TextUtils.isEmpty(authEdit.getText().toString())) {
                    TipsUtils.showCenterTipsById(getContext(), "xy_tips_pls_fill_phone_auth");
                    return;
                }

                onShowEnsureDialog();
            }
        });
    }

    private void onShowEnsureDialog() {
        // One dialog per page. The isShowing guard stops a quick double tap from showing it twice
        // or stacking ensure handlers.
        if (commonEnsureDialog == null) {
            commonEnsureDialog = new CommonEnsureDialog(getContext());
        }
        if (!commonEnsureDialog.isShowing()) {
            commonEnsureDialog.show();
            commonEnsureDialog.getContentView().setText("是否确认注销账号？\n账户信息将被清除且无法找回，请谨慎操作！");
            commonEnsureDialog.getEnsureBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed before the request starts. Cancelling the dialog sends
                    // nothing.
                    commonEnsureDialog.dismiss();
                    requestEnsure();
                }
            });
        }
    }

    private void requestAuth() {
        // Without a bound phone, no code can be sent: a tip is shown and the button and timer stay
        // untouched.
        if (TextUtils.isEmpty(XYSDKConfig.currPhonenumber)) {
            TipsUtils.showCenterTipsById(getContext(), "xy_tips_bing_phone_and_cancel_account");
            return;
        }
        // The button is disabled before the countdown starts, and nothing in this class re-enables
        // it, including when sending fails.
        authBtn.setClickable(false);
        if (timer == null) {
            // 60 * 1000 ms in total, ticking every 1000 ms.
            timer = new SmsCountDownTimer(60 * 1000, 1000, authBtn, getContext());
        }
        // The countdown starts before the SMS request, so it runs even if the request then fails.
        timer.start();
        sendSmsRequest(XYSDKConfig.currPhonenumber, "6");
    }

    private void sendSmsRequest(String phoneNum, String smsTag) {
        // Both callbacks switch to the activity's UI thread before showing tips, because they
        // touch views.
        XYSDKInterface.sendChangeSms(phoneNum, smsTag, new BaseRequestListener<SmsInfoBean>() {
            @Override
            public void onSuccess(final SmsInfoBean response) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Which tip appears, success or error, depends on the response's success
                        // value.
                        TipsUtils.showSmsSuccessOrError(getContext(), response.getSuccess());
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure here, whatever its errorCode, is reported as a network
                        // connection error.
                        TipsUtils.showNetworkConnectError(getContext());
                    }
                });
            }
        });
    }

    private void requestEnsure() {
        //点击数据报送
        XYSDKStatistics.clickStatistics(getContext(), "cancelaccount", "23", "");

        // Sends the stored username with the password and code exactly as typed, without trimming.
        XYSDKInterface.cancelAccount(XYSDKConfig.currUsername,
                passwordEdit.getText().toString(),
                authEdit.getText().toString(),
                new BaseRequestListener<BaseResultBean>() {
                    @Override
                    public void onSuccess(BaseResultBean response) {
                        XYSDKConfig.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The result code picks the tip. Any code not listed, including
                                // positive ones, falls to the unknown-error tip.
                                switch (response.getRc()) {
                                    case 0:
                                        // Logs out through the SDK's stored activity, then
                                        // finishes this fragment's own host activity.
                                        XYSDK.logoutAccount(XYSDKConfig.activity, XYSDK.SDK_LOGOUT_ACCOUNT);
                                        getActivity().finish();
                                        break;
                                    case -4: //密码错误
                                        TipsUtils.showCenterTipsById(getContext(), "xy_tips_password_error");
                                        break;
                                    case -8: //验证码错误
                                        TipsUtils.showSmsError(getContext());
                                        break;
                                    case -19: //有仙游币存在不充许注销
                                        TipsUtils.showCenterTipsById(getContext(), "xy_tips_xyb_exist_not_allow_cancel_account");
                                        break;
                                    default:
                                        TipsUtils.showUnknownError(getContext());
                                        break;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String msg) {
                        XYSDKConfig.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only XYSDKInterface.NETWORK_ERROR gives the connection tip;
                                // every other failure code shows the bind error tip.
                                if (XYSDKInterface.NETWORK_ERROR == errorCode) {
                                    TipsUtils.showNetworkConnectError(getContext());
                                } else {
                                    TipsUtils.showBindError(getContext());
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Nothing is loaded lazily here; all setup happens in initView and initData.
     */
    @Override
    protected void loadData() {

    }

    @Override
    public void updateData() {

    }
}
