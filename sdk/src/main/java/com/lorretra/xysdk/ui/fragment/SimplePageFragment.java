/*
 * Base class for simple user-center pages. It leaves the parameter, load and refresh steps empty
 * so that subclasses override only what they need, and it names the log tag after the concrete
 * class. It also builds request callbacks that report results as centered toasts.
 */
package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;

import com.lorretra.xysdk.bean.BaseResultBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 用户中心页面的共同部分：参数、加载与刷新几步默认为空，以及提示请求结果的回调
 */
public abstract class SimplePageFragment extends PageFragment {

    @Override
    protected void getParameter(Bundle arguments) {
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

    /**
     * 成功时在界面线程上提示 tip 并执行 then，失败时提示服务器给的原因
     */
    protected BaseRequestListener<BaseResultBean> tipListener(final String tip, final Runnable then) {
        return new BaseRequestListener<BaseResultBean>() {
            @Override
            public void onSuccess(BaseResultBean response) {
                // Both outcomes are posted to the UI thread of XYSDKConfig.activity before views
                // are touched. then runs only after a success, right after the tip.
                XYSDKConfig.activity.runOnUiThread(() -> {
                    TipsUtils.showCenterTips(mContext, tip);
                    then.run();
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                XYSDKConfig.activity.runOnUiThread(() -> TipsUtils.showCenterTips(mContext, errorMsg));
            }
        };
    }
}
