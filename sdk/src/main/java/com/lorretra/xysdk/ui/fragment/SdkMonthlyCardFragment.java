package com.lorretra.xysdk.ui.fragment;

/**
 * 月卡：月卡商品所属应用的 appid。月卡页是网页（SdkWebViewMonthlyCardFragment），
 * 链接为该 appid 的 product 广告图也打开它
 */
public class SdkMonthlyCardFragment {
    public static final String MONTHLY_CARD_APP_ID = "20002";
}
