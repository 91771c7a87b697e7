/*
 * Bill list reply; each Info is one order with an id, a product name, an amount in fen, a paid
 * status and a time kept as a string.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

/**
 * 账号的订单（账单），金额单位为分，status 1 为已支付
 */
public class BillResultBean extends BaseResultBean {
    /**
     * Null until set; unlike the lists in LevelGroupInfo, there is no empty default here.
     */
    private List<Info> list;

    public List<Info> getList() {
        return list;
    }

    public static class Info {
        private String orderid;
        private String productname;
        private int amount;
        private int status;
        private String time;

        public String getOrderid() {
            return orderid;
        }

        public String getProductname() {
            return productname;
        }

        public int getAmount() {
            return amount;
        }

        public int getStatus() {
            return status;
        }

        public String getTime() {
            return time;
        }
    }
}
