/*
 * Lists welfare activities by title and content in a shared row layout whose right-hand text view
 * serves as a view-coupons button. That button appears only for items of type "detail", and only
 * when a coupon listener is set; tapping it calls onCouponClick.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.bean.WelfareActivityBean;

/**
 * 福利活动列表；detail 类活动带一个查看优惠券的按钮（设置了 ICouponClickListener 时）
 */
public class RcvEventsAdapter extends BaseRecyclerViewAdapter<WelfareActivityBean.Info> {
    private ICouponClickListener couponClickListener;

    public RcvEventsAdapter(Context context) {
        super(context);
    }

    public void setCouponClickListener(ICouponClickListener listener) {
        couponClickListener = listener;
    }

    @Override
    protected String itemLayout() {
        return "xy_item_list";
    }

    @Override
    protected void bindData(ViewHolder holder, int position, WelfareActivityBean.Info info) {
        ((TextView) holder.get("tv_title")).setText(info.getTitle());
        ((TextView) holder.get("tv_content")).setText(info.getContent());
        TextView coupon = holder.get("tv_right");
        coupon.setText("查看优惠券");
        // Visibility is reset on every bind, because a recycled row may still carry the state of
        // an earlier item.
        coupon.setVisibility(couponClickListener != null && "detail".equals(info.getType()) ? View.VISIBLE : View.GONE);
        // The click handler is attached to every row, but it can only be tapped where the button
        // is visible.
        coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                couponClickListener.onCouponClick();
            }
        });
    }

    public interface ICouponClickListener {
        void onCouponClick();

        void onReceiveGiftClick(String giftId);

        void onCopyGiftClick(String cardKey);
    }
}
