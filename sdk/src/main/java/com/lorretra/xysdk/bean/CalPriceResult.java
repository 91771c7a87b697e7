/*
 * Price calculation reply, all in fen: amount is the listed price and payamount the amount to pay.
 * ticket carries the coupon's deduction, and rebate carries the member rebate's rate and
 * deduction. requestTime is the only writable field, which lets a caller attach a time to the
 * reply.
 */
package com.lorretra.xysdk.bean;

/**
 * 计价结果，金额单位为分
 */
public class CalPriceResult extends BaseResultBean {
    private long requestTime;
    private int amount;
    private int payamount;
    /**
     * ticket and rebate are null unless the reply filled them, so callers must check them before
     * reading a deduction.
     */
    private Ticket ticket;
    private Rebate rebate;

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public int getAmount() {
        return amount;
    }

    public int getPayAmount() {
        return payamount;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public Rebate getRebate() {
        return rebate;
    }

    public static class Ticket {
        private int deduct;

        public int getDeduct() {
            return deduct;
        }
    }

    public static class Rebate {
        private String rate;
        private int deduct;

        public String getRate() {
            return rate;
        }

        public int getDeduct() {
            return deduct;
        }
    }
}
