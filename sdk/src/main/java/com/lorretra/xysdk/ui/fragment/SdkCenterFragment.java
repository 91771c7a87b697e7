/*
 * Runs the simple user center's home page. The title shows the current username, each row opens a
 * sub page, and the cancel-account row logs out after confirmation. Sub pages are created on first
 * use and cached by name, so reopening one reuses the same instance with an updated index and this
 * page's fragmentListener. Page names passed in nextPage are opened in order when the page is
 * built, each one level deeper than the last.
 */
package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.view.CancelAccountDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 简版用户中心首页（SdkCenterActivity）：各行打开子页面，子页面的 index 为上一页加一，
 * 返回时回到 index - 1 的页面；nextPage 为打开后依次进入的页面名（PAGE_*）
 */
public class SdkCenterFragment extends SimplePageFragment {
    public static final String PAGE_PWD = "pwd";
    public static final String PAGE_AUTH = "auth";
    public static final String PAGE_PHONE = "phone";
    public static final String PAGE_GIFT = "gift";
    public static final String PAGE_MSG = "msg";
    public static final String PAGE_BILL = "bill";

    /**
     * Null when the arguments carry no list, in which case initData opens nothing.
     */
    private ArrayList<String> nextPage;
    /**
     * One cached page per name, kept for the life of this fragment.
     */
    private final HashMap<String, PageFragment> pages = new HashMap<>();

    public static SdkCenterFragment newInstance(ArrayList<String> nextPage) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("nextPage", nextPage);
        SdkCenterFragment fragment = new SdkCenterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_center");
    }

    @Override
    protected void getParameter(Bundle arguments) {
        nextPage = arguments.getStringArrayList("nextPage");
    }

    @Override
    protected void initView(View view) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_title"))).setText(XYSDKConfig.currUsername);
        // 行的 id 为 ll_ 加页面名
        for (final String name : new String[]{PAGE_PWD, PAGE_AUTH, PAGE_PHONE, PAGE_GIFT, PAGE_MSG, PAGE_BILL}) {
            // Each row opens its page one level below this page.
            view.findViewById(MResource.getWidgetId(mContext, "ll_" + name)).setOnClickListener(v -> showPage(name, index + 1));
        }
        // On confirmation, the dialog's callback logs out through XYSDK with the logout-account
        // code and then finishes the host activity, which closes the whole center.
        view.findViewById(MResource.getWidgetId(mContext, "ll_cancel_account")).setOnClickListener(v -> {
            CancelAccountDialog dialog = new CancelAccountDialog(getActivity());
            dialog.setListener(() -> {
                XYSDK.logoutAccount(XYSDKConfig.activity, XYSDK.SDK_LOGOUT_ACCOUNT);
                getActivity().finish();
            });
            dialog.show();
        });
    }

    @Override
    protected void initData() {
        if (nextPage != null) {
            // With index 0 and nextPage [pwd, phone], pwd opens at 1 and phone at 2, stacked on
            // top of this page.
            int pageIndex = index;
            for (String name : nextPage) {
                // Unknown names are skipped by showPage but still use up an index.
                showPage(name, ++pageIndex);
            }
        }
    }

    /**
     * Unknown names return without showing anything.
     */
    private void showPage(String name, int pageIndex) {
        PageFragment page = pages.get(name);
        if (page == null) {
            switch (name) {
                case PAGE_PWD: page = new SdkUserChangePWDFragment(); break;
                case PAGE_AUTH: page = new SdkUserIDAuthFragment(); break;
                case PAGE_PHONE: page = new SdkUserChangePhoneFragment(); break;
                case PAGE_GIFT: page = new SdkUserGiftsFragment(); break;
                case PAGE_MSG: page = new SdkMessageFragment(); break;
                case PAGE_BILL: page = new SdkBillFragment(); break;
                default: return;
            }
            // Gets this page's listener, so back and finish actions on the sub page reach the same
            // owner.
            page.setFragmentChangeListener(fragmentListener);
            pages.put(name, page);
        }
        page.setIndex(pageIndex);
        // fragmentListener must be set before any row click or nextPage entry is handled.
        fragmentListener.onFragmentShow(page);
    }
}
