/*
 * Lists the VIP level rules vertically from the levels held in XYSDKAccountData, with no network
 * request of its own.
 */
package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorretra.xysdk.bean.LevelListResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.XyVipRulesAdapter;

import java.util.ArrayList;
import java.util.List;

public class SdkVipRuleFragment extends PageFragment {

    private RecyclerView rcvVipRules;
    private XyVipRulesAdapter adapter;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_vip_rule");
    }

    @Override
    protected void initView(View view) {
        rcvVipRules = view.findViewById(MResource.getWidgetId(mContext, "rcv_vip_rules"));
    }

    @Override
    protected void initData() {
        // A blank LevelInfo is placed ahead of the account's levels, so the adapter gets one row
        // more than there are levels, e.g. 5 levels give 6 rows with the blank one at index 0.
        List<LevelListResultBean.LevelInfo> levelInfoList = new ArrayList<>();
        levelInfoList.add(new LevelListResultBean.LevelInfo());
        // getLevelList() must return a non-null list here, since addAll throws on null.
        levelInfoList.addAll(XYSDKAccountData.getLevelList());

        adapter = new XyVipRulesAdapter(levelInfoList);
        rcvVipRules.setAdapter(adapter);
        rcvVipRules.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    @Override
    protected void getParameter(Bundle bundle) {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void updateData() {

    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }
}
