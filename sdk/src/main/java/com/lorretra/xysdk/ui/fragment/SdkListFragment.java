/*
 * Base for pages that show one fetched list in the xy_fragment_sdk_list layout. initView builds an
 * adapter whose rows are filled from texts(). Subclasses pass a ListListener to their request, so
 * the response replaces the rows and loadingView switches between loading, empty, list and error.
 * ListListener is an inner class so that it can reach this page's adapter and loadingView.
 */
package com.lorretra.xysdk.ui.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.view.LoadingView;

import java.util.List;

/**
 * 列表页（礼包、消息、账单、积分）：标题栏、加载状态和 xy_item_list 行（标题、内容、右侧文字）
 */
public abstract class SdkListFragment<T> extends SimplePageFragment {
    protected TextView tvTitle;
    protected LoadingView loadingView;
    protected BaseRecyclerViewAdapter<T> adapter;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_list");
    }

    @Override
    protected void initView(View view) {
        tvTitle = view.findViewById(MResource.getWidgetId(mContext, "tv_title"));
        loadingView = view.findViewById(MResource.getWidgetId(mContext, "loading_view"));
        RecyclerView rcvList = view.findViewById(MResource.getWidgetId(mContext, "rcv_list"));
        rcvList.setLayoutManager(new LinearLayoutManager(mContext));
        // Anonymous subclass, so each row calls back into texts() of the concrete page.
        adapter = new BaseRecyclerViewAdapter<T>(mContext) {
            @Override
            protected String itemLayout() {
                return "xy_item_list";
            }

            @Override
            protected void bindData(ViewHolder holder, int position, T data) {
                // texts must return at least three entries, in the order title, content, right
                // text.
                String[] texts = texts(data);
                ((TextView) holder.get("tv_title")).setText(texts[0]);
                ((TextView) holder.get("tv_content")).setText(texts[1]);
                ((TextView) holder.get("tv_right")).setText(texts[2]);
            }
        };
        rcvList.setAdapter(adapter);
    }

    /**
     * 一行的标题、内容和右侧文字
     */
    protected abstract String[] texts(T data);

    /**
     * 列表请求的回调：成功时在界面线程上换成 list(应答) 的内容，失败时显示网络错误
     */
    protected abstract class ListListener<R> extends BaseRequestListener<R> {
        protected abstract List<T> list(R response);

        @Override
        public void onSuccess(final R response) {
            // The update is posted to the UI thread of XYSDKConfig.activity, because the adapter
            // and views may only be touched there.
            XYSDKConfig.activity.runOnUiThread(() -> {
                adapter.addAll(list(response), true);
                // The count is checked after the update, so an empty response shows the no-data
                // state instead of an empty list.
                if (adapter.getItemCount() == 0) {
                    loadingView.showNoData();
                } else {
                    loadingView.dismiss();
                }
            });
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
            // Shows the error state; rows from an earlier load are left in place.
            loadingView.showError();
        }
    }
}
