package com.lorretra.xysdk.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.bean.BaseResultBean;
import com.lorretra.xysdk.bean.WelfareGiftBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.view.LoadingView;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 礼包：未领取的点击领取，已领取的点击复制礼包码
 */
public class SdkUserGiftsFragment extends PageFragment {
    private LoadingView loadingView;
    private BaseRecyclerViewAdapter<WelfareGiftBean.Info> adapter;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_list");
    }

    @Override
    protected void getParameter(Bundle arguments) {
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_title"))).setText("礼包");
        loadingView = view.findViewById(MResource.getWidgetId(mContext, "loading_view"));
        RecyclerView rcvList = view.findViewById(MResource.getWidgetId(mContext, "rcv_list"));
        rcvList.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new BaseRecyclerViewAdapter<WelfareGiftBean.Info>(mContext) {
            @Override
            protected String itemLayout() {
                return "xy_item_list";
            }

            @Override
            protected void bindData(ViewHolder holder, int position, WelfareGiftBean.Info data) {
                ((TextView) holder.get("tv_title")).setText(data.getTitle());
                ((TextView) holder.get("tv_content")).setText(data.getContent());
                ((TextView) holder.get("tv_right")).setText(TextUtils.isEmpty(data.getCode()) ? "领取" : data.getCode());
            }
        };
        adapter.setOnItemClickListener((v, position, data) -> {
            if (TextUtils.isEmpty(data.getCode())) {
                getGift(data.getGiftId());
            } else {
                ((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("code", data.getCode()));
                TipsUtils.showCenterTipsById(mContext, "xy_tips_copy_success");
            }
        });
        rcvList.setAdapter(adapter);
    }

    private void getGift(String giftId) {
        XYSDKInterface.getGift(giftId, new BaseRequestListener<BaseResultBean>() {
            @Override
            public void onSuccess(BaseResultBean response) {
                XYSDKConfig.activity.runOnUiThread(() -> {
                    TipsUtils.showCenterTips(mContext, "领取成功");
                    loadData();
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                XYSDKConfig.activity.runOnUiThread(() -> TipsUtils.showCenterTips(mContext, errorMsg));
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void loadData() {
        loadingView.showLoading();
        XYSDKInterface.getWelfareGift(new BaseRequestListener<WelfareGiftBean>() {
            @Override
            public void onSuccess(WelfareGiftBean response) {
                XYSDKConfig.activity.runOnUiThread(() -> {
                    adapter.addAll(response.getData(), true);
                    if (adapter.getItemCount() == 0) {
                        loadingView.showNoData();
                    } else {
                        loadingView.dismiss();
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                loadingView.showError();
            }
        });
    }

    @Override
    public void updateData() {
    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }
}
