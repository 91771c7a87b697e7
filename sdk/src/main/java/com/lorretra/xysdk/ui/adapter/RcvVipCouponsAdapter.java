/*
 * Shows the tickets a VIP level group issues, one xy_item_vip_coupon row each, with amount, title
 * and issue period.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import com.lorretra.xysdk.bean.LevelListResultBean;

import java.text.DecimalFormat;

/**
 * 等级组每周、每月发放的会员券
 */
public class RcvVipCouponsAdapter extends BaseRecyclerViewAdapter<LevelListResultBean.TicketInfo> {

    public RcvVipCouponsAdapter(Context context, int level) {
        super(context);
    }

    @Override
    protected String itemLayout() {
        return "xy_item_vip_coupon";
    }

    /**
     * Amount is divided by 100 and formatted with 0.##, so 1000 shows ¥10 and 1250 shows ¥12.5.
     * Type 0 reads weekly; any other value reads monthly.
     */
    @Override
    protected void bindData(ViewHolder holder, int position, LevelListResultBean.TicketInfo ticket) {
        ((TextView) holder.get("tv_amount")).setText("¥" + new DecimalFormat("0.##").format(ticket.getAmount() / 100.0));
        ((TextView) holder.get("tv_title")).setText(ticket.getTitle());
        ((TextView) holder.get("tv_type")).setText(ticket.getType() == 0 ? "每周" : "每月");
    }
}
