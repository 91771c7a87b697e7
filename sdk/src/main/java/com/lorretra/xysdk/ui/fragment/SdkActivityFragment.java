/*
 * Shows an activity web page under a title, with both passed in through newInstance's arguments.
 * Views are looked up in initView and filled in initData, relying on PageFragment calling them in
 * that order.
 */
package com.lorretra.xysdk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorretra.xysdk.listener.IFragmentChangeListener;
import com.lorretra.xysdk.tools.MResource;

/**
 * 活动网页：标题与活动地址由 newInstance 给出
 */
public class SdkActivityFragment extends SimplePageFragment {
    private String url;
    private String title;
    private TextView tvTitle;
    private WebView webView;

    public static SdkActivityFragment newInstance(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        SdkActivityFragment fragment = new SdkActivityFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // super runs first so that mContext is set; a listener the caller already set is kept.
        super.onAttach(context);
        // 调用者不给本页设置 fragmentListener：由宿主 Activity 关闭本页
        if (fragmentListener == null && context instanceof IFragmentChangeListener) {
            fragmentListener = (IFragmentChangeListener) context;
        }
    }

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_activity");
    }

    @Override
    protected void getParameter(Bundle arguments) {
        // Arguments come from newInstance, so they are present for fragments created through it.
        url = arguments.getString("url");
        title = arguments.getString("title");
    }

    @Override
    protected void initView(View view) {
        tvTitle = view.findViewById(MResource.getWidgetId(mContext, "tv_title"));
        webView = view.findViewById(MResource.getWidgetId(mContext, "web_view"));
    }

    @Override
    protected void initData() {
        tvTitle.setText(title);
        // JavaScript is switched on for the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
