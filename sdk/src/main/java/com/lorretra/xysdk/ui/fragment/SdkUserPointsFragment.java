package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.bean.PointsResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.view.LoadingView;

/**
 * 我的积分：标题栏显示积分余额，列表为积分记录
 */
public class SdkUserPointsFragment extends PageFragment {
    private TextView tvTitle;
    private RecyclerView rcvPoints;
    private LoadingView loadingView;
    private BaseRecyclerViewAdapter<PointsResultBean.Record> adapter;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_list");
    }

    @Override
    protected void getParameter(Bundle arguments) {
    }

    @Override
    protected void initView(View view) {
        tvTitle = view.findViewById(MResource.getWidgetId(mContext, "tv_title"));
        rcvPoints = view.findViewById(MResource.getWidgetId(mContext, "rcv_list"));
        loadingView = view.findViewById(MResource.getWidgetId(mContext, "loading_view"));
    }

    @Override
    protected void initData() {
        tvTitle.setText("我的积分 " + XYSDKAccountData.points);
        adapter = new BaseRecyclerViewAdapter<PointsResultBean.Record>(mContext) {
            @Override
            protected String itemLayout() {
                return "xy_item_list";
            }

            @Override
            protected void bindData(ViewHolder holder, int position, PointsResultBean.Record record) {
                ((TextView) holder.get("tv_title")).setText(record.getTitle());
                ((TextView) holder.get("tv_content")).setText(record.getTime());
                ((TextView) holder.get("tv_right")).setText((record.getPoints() > 0 ? "+" : "") + record.getPoints());
            }
        };
        rcvPoints.setAdapter(adapter);
        rcvPoints.setLayoutManager(new LinearLayoutManager(mContext));
    }

    @Override
    protected void loadData() {
        loadingView.showLoading();
        XYSDKInterface.getPoints(new BaseRequestListener<PointsResultBean>() {
            @Override
            public void onSuccess(final PointsResultBean response) {
                rcvPoints.post(new Runnable() {
                    @Override
                    public void run() {
                        tvTitle.setText("我的积分 " + response.getPoints());
                        adapter.addAll(response.getList(), true);
                        if (adapter.getItemCount() == 0) {
                            loadingView.showNoData();
                        } else {
                            loadingView.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                loadingView.showError();
            }
        });
    }

    @Override
    public void updateData() {
        loadData();
    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }
}
