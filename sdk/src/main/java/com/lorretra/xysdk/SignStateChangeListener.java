/*
 * XYSDKConfig calls it with true on login code 200 and with false on any other login code or on
 * logout.
 */
package com.lorretra.xysdk;

/**
 * 登录状态变化通知
 */
public interface SignStateChangeListener {
    void onSignStateChanged(boolean signedIn);
}
