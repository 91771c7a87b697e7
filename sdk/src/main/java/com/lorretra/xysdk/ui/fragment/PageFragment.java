/*
 * Base class for the SDK's page fragments. Subclasses supply the layout and the setup steps, and
 * navigation goes through fragmentListener, which the page's owner sets. mContext comes from
 * onAttach, so layoutId and every resource lookup need the fragment to be attached first.
 */
package com.lorretra.xysdk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorretra.xysdk.listener.IFragmentChangeListener;
import com.lorretra.xysdk.tools.MResource;

/**
 * 用户中心与支付页的页面基类：加载 layoutId() 后依次调用 getParameter、initView、initData，
 * 然后标记 isPrepared 并调用 loadData。布局中 id 为 btn_back 的视图通过 fragmentListener 关闭本页。
 */
public abstract class PageFragment extends Fragment {
    protected Context mContext;
    /**
     * Set by the owner through setFragmentChangeListener and may stay null, so the back handler
     * checks it before use.
     */
    protected IFragmentChangeListener fragmentListener;
    /**
     * Position in the owner's page stack; SdkCenterFragment sets it to its own index plus one.
     */
    protected int index = 0;
    protected boolean isFirstLoad = true;
    protected boolean isPrepared = false;
    protected View btnBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView, where layoutId and the MResource lookups read it.
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);
        // Arguments are read before initView, so subclasses can use them while filling views.
        getParameter(getArguments());
        btnBack = view.findViewById(MResource.getWidgetId(mContext, "btn_back"));
        // A layout without btn_back simply gets no back handling.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragmentListener != null) {
                        fragmentListener.onFragmentHide(PageFragment.this);
                    }
                }
            });
        }
        initView(view);
        initData();
        // Set only after initView and initData, so loadData and later checks see a page whose
        // views are ready.
        isPrepared = true;
        loadData();
        return view;
    }

    public void setFragmentChangeListener(IFragmentChangeListener listener) {
        fragmentListener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    protected abstract int layoutId();

    protected abstract void getParameter(Bundle arguments);

    protected abstract void initView(View view);

    protected abstract void initData();

    protected abstract void loadData();

    /**
     * 页面重新显示时刷新
     */
    public abstract void updateData();

    protected abstract String logTag();
}
