/*
 * Payment status reply wrapping a Data object; data is null unless set, and paid equals 1 only for
 * a paid order.
 */
package com.lorretra.xysdk.bean;

public class XyPayResultBean extends BaseResultBean {
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * paid 为 1 表示订单已支付
     */
    public static class Data {
        private int paid;

        public int getPaid() {
            return paid;
        }
    }
}
