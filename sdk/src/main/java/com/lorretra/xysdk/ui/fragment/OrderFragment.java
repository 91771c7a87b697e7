package com.lorretra.xysdk.ui.fragment;

/**
 * 订单页：SdkUserPayFragment 只把它用作字段类型
 */
public class OrderFragment {
}
