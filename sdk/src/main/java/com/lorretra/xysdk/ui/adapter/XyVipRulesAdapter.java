/*
 * Fills a VIP rules table with one xy_item_vip_rule row per LevelInfo. An entry whose level is
 * null is drawn as the column header, and the others as level rows with experience, rebate, gift
 * and ticket. It extends RecyclerView.Adapter directly but reuses
 * BaseRecyclerViewAdapter.ViewHolder to look up row views by name.
 */
package com.lorretra.xysdk.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorretra.xysdk.bean.LevelListResultBean;
import com.lorretra.xysdk.tools.MResource;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 会员等级规则表：没有等级的项（第一项）为表头，其余每行一个等级
 */
public class XyVipRulesAdapter extends RecyclerView.Adapter<BaseRecyclerViewAdapter.ViewHolder> {
    /**
     * Kept by reference from the constructor, so later changes appear only after the caller
     * notifies the adapter.
     */
    private final List<LevelListResultBean.LevelInfo> list;

    public XyVipRulesAdapter(List<LevelListResultBean.LevelInfo> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public BaseRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BaseRecyclerViewAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(MResource.getLayId(parent.getContext(), "xy_item_vip_rule"), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseRecyclerViewAdapter.ViewHolder holder, int position) {
        LevelListResultBean.LevelInfo info = list.get(position);
        // Any entry with a null level becomes a header row, not only the first one. Rebate uses
        // 0.##, so 3.0 reads 3% and 1.5 reads 1.5%.
        boolean header = info.getLevel() == null;
        ((TextView) holder.get("tv_level")).setText(header ? "等级" : "VIP" + info.getLevel());
        ((TextView) holder.get("tv_exp")).setText(header ? "所需经验" : String.valueOf(info.getExperience()));
        ((TextView) holder.get("tv_rebate")).setText(header ? "返利" : new DecimalFormat("0.##").format(info.getRebate()) + "%");
        ((TextView) holder.get("tv_gift")).setText(header ? "礼包" : info.getGift());
        ((TextView) holder.get("tv_ticket")).setText(header ? "代金券" : info.getTicket());
    }

    @Override
    public int getItemCount() {
        // The header entry counts as a row, so the count equals the list size.
        return list.size();
    }
}
