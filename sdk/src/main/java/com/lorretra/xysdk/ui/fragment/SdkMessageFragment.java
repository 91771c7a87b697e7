/*
 * Lists messages in the shared list layout, with each row showing title, content and time.
 */
package com.lorretra.xysdk.ui.fragment;

import com.lorretra.xysdk.bean.MessageResultBean;
import com.lorretra.xysdk.config.XYSDKInterface;

import java.util.List;

/**
 * 消息列表
 */
public class SdkMessageFragment extends SdkListFragment<MessageResultBean.Info> {

    @Override
    protected void initData() {
        tvTitle.setText("消息");
    }

    @Override
    protected String[] texts(MessageResultBean.Info data) {
        return new String[]{data.getTitle(), data.getContent(), data.getTime()};
    }

    /**
     * Fetched each time the view is built; unlike bills, there is no reload flag.
     */
    @Override
    protected void loadData() {
        loadingView.showLoading();
        XYSDKInterface.getMessages(new ListListener<MessageResultBean>() {
            @Override
            protected List<MessageResultBean.Info> list(MessageResultBean response) {
                return response.getList();
            }
        });
    }
}
