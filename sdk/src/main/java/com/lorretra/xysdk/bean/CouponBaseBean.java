/*
 * One coupon; amounts are in fen and rate is the percent actually paid. So a discount coupon with
 * rate 80 on a 600 fen price leaves 480 fen to pay. category holds one of the three constant
 * strings.
 */
package com.lorretra.xysdk.bean;

/**
 * 优惠券，金额单位为分，rate 为折扣券实付的百分比，locktime 单位为秒
 */
public class CouponBaseBean {
    public static final String CATEGORY_DISCOUNT = "discount";
    public static final String CATEGORY_COUPON = "coupon";
    public static final String CATEGORY_SPLITABLE = "splitable";

    private int id;
    private String title;
    private String category;
    private int overamount;
    private int reduceamount;
    private int mreduceamount;
    private int rate;
    /**
     * locktime counts seconds, so 3600 is one hour; endtime stays an unparsed string.
     */
    private long locktime;
    private String endtime;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public int getOveramount() {
        return overamount;
    }

    public int getReduceamount() {
        return reduceamount;
    }

    public int getMreduceamount() {
        return mreduceamount;
    }

    public int getRate() {
        return rate;
    }

    public long getLocktime() {
        return locktime;
    }

    public String getEndtime() {
        return endtime;
    }
}
