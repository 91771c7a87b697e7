package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.bean.MessageResultBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.view.LoadingView;

/**
 * 消息列表
 */
public class SdkMessageFragment extends PageFragment {
    private LoadingView loadingView;
    private BaseRecyclerViewAdapter<MessageResultBean.Info> adapter;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_list");
    }

    @Override
    protected void getParameter(Bundle arguments) {
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_title"))).setText("消息");
        loadingView = view.findViewById(MResource.getWidgetId(mContext, "loading_view"));
        RecyclerView rcvList = view.findViewById(MResource.getWidgetId(mContext, "rcv_list"));
        rcvList.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new BaseRecyclerViewAdapter<MessageResultBean.Info>(mContext) {
            @Override
            protected String itemLayout() {
                return "xy_item_list";
            }

            @Override
            protected void bindData(ViewHolder holder, int position, MessageResultBean.Info data) {
                ((TextView) holder.get("tv_title")).setText(data.getTitle());
                ((TextView) holder.get("tv_content")).setText(data.getContent());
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
        loadingView.showLoading();
        XYSDKInterface.getMessages(new BaseRequestListener<MessageResultBean>() {
            @Override
            public void onSuccess(MessageResultBean response) {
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
    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }
}
