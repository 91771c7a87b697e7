/*
 * Recharge channel entry built in code rather than read from a reply; all three fields are final.
 */
package com.lorretra.xysdk.bean;

/**
 * 一个充值渠道：图标、名称、设备类型
 */
public class PayItem {
    public final int iconId;
    public final String name;
    public final int device;

    public PayItem(int iconId, String name, int device) {
        this.iconId = iconId;
        this.name = name;
        this.device = device;
    }
}
