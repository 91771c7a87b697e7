/*
 * Shows the outcome of a payment: result, amount, payment method, role and product, all read from
 * the bundle that newInstance builds. PageFragment calls getParameter before initView, so args is
 * already set when the views are filled. The finish button asks fragmentListener to close every
 * page, not only this one. Nothing is fetched, so the data hooks are empty.
 */
package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.tools.MResource;

/**
 * 支付结果页：金额、支付方式、角色与商品；完成按钮关闭整个支付界面
 */
public class NewPayResultFragment extends PageFragment {
    /**
     * Indexed by payMode; the empty entries are modes with no label.
     */
    private static final String[] MODE_NAMES = {"逍遥币", "支付宝", "", "微信支付", "", "", "微信扫码支付"};
    private Bundle args;

    /**
     * @param type 1 为支付成功
     */
    public static NewPayResultFragment newInstance(int type, int payMode, String amount, String roleNotice,
                                                   String productNotice, String namePlayer, String nameProduct) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("payMode", payMode);
        args.putString("amount", amount);
        // Notice and name are joined here with a full-width colon, and the page shows the joined
        // strings as they are.
        args.putString("role", roleNotice + "：" + namePlayer);
        args.putString("product", productNotice + "：" + nameProduct);
        NewPayResultFragment fragment = new NewPayResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_pay_result");
    }

    @Override
    protected void getParameter(Bundle arguments) {
        args = arguments;
    }

    @Override
    protected void initView(View view) {
        int mode = args.getInt("payMode");
        // Only type 1 counts as success; any other value shows as not completed.
        setText(view, "tv_result", args.getInt("type") == 1 ? "支付成功" : "支付未完成");
        setText(view, "tv_amount", args.getString("amount"));
        // Out-of-range modes show empty text instead of throwing: mode 3 shows 微信支付, while mode 2
        // or 7 shows nothing.
        setText(view, "tv_pay_mode", mode >= 0 && mode < MODE_NAMES.length ? MODE_NAMES[mode] : "");
        setText(view, "tv_role", args.getString("role"));
        setText(view, "tv_product", args.getString("product"));
        view.findViewById(MResource.getWidgetId(mContext, "btn_finish")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the button does nothing.
                if (fragmentListener != null) {
                    fragmentListener.onFragmentCloseAll(NewPayResultFragment.this);
                }
            }
        });
    }

    /**
     * Every id passed here must name a TextView in the layout, or the cast or call fails.
     */
    private void setText(View view, String id, String text) {
        ((TextView) view.findViewById(MResource.getWidgetId(mContext, id))).setText(text);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void updateData() {
    }

    @Override
    protected String logTag() {
        return NewPayResultFragment.class.getSimpleName();
    }
}
