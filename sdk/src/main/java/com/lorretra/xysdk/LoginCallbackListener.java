package com.lorretra.xysdk;

public interface LoginCallbackListener {
    /**
     * @param code 200 登录成功
     */
    void onLoginFinished(int code);

    /**
     * @param action XYSDK.SDK_LOGOUT_ACCOUNT 或 XYSDK.SDK_SWITCH_ACCOUNT
     */
    void onLogoutFinished(int code, String action);
}
