/*
 * Opens the monthly card web page at a URL built from the configured server address and the
 * monthly card app ID, ignoring anything in the bundle.
 */
package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;

import com.lorretra.xysdk.config.XYSDKConfig;

/**
 * 月卡页：平台服务器上月卡应用的网页，经 SdkWebViewFragment 的 JS 接口取用户信息并下单
 */
public class SdkWebViewMonthlyCardFragment extends SdkWebViewFragment {

    @Override
    protected void getParameter(Bundle bundle) {
        url = XYSDKConfig.serverAddr + "/monthlycard?appid=" + SdkMonthlyCardFragment.MONTHLY_CARD_APP_ID;
    }
}
