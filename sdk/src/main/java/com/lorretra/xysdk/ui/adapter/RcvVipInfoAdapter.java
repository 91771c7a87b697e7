/*
 * Draws VIP level group cards and marks each one against the user level fixed at construction.
 * getCurrentVIPIndex finds the card whose range holds that level.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import com.lorretra.xysdk.bean.LevelListResultBean;

/**
 * 会员等级组的卡片，标出用户等级所在的组、已达成与未达成的组
 */
public class RcvVipInfoAdapter extends BaseRecyclerViewAdapter<LevelListResultBean.LevelGroupInfo> {
    private final int level;

    public RcvVipInfoAdapter(Context context, int level) {
        super(context);
        this.level = level;
    }

    /**
     * 用户等级所在组的下标，没有时为 0
     */
    public int getCurrentVIPIndex() {
        // Returns the first group whose inclusive min..max range holds level: with level 5 and
        // groups 1-3, 4-6 it gives 1.
        for (int i = 0; i < lstData.size(); i++) {
            if (level >= lstData.get(i).getMinlevel() && level <= lstData.get(i).getMaxlevel()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    protected String itemLayout() {
        return "xy_item_vip_info";
    }

    /**
     * Range reads VIP3 for a one-level group and VIP1-VIP3 otherwise. With level 5, group 1-3
     * shows reached, 4-6 shows 当前等级 VIP5, and 7-9 shows not reached.
     */
    @Override
    protected void bindData(ViewHolder holder, int position, LevelListResultBean.LevelGroupInfo group) {
        ((TextView) holder.get("tv_name")).setText(group.getName());
        ((TextView) holder.get("tv_range")).setText(group.getMinlevel() == group.getMaxlevel() ? "VIP" + group.getMinlevel()
                : "VIP" + group.getMinlevel() + "-VIP" + group.getMaxlevel());
        ((TextView) holder.get("tv_state")).setText(level > group.getMaxlevel() ? "已达成"
                : level >= group.getMinlevel() ? "当前等级 VIP" + level : "未达成");
    }
}
