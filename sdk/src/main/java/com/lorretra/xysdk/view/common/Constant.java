/*
 * Holds the pay-channel list as a static array that stays empty until initPayitemList fills it. It
 * is replaced with three fixed entries, each holding a drawable looked up by name, a label and a
 * numeric code. The drawable ids are resolved through XYSDKConfig.activity, so that field must be
 * set first.
 */
package com.lorretra.xysdk.view.common;

import com.lorretra.xysdk.bean.PayItem;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.tools.MResource;

/**
 * 充值渠道列表，服务器没有下发时使用默认列表
 */
public class Constant {
    public static PayItem[] list = new PayItem[0];

    public static void initPayitemList() {
        list = new PayItem[]{
                new PayItem(MResource.getDrawableId(XYSDKConfig.activity, "xysdk_alipay"), "支付宝", 1),
                new PayItem(MResource.getDrawableId(XYSDKConfig.activity, "xysdk_wechatpay"), "微信支付", 3),
                new PayItem(MResource.getDrawableId(XYSDKConfig.activity, "xysdk_wechat_qr"), "微信扫码支付", 6)};
    }
}
