/*
 * Runs the account-cancellation flow. The user must tick the agreement box and enter the password
 * and an SMS code, then confirm in a second dialog; only after that is the cancel request sent.
 * requestAuth starts a 60-second countdown and asks the server to send a code to the bound phone
 * number held in XYSDKConfig. requestEnsure sends the username, password and code, then maps the
 * result code to a tip. Server callbacks move back to the UI thread through XYSDKConfig.activity
 * before touching views, and a success dismisses the dialog and then notifies the IExitListener.
 */
package com.lorretra.xysdk.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretra.xysdk.bean.BaseResultBean;
import com.lorretra.xysdk.bean.SmsInfoBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.listener.IExitListener;
import com.lorretra.xysdk.listener.TipsCallbackListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.SmsCountDownTimer;
import com.lorretra.xysdk.tools.XYSDKStatistics;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.utils.StringUtils;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 账号注销
 */
public class CancelAccountDialog extends BaseAlertDialog {
    private TextView closeBtn;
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
     * Optional. It is told onExitAccount only after a successful cancellation, and only once the
     * success tip has finished.
     */
    private IExitListener listener;

    public CancelAccountDialog(Context context) {
        super(context);
    }

    public void setListener(IExitListener listener) {
        this.listener = listener;
    }

    @Override
    public void initView(Window window) {
        closeBtn = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "btn_close"));
        account = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "tv_account"));


        // Each input sits in a container whose hovered state follows the input's focus, as wired
        // in initListener.
        passwordContainer = (RelativeLayout) window.findViewById(MResource.getWidgetId(getContext(), "container_password"));
        passwordEdit = (EditText) window.findViewById(MResource.getWidgetId(getContext(), "et_password"));

        authContainer = (RelativeLayout) window.findViewById(MResource.getWidgetId(getContext(), "container_auth"));
        authEdit = (EditText) window.findViewById(MResource.getWidgetId(getContext(), "et_auth"));
        authBtn = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "btn_auth"));

        // These two are looked up on the dialog rather than the window, through the generic "id"
        // resource type.
        agreeChk = (CheckBox) findViewById(MResource.getIdByName(getContext(), "id", "chk_agree"));
        protocol = (TextView) findViewById(MResource.getIdByName(getContext(), "id", "tv_protocol"));
        ensureBtn = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "btn_ensure"));
    }

    @Override
    protected void initListener() {
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Copying focus into the container's hovered state lets the container's drawable mark
        // which field is active.
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                passwordContainer.setHovered(hasFocus);
            }
        });

        authEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                authContainer.setHovered(hasFocus);
            }
        });

        authBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAuth();
            }
        });

        protocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OperationUtils.openXYDisclaimerWeb(getContext(), "cancelaccount");
            }
        });

        ensureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in a fixed order and stop at the first failure, so the user sees
                // one tip at a time: agreement, then password, then SMS code. The confirmation
                // dialog opens only when all three pass.
                if (!agreeChk.isChecked()) {
                    // The tip is a format string, filled in with the protocol label's text.
                    TipsUtils.showCenterTips(getContext(), String.format(StringUtils.getString(getContext(), "xy_tips_pls_read_and_agree"), protocol.getText()));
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

    @Override
    public void initData() {
        // Shows the current username after the account label, and clears both inputs so an earlier
        // password or code is not left in the fields.
        account.setText(StringUtils.getString(account.getContext(), "xy_account") + XYSDKConfig.currUsername);
        passwordEdit.setText("");
        authEdit.setText("");

    }

    private void requestAuth() {
        // With no bound phone number no code can be sent, so the user gets a tip and nothing else
        // happens.
        if (TextUtils.isEmpty(XYSDKConfig.currPhonenumber)) {
            TipsUtils.showCenterTipsById(getContext(), "xy_tips_bing_phone_and_cancel_account");
            return;
        }

        // The button is made unclickable before the countdown starts so that repeated taps cannot
        // fire more requests. The timer is built once, counting 60000 ms in 1000 ms ticks (60
        // ticks), and later taps reuse it.
        authBtn.setClickable(false);
        if (timer == null) {
            timer = new SmsCountDownTimer(60000, 1000, authBtn, getContext());
        }
        timer.start();
        // The request is sent after the countdown has started, so the button stays locked even if
        // the request fails.
        sendSmsRequest(XYSDKConfig.currPhonenumber, "6");
    }

    // 发送短信
    private void sendSmsRequest(final String phone, final String type) {
        // Any tip that results is posted through XYSDKConfig.activity.runOnUiThread, because the
        // callbacks may not arrive on the UI thread.
        XYSDKInterface.sendChangeSms(phone, type, new BaseRequestListener<SmsInfoBean>() {
            @Override
            public void onSuccess(final SmsInfoBean response) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Which tip appears depends on the response's success flag.
                        TipsUtils.showSmsSuccessOrError(getContext(), response.getSuccess());
                    }
                });
            }

            @Override
            public void onFailure(int code, String result) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsUtils.showNetworkConnectError(getContext());
                    }
                });
            }
        });
    }

    private void requestEnsure() {
        // Records the click under "cancelaccount" before the request goes out.
        XYSDKStatistics.clickStatistics(getContext(), "cancelaccount", "23", "");

        // Sends the field values as they stand when confirmation is tapped. The empty-field checks
        // ran earlier, in the ensure handler, and are not repeated here.
        XYSDKInterface.cancelAccount(XYSDKConfig.currUsername, passwordEdit.getText().toString(), authEdit.getText().toString(), new BaseRequestListener<BaseResultBean>() {
            @Override
            public void onSuccess(final BaseResultBean response) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 is success. -8 shows the SMS error, -4 the wrong-password tip and
                        // -19 the xy_tips_xyb_exist_not_allow_cancel_account tip; any other code
                        // shows the unknown-error tip.
                        switch (response.getRc()) {
                            case 0:
                                // Dismissing and calling the listener wait for the tip's finish
                                // callback, so the success tip is shown in full before
                                // onExitAccount runs.
                                TipsUtils.showCenterTipsById(getContext(), "xy_tips_cancel_account_success", new TipsCallbackListener() {
                                    @Override
                                    public void onTipsFinished() {
                                        dismiss();
                                        if (listener != null) {
                                            listener.onExitAccount();
                                        }
                                    }
                                });
                                break;

                            case -8:
                                TipsUtils.showSmsError(getContext());
                                break;

                            case -4:
                                TipsUtils.showCenterTipsById(getContext(), "xy_tips_password_error");
                                break;

                            case -19:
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
            public void onFailure(final int code, String result) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only NETWORK_ERROR gets the connection tip; every other failure code
                        // shows the bind-error tip.
                        if (XYSDKInterface.NETWORK_ERROR == code) {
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
     * Created on the first confirmation and reused afterwards. The isShowing check keeps it from
     * being shown a second time while it is already open.
     */
    private CommonEnsureDialog commonEnsureDialog;
    private void onShowEnsureDialog() {
        if (commonEnsureDialog == null) {
            commonEnsureDialog = new CommonEnsureDialog(getContext());
        }

        if (commonEnsureDialog.isShowing()) {
            return;
        }
        commonEnsureDialog.show();
        // The message and the ensure handler are applied again each time the dialog is shown. The
        // new listener replaces the old one, so one tap on the confirm button starts one
        // requestEnsure.
        commonEnsureDialog.getContentView().setText("是否确认注销账号？\n账户信息将被清除且无法找回，请谨慎操作！");
        commonEnsureDialog.getEnsureBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation closes before the network request starts.
                commonEnsureDialog.dismiss();
                requestEnsure();
            }
        });
    }

    /**
     * Shared by all requestAuth calls; it is null until the first code request.
     */
    private SmsCountDownTimer timer;

    @Override
    public String getLayout() {
        return "xy_dialog_cancel_account";
    }
}
