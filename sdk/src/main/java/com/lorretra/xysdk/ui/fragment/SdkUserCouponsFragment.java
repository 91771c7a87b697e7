/*
 * Shows the user's valid coupons as a list, either for browsing or for picking one to apply to a
 * purchase. The constructor picks the mode: the no-argument one gives a read-only list, while the
 * (ticketId, productPrice) one turns on selection, shows the confirm button and preselects that
 * ticket once data arrives. initData wires the RecyclerView and click handlers; loadData fetches
 * coupons and, in selection mode, reorders them into usable, still-locked and over-threshold
 * groups before filling the adapter. The confirm button passes the adapter's selected coupon (or
 * null) to the registered listener and then navigates back.
 */
package com.lorretra.xysdk.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorretra.xysdk.bean.CouponBaseBean;
import com.lorretra.xysdk.bean.CouponOwnedInfo;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.adapter.LinearItemDecoration;
import com.lorretra.xysdk.ui.adapter.RcvCouponsAdapter;
import com.lorretra.xysdk.ui.view.LoadingView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SdkUserCouponsFragment extends PageFragment {

    View ensureBtn;
    RecyclerView rcvCoupons;
    View llTab;
    @Override
    protected int layoutId() {
        return MResource.getLayId(this.mContext, "xy_fragment_sdk_coupons");
    }

    @Override
    protected void initView(View view) {
        rcvCoupons = view.findViewById(MResource.getWidgetId(mContext,"rcv_coupons"));
        llTab = view.findViewById(MResource.getWidgetId(mContext,"ll_tab"));
        ensureBtn = view.findViewById(MResource.getWidgetId(mContext,"tv_ensure"));

        loadingView = view.findViewById(MResource.getWidgetId(mContext,"loading_view"));
        tvTitle = view.findViewById(MResource.getWidgetId(mContext,"tv_title"));
    }

    private ICouponSelectListener listener;
    /**
     * Selection-mode switch, set only by the constructors; it controls sorting, preselection, the
     * confirm button and the title.
     */
    private boolean bCanSelect = false;
    /**
     * -1 is the value the browse-mode constructor leaves in place.
     */
    private int ticketId = -1;
    /**
     * Compared with each coupon's getOveramount() to decide whether the purchase reaches the
     * coupon's threshold.
     */
    private int productPrice = 0;
    public SdkUserCouponsFragment() {
        bCanSelect = false;
    }
    public SdkUserCouponsFragment(int ticketId, int productPrice) {
        bCanSelect = true;
        this.ticketId = ticketId;
        this.productPrice = productPrice;
    }
    RcvCouponsAdapter couponsAdapter;
    @Override
    protected void initData() {
        llTab.setVisibility(View.GONE);
        // The adapter and item decoration are created only while the RecyclerView has no adapter,
        // so a repeated initData on the same view does not stack decorations; the listeners below
        // are reassigned every time.
        if(rcvCoupons.getAdapter() == null) {
            couponsAdapter = new RcvCouponsAdapter(getContext());
            couponsAdapter.setProductPrice(productPrice);
            rcvCoupons.setAdapter(couponsAdapter);
            rcvCoupons.setLayoutManager(new LinearLayoutManager(getContext()));
            rcvCoupons.addItemDecoration(new LinearItemDecoration(getContext(),
                    getResources().getDimensionPixelSize(
                            MResource.getDimenId(getContext(), "xy_new1600_common_padding_12")), LinearLayoutManager.VERTICAL));
        }
        couponsAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<CouponBaseBean>() {
            @Override
            public void onItemClick(View view, int pos, CouponBaseBean couponBaseBean) {
                // The adapter keeps the tapped position, and the confirm button reads it back from
                // there.
                couponsAdapter.setPosition(pos);
            }
        });
        ensureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    int pos = couponsAdapter.getPosition();
                    // A negative position means nothing is picked, so the listener gets null; e.g.
                    // -1 yields null rather than an index error.
                    listener.onCouponSelect(pos < 0 ? null : couponsAdapter.getLstData().get(pos));
                }
                // Runs whether or not a listener is set, so confirm always leaves the page.
                getActivity().onBackPressed();
            }
        });
        // In browse mode the confirm button is not made visible here and stays as the layout
        // defines it.
        couponsAdapter.setCanSelect(bCanSelect);
        if(bCanSelect){
            ensureBtn.setVisibility(View.VISIBLE);
            tvTitle.setText("选择优惠券");
        }else{
            tvTitle.setText("优惠券");
        }
    }

    @Override
    public void updateData() {
        if(couponsAdapter != null){
            // Old items are dropped before the refetch so the list is rebuilt from the new
            // response alone.
            couponsAdapter.removeAll();
        }
        loadData();
    }

    @Override
    protected void getParameter(Bundle arguments) {

    }

    /**
     * Re-applies the stored ticket and price to the adapter and redraws; does nothing in browse
     * mode.
     */
    private void checkSelect(){
        if(!bCanSelect)return;
        couponsAdapter.setSelectTicketId(ticketId);
        couponsAdapter.setProductPrice(productPrice);
        couponsAdapter.notifyDataSetChanged();
    }
  
    public void setSelectListener(ICouponSelectListener couponSelectListener){
        listener = couponSelectListener;
    }
    /**
     * If called before initData, only the field is set; loadData applies it to the adapter after
     * the list is filled.
     */
    public void setTicketId(int ticketId){
        this.ticketId = ticketId;
        if(couponsAdapter != null){
            couponsAdapter.setSelectTicketId(ticketId);
        }
    }
    /**
     * A value set before initData is passed to the adapter when it is created.
     */
    public void setProductPrice(int productPrice){
        this.productPrice = productPrice;
        if(couponsAdapter != null){
            couponsAdapter.setProductPrice(productPrice);
        }
    }
    private TextView tvTitle;
    private LoadingView loadingView;

    @Override
    protected String logTag() {
        return getClass().getSimpleName();
    }

    @Override
    protected void loadData() {
        loadingView.showLoading();
        XYSDKInterface.getCoupons(0, XYSDKConfig.VALID,new BaseRequestListener<CouponOwnedInfo>(){
            @Override
            public void onFailure(int code, String message) {
                loadingView.showError();
            }

            @Override
            public void onSuccess(final CouponOwnedInfo response) {
                // Adapter and views are updated on the SDK activity's UI thread because the
                // callback's thread is not guaranteed to be it.
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<CouponBaseBean> list = response.getTickets();
                        if(list ==null || list.isEmpty()){
                            loadingView.showNoData();
                        }else {
                            loadingView.dismiss();
                            if(bCanSelect) {
                                // 如果选择优惠券时，进行排序
                                List<CouponBaseBean> lstUsable = new LinkedList<>();
                                List<CouponBaseBean> lstLocked = new LinkedList<>();
                                List<CouponBaseBean> lstOverThreshold = new LinkedList<>();
                                for (CouponBaseBean couponBaseBean : list) {
                                    // getLocktime() is compared with the current time in seconds;
                                    // a coupon whose lock time is still ahead goes to the locked
                                    // group even if it also exceeds the price threshold, because
                                    // this check runs first.
                                    if(couponBaseBean.getLocktime() > System.currentTimeMillis()/1000){
                                        lstLocked.add(couponBaseBean);
                                        continue;
                                    }
                                    // Strictly greater means equal counts as usable: with
                                    // productPrice 100, overamount 100 is usable and 150 is over
                                    // threshold.
                                    if(couponBaseBean.getOveramount() > productPrice){
                                        lstOverThreshold.add(couponBaseBean);
                                        continue;
                                    }
                                    lstUsable.add(couponBaseBean);
                                }
                                if (!lstLocked.isEmpty()){
                                    // Locked coupons are ordered soonest-unlocking first; the
                                    // usable and over-threshold groups keep the server's order.
                                    Collections.sort(lstLocked, new Comparator<CouponBaseBean>() {
                                        @Override
                                        public int compare(CouponBaseBean o1, CouponBaseBean o2) {
                                            return Long.compare(o1.getLocktime(), o2.getLocktime());
                                        }
                                    });
                                }
                                // The response's own list is rewritten in place: usable first,
                                // then locked, then over-threshold.
                                list.clear();
                                list.addAll(lstUsable);
                                list.addAll(lstLocked);
                                list.addAll(lstOverThreshold);
                            }
                            couponsAdapter.addAll(list,true);
                            if(bCanSelect) {
                                // Preselection is applied after the items are added so the adapter
                                // can find the ticket among them.
                                couponsAdapter.setSelectTicketId(ticketId);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Receives the chosen coupon, or null when the user confirmed without choosing one.
     */
    public interface ICouponSelectListener {
        void onCouponSelect(CouponBaseBean couponBaseBean);
    }
}
