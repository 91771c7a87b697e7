/*
 * Lists coupons and, in select mode, tracks one chosen row by index. Usability is recomputed from
 * the current time and productPrice each time it is checked, so the price should be set before
 * selecting or binding. setCanSelect, setPosition and setSelectTicketId all trigger a full rebind,
 * which redraws every state label.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import com.lorretra.xysdk.bean.CouponBaseBean;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 优惠券列表。选择模式下标出可用与不可用（未解锁、未满足门槛 productPrice）的券，只能选中可用的券，
 * 再点一次取消选择；浏览模式下点击不选中
 */
public class RcvCouponsAdapter extends BaseRecyclerViewAdapter<CouponBaseBean> {
    private int productPrice;
    /**
     * Index into lstData, with -1 meaning none. Replacing the data does not reset it.
     */
    private int position = -1;
    private boolean canSelect;

    public RcvCouponsAdapter(Context context) {
        super(context);
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
        notifyDataSetChanged();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        // When canSelect is true, pos must be a valid index or lstData.get throws.
        if (!canSelect || !isUsable(lstData.get(pos))) {
            return;
        }
        // Tapping the selected row again clears it: with position 2, pos 2 gives -1 while pos 3
        // gives 3.
        position = position == pos ? -1 : pos;
        notifyDataSetChanged();
    }

    /**
     * 选中 id 为 ticketId 的可用券，没有时不选
     */
    public void setSelectTicketId(int ticketId) {
        position = -1;
        for (int i = 0; i < lstData.size(); i++) {
            // If several usable coupons share the id, the last one wins; an unusable match leaves
            // nothing selected.
            if (lstData.get(i).getId() == ticketId && isUsable(lstData.get(i))) {
                position = i;
            }
        }
        notifyDataSetChanged();
    }

    private boolean isLocked(CouponBaseBean coupon) {
        // locktime is in seconds, so the current time in milliseconds is divided by 1000 before
        // comparing.
        return coupon.getLocktime() > System.currentTimeMillis() / 1000;
    }

    private boolean isUsable(CouponBaseBean coupon) {
        // overamount is the minimum spend: a coupon with overamount 5000 is usable only when
        // productPrice is at least 5000.
        return !isLocked(coupon) && coupon.getOveramount() <= productPrice;
    }

    @Override
    protected String itemLayout() {
        return "xy_item_coupon";
    }

    @Override
    protected void bindData(ViewHolder holder, int pos, CouponBaseBean coupon) {
        DecimalFormat format = new DecimalFormat("0.##");
        String value;
        if (CouponBaseBean.CATEGORY_DISCOUNT.equals(coupon.getCategory())) {
            // rate 为实付百分比：85 为 8.5 折
            value = format.format(coupon.getRate() / 10.0) + "折";
        } else {
            // 无门槛券与可拆分券的面值在 mreduceamount
            int amount = coupon.getOveramount() == 0 || CouponBaseBean.CATEGORY_SPLITABLE.equals(coupon.getCategory())
                    ? coupon.getMreduceamount() : coupon.getReduceamount();
            // Amounts are stored in hundredths, so 1050 shows as ¥10.5 and 1000 as ¥10.
            value = "¥" + format.format(amount / 100.0);
        }
        ((TextView) holder.get("tv_value")).setText(value);
        ((TextView) holder.get("tv_title")).setText(coupon.getTitle());
        ((TextView) holder.get("tv_condition")).setText(coupon.getOveramount() == 0 ? "无门槛"
                : "满" + format.format(coupon.getOveramount() / 100.0) + "元可用");
        ((TextView) holder.get("tv_endtime")).setText("有效期至 " + coupon.getEndtime());
        String state = "";
        boolean usable = true;
        // Outside select mode no state label is shown, and every row is enabled at full opacity.
        if (canSelect) {
            usable = isUsable(coupon);
            if (isLocked(coupon)) {
                // locktime is multiplied by 1000 to get milliseconds for Date. The label uses the
                // device's default time zone and locale.
                state = new SimpleDateFormat("MM-dd HH:mm").format(new Date(coupon.getLocktime() * 1000)) + "后可用";
            } else if (!usable) {
                state = "未满足使用条件";
            } else if (pos == position) {
                state = "已选择";
            }
        }
        ((TextView) holder.get("tv_state")).setText(state);
        // The selection highlight shows only in select mode, even if position was set earlier.
        holder.itemView.setSelected(canSelect && pos == position);
        holder.itemView.setEnabled(usable);
        holder.itemView.setAlpha(usable ? 1f : 0.5f);
    }
}
