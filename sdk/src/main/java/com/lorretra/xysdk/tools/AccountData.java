/*
 * Static fields shared across one payment session for the selected coupon and price. The coupon id
 * defaults to "0", the numbers to -1 and the texts to empty strings.
 */
package com.lorretra.xysdk.tools;

/**
 * 当前支付会话的数据，每次打开支付页时重置
 */
public class AccountData {
    public static String couponsDiscountId = "0";
    public static String couponsTitle = "";
    public static int couponsRate = -1;
    public static int customPayAppId = -1;
    public static int reduceamount = -1;
    public static String category = "";
    public static boolean isCouponsSeleced = false;
}
