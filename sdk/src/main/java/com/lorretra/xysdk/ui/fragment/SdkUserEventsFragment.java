/*
 * Shows the list of welfare activities in the coupon page layout, with the tab bar hidden and a
 * "hot" title. loadData fetches the activity list for this app's package once per fragment, gated
 * by the inherited isPrepared and isFirstLoad flags, then stores it on the UI thread and hands it
 * to the adapter through checkData. Tapping an activity of an activity type opens
 * SdkActivityFragment with its URL and title. The adapter's coupon callback opens a browse-mode
 * SdkUserCouponsFragment that is created once and reused, and the copy callback puts a gift key on
 * the clipboard.
 */
package com.lorretra.xysdk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.bean.CouponBaseBean;
import com.lorretra.xysdk.bean.WelfareActivityBean;
import com.lorretra.xysdk.bean.WelfareGiftBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.adapter.LinearItemDecoration;
import com.lorretra.xysdk.ui.adapter.RcvEventsAdapter;
import com.lorretra.xysdk.ui.view.LoadingView;
import com.lorretra.xysdk.utils.TipsUtils;
import com.lorretra.xysdk.view.LoadRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SdkUserEventsFragment extends PageFragment implements RcvEventsAdapter.ICouponClickListener {

    /**
     * Values matched against info.getType(): both activity types open the activity page, "detail"
     * does nothing.
     */
    private static final String TYPE_ACTIVITY = "activity";
    private static final String TYPE_DETAIL = "detail";
    private static final String TYPE_ACTIVITY_EX = "activityEx";

    public static final String STATUS_HAS_RECEIVE = "1";
    private static final String STATUS_NOT_RECEIVE = "0";

    View llTab;
    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext,"xy_fragment_sdk_coupons");
    }

    @Override
    protected void initView(View view) {
        llTab = view.findViewById(MResource.getWidgetId(mContext,"ll_tab"));
        rcv = view.findViewById(MResource.getWidgetId(mContext,"rcv_coupons"));
        tvTitle = view.findViewById(MResource.getWidgetId(mContext,"tv_title"));
        loadingView = view.findViewById(MResource.getWidgetId(mContext,"loading_view"));
    }
    LoadRecyclerView rcv;
    private boolean isLoadingData = false;
    private int position = 0;
    @Override
    protected void initData() {
        llTab.setVisibility(View.GONE);
        // Setup runs only while the list has no adapter, so this fragment is registered as the
        // coupon listener and item-click handler only once.
        if(rcv.getAdapter() == null) {
            adapter = new RcvEventsAdapter(getContext());
            adapter.setCouponClickListener(this);
            rcv.setAdapter(adapter);
            rcv.setLayoutManager(new LinearLayoutManager(getContext()));
            rcv.addItemDecoration(new LinearItemDecoration(getContext(),
                    getResources().getDimensionPixelSize(
                            MResource.getDimenId(getContext(), "xy_new1600_common_padding_12")), LinearLayoutManager.VERTICAL));
            adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<WelfareActivityBean.Info>() {
                @Override
                public void onItemClick(View view, int pos, WelfareActivityBean.Info info) {

                    // A click without a view is ignored.
                    if(view == null) {
                        return;
                    }
                    // Types other than the three listed fall through with no action.
                    switch (info.getType()) {
                        case TYPE_ACTIVITY_EX:
                        case TYPE_ACTIVITY:
                            fragmentListener.onFragmentShow(SdkActivityFragment.newInstance(info.getActivityUrl(), info.getTitle()));
                            break;
                        case TYPE_DETAIL:
                            break;
                    }
                }
            });
        }
        tvTitle.setText(getResources().getString(MResource.getStringID(getContext(),"xy_hot")));
    }

    @Override
    public void updateData() {
    }

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }

    @Override
    protected void loadData() {
        // Returns early until the view is prepared and after the first request has been sent;
        // isFirstLoad is cleared right after sending, so later calls do nothing even if that
        // request fails.
        if(!isPrepared || !isFirstLoad)return;
        // Keeps checkData from pushing the list while the request is pending.
        bLoadingActivity = true;
        loadingView.showLoading();
        XYSDKInterface.getWelfareEventActivity(mContext.getApplicationContext().getPackageName(), new BaseRequestListener<WelfareActivityBean>(){
            @Override
            public void onFailure(final int code, final String message) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the earlier list, initially empty, is still pushed and the
                        // no-data view is shown when it is empty.
                        bLoadingActivity = false;
                        checkData();
                        if(lstActivity == null || lstActivity.isEmpty()){
                            loadingView.showNoData();
                        }else{
                            loadingView.dismiss();
                        }
                    }
                });
            }
            @Override
            public void onSuccess(final WelfareActivityBean response) {
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bLoadingActivity = false;
                        // The response list replaces the stored one; the null-or-empty check below
                        // covers both cases.
                        lstActivity = response.getList();
                        checkData();
                        if(lstActivity == null || lstActivity.isEmpty()){
                            loadingView.showNoData();
                        }else{
                            loadingView.dismiss();
                        }
                    }
                });
            }
        });
        isFirstLoad = false;
    }


    /**
     * Fills the adapter with lstActivity only when no activity request is pending.
     */
    private void checkData(){
        if(bLoadingActivity)return;
        adapter.addAll(lstActivity, true);
    }
    @Override
    public void onCouponClick() {
        if(fragmentListener != null){
            // Created lazily with the no-argument constructor, so the coupons page opens in browse
            // mode, one index deeper than this page, and is reused on later clicks.
            if(couponsFragment == null){
                couponsFragment = new SdkUserCouponsFragment();
                couponsFragment.setIndex(getIndex() + 1);
                couponsFragment.setFragmentChangeListener(fragmentListener);
            }
            fragmentListener.onFragmentShow(couponsFragment);
        }
    }


    @Override
    public void onReceiveGiftClick(String giftId) {
    }

    @Override
    public void onCopyGiftClick(String cardKey) {
        // Uses the android.text.ClipboardManager variant, whose setText takes the key directly.
        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(cardKey);
        TipsUtils.showSideTipsWithNoDim(mContext,"xy_tips_copy_success");
    }

    /**
     * Returns the entry in lstGifts whose getGiftId() equals the argument, or null when the list
     * is null or empty, the argument is empty, or nothing matches.
     */
    private WelfareGiftBean.Info searchGiftBean(String cardKey){
        if(lstGifts == null || lstGifts.isEmpty() || TextUtils.isEmpty(cardKey))return null;
        for(WelfareGiftBean.Info info: lstGifts){
            if(cardKey.equals(info.getGiftId())){
                return info;
            }
        }
        return null;
    }
    RcvEventsAdapter adapter;

    private final int COUNT = 12;
    private List<WelfareActivityBean.Info> lstActivity = new ArrayList<>();
    private List<CouponBaseBean> lstCoupons = new ArrayList<>();
    private List<WelfareGiftBean.Info> lstGifts = new ArrayList<>();
    private boolean bLoadingActivity = false;


    SdkUserCouponsFragment couponsFragment;

    private TextView tvTitle;
    private LoadingView loadingView;
    @Override
    protected void getParameter(Bundle arguments) {

    }
}
