/*
 * Shows VIP levels as a horizontal carousel and re-themes the page to whichever level is centred.
 * initData builds the carousel adapter from the user's level and wires the click handlers, and
 * loadData fills it from the network, refreshing account info first when XYSDKAccountData asks for
 * it. When the level list arrives, the feature-tag grid and coupon row get their adapters, the
 * page is themed as VIP_0 with the first group, and after 200 ms the carousel scrolls to
 * adapter.getCurrentVIPIndex(). updateViewColor is shared by that first pass and by every carousel
 * change, and it relies on tagAdapter and vipCouponsAdapter, which are created only in the
 * level-list callback.
 */
package com.lorretra.xysdk.ui.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretra.xysdk.bean.AccountResultBean;
import com.lorretra.xysdk.bean.LevelListResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.constant.ViewConstant;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.CommonItemDecoration;
import com.lorretra.xysdk.ui.adapter.RcvVipCouponsAdapter;
import com.lorretra.xysdk.ui.adapter.RcvVipInfoAdapter;
import com.lorretra.xysdk.ui.adapter.RcvVipTagAdapter;
import com.lorretra.xysdk.ui.view.GradientView;
import com.lorretra.xysdk.view.discretescrollview.DSVOrientation;
import com.lorretra.xysdk.view.discretescrollview.DiscreteScrollView;
import com.lorretra.xysdk.view.discretescrollview.transform.Pivot;
import com.lorretra.xysdk.view.discretescrollview.transform.ScaleTransformer;

import java.util.LinkedList;
import java.util.List;

public class SdkVipInfoFragment extends PageFragment {

