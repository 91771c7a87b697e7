/*
 * Reply carrying a list of coupons in tickets, null if never set.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

public class CouponOwnedInfo extends BaseResultBean {
    private List<CouponBaseBean> tickets;

    public List<CouponBaseBean> getTickets() {
        return tickets;
    }
}
