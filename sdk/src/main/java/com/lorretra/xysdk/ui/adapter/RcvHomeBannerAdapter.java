/*
 * Turns home banner entries into rows of the xy_item_home_banner layout; each row shows only the
 * entry's title in tv_title, so no other banner field is displayed here.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import com.lorretra.xysdk.bean.HomeBannerBean;

/**
 * 首页广告图列表
 */
public class RcvHomeBannerAdapter extends BaseRecyclerViewAdapter<HomeBannerBean.BannerInfo> {

    public RcvHomeBannerAdapter(Context context) {
        super(context);
    }

    @Override
    protected String itemLayout() {
        return "xy_item_home_banner";
    }

    @Override
    protected void bindData(ViewHolder holder, int position, HomeBannerBean.BannerInfo data) {
        ((TextView) holder.get("tv_title")).setText(data.getTitle());
    }
}