    View llBg, llPoints;
    DiscreteScrollView rcv;
    RecyclerView rcvFeature;
    /**
     * Holds the fetched level groups; loadData treats a non-empty list here as already loaded and
     * skips the network.
     */
    RcvVipInfoAdapter adapter;
    TextView tvRule;
    TextView tvTitle;
    TextView tvFeature;
    RecyclerView rcvCoupons;
    GradientView gradientViewLeft;
    GradientView gradientViewRight;
    /**
     * Created in the level-list success callback; updateViewColor calls into both.
     */
    RcvVipTagAdapter tagAdapter;
    RcvVipCouponsAdapter vipCouponsAdapter;
    private final float LIMIT_MAX = 6, LIMIT_MIN = 0;
    private float lastPosition = 0;

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_fragment_sdk_vip");
    }

    @Override
    protected void initView(View view) {
        llPoints = view.findViewById(MResource.getWidgetId(mContext, "ll_points"));
        rcv = view.findViewById(MResource.getWidgetId(getContext(), "rcv"));
        rcvFeature = view.findViewById(MResource.getWidgetId(getContext(), "rcv_feature"));
        llBg = view.findViewById(MResource.getWidgetId(getContext(), "ll_bg"));
        tvTitle = view.findViewById(MResource.getWidgetId(getContext(), "tv_title"));
        tvRule = view.findViewById(MResource.getWidgetId(getContext(), "tv_rule"));
        tvFeature = view.findViewById(MResource.getWidgetId(getContext(), "tv_feature"));
        rcvCoupons = view.findViewById(MResource.getWidgetId(getContext(), "rcv_coupons"));
        gradientViewLeft = view.findViewById(MResource.getWidgetId(getContext(), "gradient_left"));
        gradientViewRight = view.findViewById(MResource.getWidgetId(getContext(), "gradient_right"));
        // Only the left gradient is switched away from left-to-right, so the two edge gradients
        // run in different directions.
        gradientViewLeft.setLeftToRight(false);
    }

    @Override
    protected void initData() {
        // With no level there is nothing to build, so the method returns and adapter stays null.
        if (XYSDKAccountData.userLevel == null) {
            return;
        }
        // userLevel must hold an integer string; anything else makes Integer.parseInt throw
        // NumberFormatException here.
        adapter = new RcvVipInfoAdapter(getContext(), Integer.parseInt(XYSDKAccountData.userLevel));
        rcv.setOrientation(DSVOrientation.HORIZONTAL);
        // Keeps up to 20 item views cached off-screen so scrolling back does not rebind them.
        rcv.setItemViewCacheSize(20);
        rcv.setAdapter(adapter);
        rcv.setItemTransitionTimeMillis(150);
        // Min and max scale are both 1, so side items keep their full size and only slide into
        // place.
        rcv.setItemTransformer(new ScaleTransformer.Builder().setMinScale(1).setMaxScale(1).setCloseToCenter(0.01f)
            .setPivotY(Pivot.Y.CENTER)
            .build());

        rcv.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
                // The same position indexes both the level-group list and the VIP_INFO enum, e.g.
                // position 2 applies VIP_INFO.values()[2] with the third group, so the two must be
                // in the same order and the list must not be longer than the enum.
                LevelListResultBean.LevelGroupInfo levelGroupInfo = adapter.getLstData().get(adapterPosition);
                updateViewColor(ViewConstant.VIP_INFO.values()[adapterPosition], levelGroupInfo);
            }
        });

        // Each detail fragment is created on the first click and reused afterwards, sharing this
        // fragment's change listener so it can navigate too.
        llPoints.setOnClickListener(v->{
            if (sdkUserPointsFragment == null) {
                sdkUserPointsFragment = new SdkUserPointsFragment();
                sdkUserPointsFragment.setFragmentChangeListener(fragmentListener);
            }
            fragmentListener.onFragmentShow(sdkUserPointsFragment);
        });
        tvRule.setOnClickListener(v -> {
            if (sdkVipRuleFragment == null) {
                sdkVipRuleFragment = new SdkVipRuleFragment();
                sdkVipRuleFragment.setFragmentChangeListener(fragmentListener);
            }
            fragmentListener.onFragmentShow(sdkVipRuleFragment);
        });
    }
    private SdkUserPointsFragment sdkUserPointsFragment;
    private SdkVipRuleFragment sdkVipRuleFragment;

    private void updateViewColor(ViewConstant.VIP_INFO vipInfo, LevelListResultBean.LevelGroupInfo levelGroupInfo) {
        // The back-arrow drawable is tinted with SRC_IN so only its shape remains, filled with the
        // level's text colour, and is then set on btnBack, which must be an ImageView for the cast
        // to hold.
        Drawable drawable = getContext().getResources().getDrawable(MResource.getDrawableId(getContext(), "xy_iv_vip_btn_back"));
        if (drawable != null) {
            drawable.setColorFilter(getContext().getResources().getColor(MResource.getColorId(getContext(), vipInfo.getTextColorID())), PorterDuff.Mode.SRC_IN);
            ((ImageView) btnBack).setImageDrawable(drawable);
        }
        // Background, text colours and both edge gradients all follow the chosen VIP_INFO entry,
        // looked up by resource name through MResource.
        llBg.setBackgroundResource(MResource.getDrawableId(getContext(), vipInfo.getBgID()));
        tvTitle.setTextColor(getContext().getResources().getColor(MResource.getColorId(getContext(), vipInfo.getTextColorID())));
        tvRule.setTextColor(getContext().getResources().getColor(MResource.getColorId(getContext(), vipInfo.getTextColorID())));
        tvFeature.setTextColor(getContext().getResources().getColor(MResource.getColorId(getContext(), vipInfo.getTextColorID())));
        gradientViewLeft.setStartColor(getContext().getResources().getColor(MResource.getColorId(getContext(), vipInfo.getGradientColorID())));
        gradientViewRight.setStartColor(getContext().getResources().getColor(MResource.getColorId(getContext(), vipInfo.getGradientColorID())));

        //更新tag
        tagAdapter.setCurrentInfo(levelGroupInfo);
        // Week tickets go first with type 0 and month tickets after with type 1; the TicketInfo
        // objects of the group are changed in place, not copied.
        List<LevelListResultBean.TicketInfo> ticketInfoList = new LinkedList<>();
        for (LevelListResultBean.TicketInfo ticket : levelGroupInfo.getWeek_tickets()) {
            ticket.setType(0);
            ticketInfoList.add(ticket);
        }
        for (LevelListResultBean.TicketInfo ticket : levelGroupInfo.getMonth_tickets()) {
            ticket.setType(1);
            ticketInfoList.add(ticket);
        }
        vipCouponsAdapter.addAll(ticketInfoList, true);
        // The coupon row is hidden when the level has neither week nor month tickets.
        if (ticketInfoList.isEmpty()) {
            rcvCoupons.setVisibility(View.GONE);
        } else {
            rcvCoupons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }

    @Override
    protected void getParameter(Bundle bundle) {

    }

    @Override
    public void updateData() {}

    @Override
    protected void loadData() {
        // Once the carousel holds data, a repeat call returns at once, so revisiting the page does
        // not refetch.
        if (adapter != null) {
            if (adapter.getLstData() != null && !adapter.getLstData().isEmpty()) {
                return;
            }
        }
        // When the account needs refreshing, only the account request is made here; the level list
        // is requested on the follow-up loadData call.
        if (XYSDKAccountData.needUpdateAccount()) {
            XYSDKInterface.getAccountInfo(new BaseRequestListener<AccountResultBean>() {
                @Override
                public void onSuccess(AccountResultBean response) {
                    // A null activity means the fragment is no longer attached, so the result is
                    // dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // initData rebuilds the adapter with the refreshed level, then loadData runs
                    // again; if needUpdateAccount still reports true, another account request
                    // starts instead of the level list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initData();
                            loadData();
                        }
                    });
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                }
            });
            return;
        }
        //只有在没数据时才执行
        XYSDKInterface.getLevelListNew(new BaseRequestListener<LevelListResultBean>() {
            @Override
            public void onSuccess(LevelListResultBean response) {
                super.onSuccess(response);
                if (getActivity() == null) {
                    return;
                }
                // The result touches views, so it is handed to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addAll(response.getLevelgroup());
                        // rcvFeature keeps its adapter across calls, so the 4-column grid and its
                        // item decoration are set up only once and decorations do not pile up.
                        if (rcvFeature.getAdapter() == null) {
                            tagAdapter = new RcvVipTagAdapter(getContext(), Integer.parseInt(XYSDKAccountData.userLevel));
                            rcvFeature.setAdapter(tagAdapter);
                            rcvFeature.setLayoutManager(new GridLayoutManager(getContext(), 4));
                            rcvFeature.addItemDecoration(new CommonItemDecoration(getContext(),
                                    MResource.getDimenId(getContext(), "xy_new1600_common_padding_38"),
                                    MResource.getDimenId(getContext(), "xy_new1600_common_padding_24")));
                        }

                        // Unlike the tag grid, the coupon adapter and its horizontal layout are
                        // replaced on every successful fetch.
                        vipCouponsAdapter = new RcvVipCouponsAdapter(getContext(), Integer.parseInt(XYSDKAccountData.userLevel));
                        rcvCoupons.setAdapter(vipCouponsAdapter);
                        rcvCoupons.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

                        // The first theme uses VIP_0 with the first group, so the level list is
                        // expected to hold at least one entry.
                        updateViewColor(ViewConstant.VIP_INFO.VIP_0, adapter.getLstData().get(0));
                        // The scroll to the user's level waits 200 ms after the adapter is filled;
                        // when the centred item changes, onCurrentItemChanged re-themes the page
                        // for that level.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rcv.smoothScrollToPosition(adapter.getCurrentVIPIndex());
                            }
                        }, 200);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                super.onFailure(errorCode, errorMsg);
            }
        });
    }
}
