/*
 * Settings page for the signed-in account: it shows the masked phone number, opens the password,
 * ID-auth, phone and cancel-account sub-pages through fragmentListener, logs out, and toggles the
 * floating window. initData attaches listeners to the views that initView finds, so it needs
 * initView to have run first. The switch reads and writes the static
 * FloatWindowManager.showFloating flag. Turning the window on takes effect at once, while turning
 * it off waits for a confirm dialog, and a declined dialog puts the switch back on.
 */
package com.lorretra.xysdk.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.model.XyToggleSwitchView;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.view.FloatWindowManager;

public class SdkSettingsFragment extends PageFragment {

    View llPhone;
    View llPwd;
    View llAuth;
    View llLogout;

    TextView tvPhone;
    XyToggleSwitchView toggleSwitchView;
    private SdkUserChangePWDFragment sdkUserChangePWDFragment;
    private SdkUserIDAuthFragment sdkUserIDAuthFragment;
    private SdkUserChangePhoneFragment sdkUserChangePhoneFragment;
    private CommonEnsureDialog commonEnsureDialog;
    /**
     * Cleared each time the close-floating dialog opens and set only by its ensure button; the
     * dismiss listener reads it to tell a confirmed close from a back press, outside tap or other
     * dismissal.
     */
    private boolean closeFloatingConfirmed = false;


    /**
     * The arguments bundle is always empty, and getParameter ignores it.
     */
    public static SdkSettingsFragment newInstance() {
        Bundle bundle = new Bundle();
        SdkSettingsFragment sdkSettingsFragment = new SdkSettingsFragment();
        sdkSettingsFragment.setArguments(bundle);
        return sdkSettingsFragment;
    }


    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_settings");
    }

    @Override
    protected void initView(View view) {
        llPhone = view.findViewById(MResource.getWidgetId(mContext, "ll_change_phone"));
        llPwd = view.findViewById(MResource.getWidgetId(mContext, "ll_change_pwd"));
        llAuth = view.findViewById(MResource.getWidgetId(mContext, "ll_auth"));
        llLogout = view.findViewById(MResource.getWidgetId(mContext, "ll_logout"));

        tvPhone = view.findViewById(MResource.getWidgetId(mContext, "tv_phone"));
        toggleSwitchView = view.findViewById(MResource.getWidgetId(mContext, "toggle_switch"));
        // Unlike the other rows, which reuse one cached sub-page each, this builds a fresh
        // cancel-account page on every tap.
        view.findViewById(MResource.getWidgetId(mContext, "ll_cancel_account")).setOnClickListener(v -> {
            SdkUserCancelAccountFragment cancelAccountFragment = new SdkUserCancelAccountFragment();
            cancelAccountFragment.setFragmentChangeListener(fragmentListener);
            fragmentListener.onFragmentShow(cancelAccountFragment);
        });
    }

    @Override
    protected void getParameter(Bundle arg) {

    }

    @Override
    protected void initData() {
        // Masks digits 3 to 6: for example "13812345678" becomes "138" + "****" + "5678". This
        // expects a number of at least seven characters.
        if (XYSDKConfig.currPhonenumber != null && !XYSDKConfig.currPhonenumber.isEmpty()) {
            tvPhone.setText(XYSDKConfig.currPhonenumber.substring(0, 3) + "****" + XYSDKConfig.currPhonenumber.substring(7));
        }
        llPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page is created and given the listener on the first tap only; later taps
                // show the same instance.
                if (sdkUserChangePWDFragment == null) {
                    sdkUserChangePWDFragment = new SdkUserChangePWDFragment();
                    sdkUserChangePWDFragment.setFragmentChangeListener(fragmentListener);
                }
                fragmentListener.onFragmentShow(sdkUserChangePWDFragment);
            }
        });

        llAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sdkUserIDAuthFragment == null) {
                    sdkUserIDAuthFragment = new SdkUserIDAuthFragment();
                    sdkUserIDAuthFragment.setFragmentChangeListener(fragmentListener);
                }
                fragmentListener.onFragmentShow(sdkUserIDAuthFragment);
            }
        });
        llPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sdkUserChangePhoneFragment == null) {
                    sdkUserChangePhoneFragment = new SdkUserChangePhoneFragment();
                    sdkUserChangePhoneFragment.setFragmentChangeListener(fragmentListener);
                }
                fragmentListener.onFragmentShow(sdkUserChangePhoneFragment);
            }
        });

        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each tap and replaces the shared commonEnsureDialog
                // field. The text is set after show(), and only the ensure button gets a handler.
                commonEnsureDialog = new CommonEnsureDialog(getContext());
                commonEnsureDialog.show();
                commonEnsureDialog.getContentView().setText("是否退出登录");
                commonEnsureDialog.getEnsureBtn().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logs out with SDK_LOGOUT_ACCOUNT, then closes the whole host activity,
                        // not just this page.
                        XYSDK.logoutAccount(getContext(), XYSDK.SDK_LOGOUT_ACCOUNT);
                        getActivity().finish();
                    }
                });
            }
        });

        // The switch starts from the global flag, so it reflects the floating window's state even
        // when the page is rebuilt.
        toggleSwitchView.setChecked(FloatWindowManager.showFloating);
        toggleSwitchView.setOnCheckedChangeListener(new XyToggleSwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(XyToggleSwitchView xyToggleSwitchView, boolean show) {
                // Switching on needs no confirmation: the flag is set and the small window is
                // created on XYSDKConfig.activity.
                if(show) {
                    FloatWindowManager.showFloating = show;
                    FloatWindowManager.createSmallWindow(XYSDKConfig.activity);
                } else {
                    commonEnsureDialog = new CommonEnsureDialog(getContext());
                    commonEnsureDialog.show();
                    // Reset before any button can be pressed, so a confirmation from an earlier
                    // dialog cannot carry over.
                    closeFloatingConfirmed = false;
                    commonEnsureDialog.getContentView().setText("是否关闭悬浮窗？下次启动游戏时，悬浮窗图标会重新启动");
                    commonEnsureDialog.getEnsureBtn().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Must be set before dismiss(), because dismiss() runs the dismiss
                            // listener, which would otherwise treat the close as cancelled and
                            // re-check the switch.
                            closeFloatingConfirmed = true;
                            FloatWindowManager.showFloating = false;
                            FloatWindowManager.removeSmallWindow(XYSDKConfig.activity);
                            commonEnsureDialog.dismiss();
                        }
                    });
                    commonEnsureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Without confirmation, showFloating keeps its old value, so the
                            // switch is put back to checked to match it.
                            if(!closeFloatingConfirmed) {
                                //阻止立即发送事件
                                toggleSwitchView.setBroadcastChange(false);
                                toggleSwitchView.setCheckedImmediately(true);
                                toggleSwitchView.setBroadcastChange(true);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void updateData() {
        // Same masking as initData. If the number is now null or empty, the old text stays
        // unchanged.
        if (XYSDKConfig.currPhonenumber != null && !XYSDKConfig.currPhonenumber.isEmpty()) {
            tvPhone.setText(XYSDKConfig.currPhonenumber.substring(0, 3) + "****" + XYSDKConfig.currPhonenumber.substring(7));
        }
    }

    @Override
    protected String logTag() {
        return SdkSettingsFragment.class.getName();
    }

    @Override
    protected void loadData() {
        // Runs requestData at most once per instance, and only after the page reports it is
        // prepared.
        if (isPrepared && isFirstLoad) {
            requestData();
            isFirstLoad = false;
        }
    }

    private void requestData() {
    }
}
