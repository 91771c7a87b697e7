package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.bean.BillResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.view.LoadingView;
import com.lorretra.xysdk.utils.StringUtils;

/**
 * 账单：账号的订单，支付尝试后（XYSDKAccountData.isReloadBill）重新加载
 */
public class SdkBillFragment extends PageFragment {
    private LoadingView loadingView;
    private BaseRecyclerViewAdapter<BillResultBean.Info> adapter;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_list");
    }

    @Override
    protected void getParameter(Bundle arguments) {
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_title"))).setText("账单");
        loadingView = view.findViewById(MResource.getWidgetId(mContext, "loading_view"));
        RecyclerView rcvList = view.findViewById(MResource.getWidgetId(mContext, "rcv_list"));
        rcvList.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new BaseRecyclerViewAdapter<BillResultBean.Info>(mContext) {
            @Override
            protected String itemLayout() {
                return "xy_item_list";
            }

            @Override
            protected void bindData(ViewHolder holder, int position, BillResultBean.Info data) {
                ((TextView) holder.get("tv_title")).setText(data.getProductname());
                ((TextView) holder.get("tv_content")).setText(StringUtils.getUnsignedAmount(data.getAmount() / 100.0) + "元  "
                        + (data.getStatus() == 1 ? "已支付" : "未支付") + "  订单号 " + data.getOrderid());
                ((TextView) holder.get("tv_right")).setText(data.getTime());
            }
        };
        rcvList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void loadData() {
        XYSDKAccountData.setReloadBill(false);
        loadingView.showLoading();
        XYSDKInterface.getBills(new BaseRequestListener<BillResultBean>() {
            @Override
            public void onSuccess(BillResultBean response) {
                XYSDKConfig.activity.runOnUiThread(() -> {
                    adapter.addAll(response.getList(), true);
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
        if (XYSDKAccountData.isReloadBill()) {
            loadData();
        }
    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }
}
