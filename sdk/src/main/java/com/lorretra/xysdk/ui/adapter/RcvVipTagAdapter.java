/*
 * Lists one level group's privilege tags and dims them when the user's level is below the group's
 * minimum; setCurrentInfo switches the list to another group.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.widget.TextView;

import com.lorretra.xysdk.bean.LevelListResultBean;

/**
 * 当前显示的等级组的权益标签；用户等级未到该组时标签置灰
 */
public class RcvVipTagAdapter extends BaseRecyclerViewAdapter<String> {
    private final int level;
    private boolean reached;

    public RcvVipTagAdapter(Context context, int level) {
        super(context);
        this.level = level;
    }

    public void setCurrentInfo(LevelListResultBean.LevelGroupInfo info) {
        // Set before addAll because bindData reads it for every row of the new group.
        reached = level >= info.getMinlevel();
        addAll(info.getPrivileges(), true);
    }

    @Override
    protected String itemLayout() {
        return "xy_item_vip_tag";
    }

    @Override
    protected void bindData(ViewHolder holder, int position, String tag) {
        TextView tvTag = holder.get("tv_tag");
        tvTag.setText(tag);
        // Unreached tags are disabled and drawn at 40% opacity.
        tvTag.setEnabled(reached);
        tvTag.setAlpha(reached ? 1f : 0.4f);
    }
}
