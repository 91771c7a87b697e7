/*
 * Builds the SDK's user-center page. It binds the widgets, fills the account header (masked phone,
 * VIP level, experience bar) from static SDK state, and turns each entry row into a click that
 * lazily creates a child fragment and hands it to fragmentListener. initData first checks whether
 * the account needs refreshing; if so it fetches the account and re-enters itself on the UI
 * thread, otherwise it wires the page. On the first wiring it sends several SDK requests whose
 * callbacks post their results back to the UI thread and replace placeholder values. The "link"
 * argument read in onCreate can open one sub-page straight away by simulating a click once the
 * listeners are set.
 */
package com.lorretra.xysdk.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.bean.AccountResultBean;
import com.lorretra.xysdk.bean.CouponOwnedInfo;
import com.lorretra.xysdk.bean.HomeBannerBean;
import com.lorretra.xysdk.bean.LevelListResultBean;
import com.lorretra.xysdk.bean.QrInfoBean;
import com.lorretra.xysdk.bean.RebateResultBean;
import com.lorretra.xysdk.bean.WelfareActivityBean;
import com.lorretra.xysdk.bean.WelfareGiftBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.adapter.BaseRecyclerViewAdapter;
import com.lorretra.xysdk.ui.adapter.LinearItemDecoration;
import com.lorretra.xysdk.ui.adapter.RcvEventsAdapter;
import com.lorretra.xysdk.ui.adapter.RcvHomeBannerAdapter;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.view.DownloadQRCodePopupWindow;
import com.lorretra.xysdk.view.common.XYToast;

import java.util.List;

/**
 * Hosts the user-center page inside the PageFragment flow. Child pages are cached in the fields
 * below and shown through the fragmentListener taken from PageFragment, so each one keeps its
 * state between visits for as long as this fragment lives.
 */
public class SdkUserCenterFragment extends PageFragment {

    // 首页绑定View并绑定
    View llPhone;
    View llAuth;
    View llPwd;
    View llLogout;
    View llCoupons;
    View llPay;
    View llGift;
    View llMsg;
    View llEvent;
    /**
     * llVip, llVip1, llVip2 and tvVip all open the same cached SdkVipInfoFragment.
     */
    View llVip,llVip1,llVip2;
    View llBill;
    View ivSettings;
    /**
     * rlDownload and rlService both open a DownloadQRCodePopupWindow placed beside themselves;
     * only the constructor's last flag differs (true for download, false for service).
     */
    View rlDownload, rlService;
    /**
     * Shown in place of bannerParent when the home-banner request returns no items.
     */
    View viewNoEvent;

    private List<QrInfoBean> abouts;
    public static boolean firstInit = true;

    TextView tvRechargeEvent; //充值有优惠
    TextView tvPhone,tvUserName;          //手机号
    TextView tvVip;           //vip等级

    /**
     * tvExp1 to tvExp4 show the current experience, the "/threshold" part, the experience still
     * needed, and the next VIP level label.
     */
    TextView tvExp1;       //经验条左1
    TextView tvExp2;
    TextView tvExp3;
    TextView tvExp4;

    /**
     * Receives a 0-100 percentage of experience over the next-level threshold.
     */
    ProgressBar pbExp;                //经验条

    /**
     * tvContent1 to tvContent3 show the claimable gift count, the usable coupon count and the
     * rebate percentage. Each starts at a zero placeholder that its request's callback replaces.
     */
    TextView tvContent1;
    TextView tvContent2;
    TextView tvContent3;

    RecyclerView rcvEvent;            //福利活动
    /**
     * tvVip1 shows the current level's gift text; tvVip2 shows its ticket text with Chinese
     * characters stripped.
     */
    TextView tvVip1,tvVip2;
    RecyclerView eventBanner; //广告图列表
    View bannerParent;
    /**
     * Created the first time initData wires the page. Once it is set on eventBanner, later
     * initData calls skip every request in the first-run block.
     */
    RcvHomeBannerAdapter adapter;


    RcvEventsAdapter eventsAdapter;                                                 //福利活动适配器

    /**
     * Each child page below is created on its first click, given fragmentListener, and reused on
     * later clicks. sdkWebViewFragment is the exception: it is replaced on every webview banner
     * click.
     */
    private SdkUserChangePWDFragment sdkUserChangePWDFragment;       //修改密码
    private SdkUserIDAuthFragment sdkUserIDAuthFragment;             //实名认证
    private SdkUserChangePhoneFragment sdkUserChangePhoneFragment;   //修改手机
    private SdkUserPayFragment sdkUserPayFragment;                   //充值
    private SdkUserGiftsFragment sdkUserGiftsFragment;               //礼包
    private SdkUserCouponsFragment sdkUserCouponsFragment;           //优惠券
    private SdkUserEventsFragment sdkUserEventsFragment;             //福利活动
    private SdkMessageFragment messageFragment;                      //消息
    private SdkSettingsFragment settingsFragment;                    //设置
    private SdkVipInfoFragment sdkVipInfoFragment;                   //VIP
    private SdkBillFragment sdkBillFragment;                         //帐单
    private SdkWebViewFragment sdkWebViewFragment;                   //网页
    private SdkWebViewMonthlyCardFragment monthlyCardFragment;      //月卡

    /**
     * Defaults to empty, which means no jump. onCreate overwrites it, possibly with null, and
     * TextUtils.isEmpty treats null as no jump as well.
     */
    private String link = "";             //跳转链接

    /**
     * The link argument is matched against these values in initData; each value picks the sub-page
     * that opens on entry.
     */
    public static final String USE_EVENT_VIEW = "EVENT Fragment";
    public static final String USE_GIFT_VIEW = "EVENT gift Fragment";
    public static final String USE_MSG_VIEW = "MSG Fragment";
    public static final String USE_RECHARGE_VIEW = "recharge Fragment";
    public static final String USE_VIP_VIEW = "VIP Fragment";
    public static final String USE_COUNPONS_VIEW = "coupons Fragment";
    public static final String USE_MONTHLY_CARD_VIEW = "EVENT monthlyCard Fragment";
    /**
     * Only the latest popup is kept, so the next download or service click can dismiss it before
     * showing a new one.
     */
    DownloadQRCodePopupWindow downloadQRCodePopupWindow;

    /**
     * Resolves the layout by resource name at runtime through MResource rather than through a
     * compile-time R id.
     */
    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext,"xy_fragment_sdk_user_center");
    }

    /**
     * No parameters are read here; the link argument is taken in onCreate instead.
     */
    @Override
    protected void getParameter(Bundle bundle) {

    }

    /**
     * Created on the first logout click and reused afterwards. Its ensure-button listener is set
     * again each time it is shown.
     */
    private CommonEnsureDialog commonEnsureDialog;

    /**
     * Binds every widget by name through MResource.getWidgetId. initData dereferences these fields
     * without null checks, so they must be bound before it runs, and each name must exist in the
     * layout.
     */
    @Override
    protected void initView(View contentView) {
        rlDownload=contentView.findViewById(MResource.getWidgetId(mContext,"rl_download"));
        tvRechargeEvent=(TextView)contentView.findViewById(MResource.getWidgetId(mContext,"tv_recharge_event"));
        rlService=contentView.findViewById(MResource.getWidgetId(mContext,"rl_service"));
        llPhone = contentView.findViewById(MResource.getWidgetId(mContext, "ll_change_phone"));
        llPwd = contentView.findViewById(MResource.getWidgetId(mContext, "ll_change_pwd"));
        llAuth = contentView.findViewById(MResource.getWidgetId(mContext,"ll_auth"));
        llGift = contentView.findViewById(MResource.getWidgetId(mContext,"ll_gift"));
        llCoupons=contentView.findViewById(MResource.getWidgetId(mContext,"ll_coupons"));
        llLogout=contentView.findViewById(MResource.getWidgetId(mContext,"ll_logout"));
        llPay=contentView.findViewById(MResource.getWidgetId(mContext,"ll_pay"));
        llMsg=contentView.findViewById(MResource.getWidgetId(mContext,"ll_msg"));
        llEvent=contentView.findViewById(MResource.getWidgetId(mContext,"ll_event"));
        llVip=contentView.findViewById(MResource.getWidgetId(mContext,"ll_vip"));
        llBill=contentView.findViewById(MResource.getWidgetId(mContext,"ll_bill"));
        // Cast to RecyclerView because it holds the home banners. Whether it already has an
        // adapter is the first-run check in initData.
        eventBanner=(RecyclerView)contentView.findViewById(MResource.getWidgetId(mContext,"ll_event_banner"));
        bannerParent = contentView.findViewById(MResource.getWidgetId(mContext, "banner_view"));
        viewNoEvent = contentView.findViewById(MResource.getWidgetId(mContext, "view_no_event"));
        tvPhone=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"tv_phone"));
        tvUserName=(TextView)contentView.findViewById(MResource.getWidgetId(mContext,"tv_user_name"));
        tvVip=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"tv_vip"));
        tvExp1=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"vip_exp_1"));
        tvExp2=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"vip_exp_2"));
        tvExp3=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"vip_exp_3"));
        tvExp4=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"vip_exp_4"));
        pbExp=(ProgressBar) contentView.findViewById(MResource.getWidgetId(mContext,"pb_exp"));
        tvContent1=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"tv_content1"));
        tvContent2=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"tv_content2"));
        tvContent3=(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"tv_content3"));
        rcvEvent =(RecyclerView) contentView.findViewById(MResource.getWidgetId(mContext,"rcv_event"));
        tvVip1 = (TextView) contentView.findViewById(MResource.getWidgetId(mContext,"tv_vip1"));
        tvVip2 =(TextView) contentView.findViewById(MResource.getWidgetId(mContext,"tv_vip2"));
        llVip1 = contentView.findViewById(MResource.getWidgetId(mContext,"ll_vip1"));
        llVip2 = contentView.findViewById(MResource.getWidgetId(mContext,"ll_vip2"));
        ivSettings = contentView.findViewById(MResource.getWidgetId(mContext,"ll_setting"));
    }

    /**
     * Either refreshes the account data first or fills the page. When needUpdateAccount() is true,
     * only the account request is sent, and the page stays untouched until the success callback
     * re-enters initData on the UI thread. On that second pass the else branch runs if the check
     * has turned false.
     */
    @Override
    protected void initData() {
        if (XYSDKAccountData.needUpdateAccount()) {
            XYSDKInterface.getAccountInfo(new BaseRequestListener<AccountResultBean>() {
                @Override
                public void onSuccess(AccountResultBean bean) {
                    // The fragment may have been detached before the response arrived. Without an
                    // activity there is no UI thread to post to, so the refresh is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // Network callbacks may arrive off the main thread, and initData touches
                    // views, so the re-entry is posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initData();
                        }
                    });
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {

                    // Error code 4 is handled through the global XYSDKConfig.activity rather than
                    // getActivity(). The toast and the SDK account logout therefore still run when
                    // this fragment has no activity.
                    if (4 == errorCode) {
                        XYSDKConfig.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XYToast.XYToast(XYSDKConfig.activity,"账号登出");

                                XYSDK.logoutAccount(XYSDKConfig.activity, XYSDK.SDK_LOGOUT_ACCOUNT);
                            }
                        });
                    } else {
                        // Any other error only shows a toast, and only while the fragment is
                        // attached. The page is not filled, so it stays unwired until initData is
                        // called again.
                        if(getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    XYToast.XYToast(getActivity(),"网络请求失败");
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // The pay row follows XYSDKConfig.isRechargeOpen on every fill.
            if (!XYSDKConfig.isRechargeOpen) {
                llPay.setVisibility(View.GONE);
            } else {
                llPay.setVisibility(View.VISIBLE);
            }

            // Masks the middle digits: 13812345678 becomes 138 + **** + 5678, taking everything
            // from index 7 onward. A null or empty number leaves tvPhone unchanged.
            if (XYSDKConfig.currPhonenumber != null && !XYSDKConfig.currPhonenumber.isEmpty()) {
                tvPhone.setText(XYSDKConfig.currPhonenumber.substring(0, 3) + "****"
                        + XYSDKConfig.currPhonenumber.substring(7));
            }

            // exp and maxExp are floats so the progress division keeps its fraction; for example,
            // 150 of 300 gives 0.5.
            float exp = XYSDKAccountData.experience;
            float maxExp =XYSDKAccountData.nextlevelexperience;
            // Integer difference; for example, 300 - 150 leaves 150 points to the next level.
            int willNextLevelExp = XYSDKAccountData.nextlevelexperience - XYSDKAccountData.experience;


            // The level is shown as "VIP" followed by the raw level string, whether or not that
            // string is numeric.
            tvVip.setText("VIP" + XYSDKAccountData.userLevel);
            tvUserName.setText(XYSDKConfig.currUsername);
            tvExp1.setText(String.valueOf(XYSDKAccountData.experience));
            tvExp2.setText("/" + XYSDKAccountData.nextlevelexperience);
            tvExp3.setText("" + willNextLevelExp);
            // 下一等级：等级可解析为数字时加一
            String nextLevel = XYSDKAccountData.userLevel + 1;
            // A numeric level steps up by one ("3" becomes "4"). When parsing fails, the
            // string-concatenation fallback stays, so a level of "A" is labelled "A1".
            try {
                nextLevel = String.valueOf(Integer.parseInt(XYSDKAccountData.userLevel) + 1);
            } catch (NumberFormatException e) {
            }
            tvExp4.setText("晋级至VIP" + nextLevel);

            // The int cast truncates: 299 of 300 gives 99.67, shown as 99. With both values at 0
            // the division gives NaN, which the int cast turns into 0.
            pbExp.setProgress((int) ((exp / maxExp) * 100));



            // Zero placeholders stay until the gift, coupon and level-info callbacks replace them.
            // The colors match those the callbacks use, so the look does not change when the real
            // values arrive.
            setPrefixColoredText(tvContent1,"0","个可领取","#56A8F5");
            setPrefixColoredText(tvContent2,"0","张可用","#FA7E5F");
            setPrefixColoredText(tvContent3,"0%","返利","#FB941E");
            // Delegates to llPay so the recharge-offer label shares the pay row's
            // create-or-refresh logic. llPay's listener is attached further down, before any user
            // click can happen.
            tvRechargeEvent.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    llPay.performClick();
                }
            });
            // Each row listener below follows one pattern: create the child fragment on the first
            // click, attach fragmentListener so the child can navigate, then ask fragmentListener
            // to show it.
            llPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sdkUserChangePWDFragment == null) {
                        sdkUserChangePWDFragment = new SdkUserChangePWDFragment();
                        sdkUserChangePWDFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkUserChangePWDFragment);
                }
            });

            llAuth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sdkUserIDAuthFragment == null) {
                        sdkUserIDAuthFragment = new SdkUserIDAuthFragment();
                        sdkUserIDAuthFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkUserIDAuthFragment);
                }
            });


            llPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sdkUserChangePhoneFragment == null) {
                        sdkUserChangePhoneFragment = new SdkUserChangePhoneFragment();
                        sdkUserChangePhoneFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkUserChangePhoneFragment);
                }
            });

            ivSettings.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (settingsFragment == null) {
                        settingsFragment = new SdkSettingsFragment();
                        settingsFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(settingsFragment);
                }
            });

            // Logout asks for confirmation first. The dialog is created once and shown only if it
            // is not already on screen, which prevents stacked dialogs on repeated taps.
            llLogout.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if(commonEnsureDialog ==null){
                        commonEnsureDialog =new CommonEnsureDialog(getContext());
                    }
                    if(!commonEnsureDialog.isShowing()){
                        commonEnsureDialog.show();
                        // The text and the ensure listener are set after show(). The ensure action
                        // logs out through the SDK, hides this fragment through fragmentListener
                        // and finishes the hosting activity, in that order.
                        commonEnsureDialog.getContentView().setText("是否退出登录");
                        commonEnsureDialog.getEnsureBtn().setOnClickListener(new View.OnClickListener(){

                            @Override
                            public void onClick(View view) {
                                XYSDK.logoutAccount(getContext(),XYSDK.SDK_LOGOUT_ACCOUNT);
                                fragmentListener.onFragmentHide(SdkUserCenterFragment.this);
                                getActivity().finish();
                            }
                        });
                    }
                }
            });

            llCoupons.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkUserCouponsFragment == null) {
                        sdkUserCouponsFragment = new SdkUserCouponsFragment();
                        sdkUserCouponsFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkUserCouponsFragment);
                }
            });
            llGift.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkUserGiftsFragment == null) {
                        sdkUserGiftsFragment = new SdkUserGiftsFragment();
                        sdkUserGiftsFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkUserGiftsFragment);
                }
            });

            // Unlike the other rows, a reused pay fragment gets updateData() before it is shown,
            // so its content is refreshed on every visit.
            llPay.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkUserPayFragment == null) {
                        sdkUserPayFragment = new SdkUserPayFragment();
                        sdkUserPayFragment.setFragmentChangeListener(fragmentListener);
                    } else {
                        sdkUserPayFragment.updateData();
                    }
                    fragmentListener.onFragmentShow(sdkUserPayFragment);
                }
            });
            llMsg.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (messageFragment == null) {
                        messageFragment = new SdkMessageFragment();
                        messageFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(messageFragment);
                }
            });
            llEvent.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view) {
                    if (sdkUserEventsFragment == null) {
                        sdkUserEventsFragment = new SdkUserEventsFragment();
                        sdkUserEventsFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkUserEventsFragment);
                }
            });
            // llVip1, llVip2, llVip and tvVip share one SdkVipInfoFragment, created by whichever
            // of them is clicked first.
            llVip1.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkVipInfoFragment == null) {
                        sdkVipInfoFragment = new SdkVipInfoFragment();
                        sdkVipInfoFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkVipInfoFragment);
                }
            });
            llVip2.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkVipInfoFragment == null) {
                        sdkVipInfoFragment = new SdkVipInfoFragment();
                        sdkVipInfoFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkVipInfoFragment);
                }
            });
            llVip.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkVipInfoFragment == null) {
                        sdkVipInfoFragment = new SdkVipInfoFragment();
                        sdkVipInfoFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkVipInfoFragment);
                }
            });
            tvVip.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkVipInfoFragment == null) {
                        sdkVipInfoFragment = new SdkVipInfoFragment();
                        sdkVipInfoFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkVipInfoFragment);
                }
            });

            llBill.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (sdkBillFragment == null) {
                        sdkBillFragment = new SdkBillFragment();
                        sdkBillFragment.setFragmentChangeListener(fragmentListener);
                    }
                    fragmentListener.onFragmentShow(sdkBillFragment);
                }
            });
            // Dismisses any earlier popup, then opens a new one at the row's screen position. x is
            // the row's left edge plus its width plus the padding_12 dimension. The y offset is
            // the padding_120 dimension, measured from the bottom because of Gravity.BOTTOM.
            rlDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(downloadQRCodePopupWindow!=null)downloadQRCodePopupWindow.dismiss();
                    downloadQRCodePopupWindow=new DownloadQRCodePopupWindow(getActivity(),true,true);
                    int[] position=new int[2];
                    rlDownload.getLocationOnScreen(position);
                    int x=position[0]+rlDownload.getWidth()+getActivity().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(),"xy_new1600_common_padding_12"));
                    int height=getActivity().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(),"xy_new1600_common_padding_120"));
                    // PopupWindow.setElevation exists only from API 21 (Lollipop), so the call is
                    // guarded by the version check.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        downloadQRCodePopupWindow.setElevation(12);
                    }
                    downloadQRCodePopupWindow.showAtLocation(rlDownload, Gravity.START|Gravity.BOTTOM,x,height);
                }
            });
            // Uses the same placement as the download popup; only the last constructor flag
            // differs (false here).
            rlService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(downloadQRCodePopupWindow!=null)downloadQRCodePopupWindow.dismiss();
                    downloadQRCodePopupWindow=new DownloadQRCodePopupWindow(getActivity(),true,false);
                    int[] position=new int[2];
                    rlService.getLocationOnScreen(position);
                    int x=position[0]+rlService.getWidth()+getActivity().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(),"xy_new1600_common_padding_12"));
                    int height=getActivity().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(),"xy_new1600_common_padding_120"));
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                        downloadQRCodePopupWindow.setElevation(12);
                    }
                    downloadQRCodePopupWindow.showAtLocation(rlService, Gravity.START|Gravity.BOTTOM,x,height);
                }
            });

            // The jump runs after every listener above is set, because performClick only fires a
            // listener that is already attached. A link that matches none of the constants opens
            // nothing.
            if (false == TextUtils.isEmpty(link)) {
                switch (link) {
                    case USE_EVENT_VIEW:
                        //福利活动
                        llEvent.performClick();
                        break;
                    case USE_GIFT_VIEW:
                        //礼包
                        llGift.performClick();
                        break;
                    case USE_MSG_VIEW:
                        //消息
                        llMsg.performClick();
                        break;
                    case USE_RECHARGE_VIEW:
                        //充值
                        llPay.performClick();
                        break;
                    case USE_VIP_VIEW:
                        // When the host app's package name equals the one checked here, the VIP
                        // and coupon jumps open that app's own page through OperationUtils instead
                        // of the SDK fragment.
                        if("com.lorretra.market".equals(getContext().getPackageName())){
                            //在应用市场中打开会员页
                            OperationUtils.startMarketPageView(getActivity(),"vip");
                        }else{
                            llVip.performClick();
                        }
                        break;
                    case USE_COUNPONS_VIEW:
                        if("com.lorretra.market".equals(getContext().getPackageName())){
                            //在应用市场中打开优惠券页
                            OperationUtils.startMarketPageView(getActivity(),"coupons");
                        }else{
                            llCoupons.performClick();
                        }
                        break;
                    // The monthly-card page has no row of its own, so it is created directly here.
                    // It shares the cached instance with the banner's product clicks.
                    case USE_MONTHLY_CARD_VIEW:
                        if (monthlyCardFragment == null) {
                            monthlyCardFragment = new SdkWebViewMonthlyCardFragment();
                            monthlyCardFragment.setFragmentChangeListener(fragmentListener);
                        }
                        fragmentListener.onFragmentShow(monthlyCardFragment);
                        break;
                    default:
                        break;
                }
            }

            {
                //banner
                if (eventBanner.getAdapter() == null) {
                    // The adapter-null check makes this whole block a first-run step. Later
                    // initData calls skip all these requests, so lists and counts are not loaded
                    // twice.
                    adapter = new RcvHomeBannerAdapter(getContext());
                    adapter.setOnItemClickListener(
                            new BaseRecyclerViewAdapter.OnItemClickListener<HomeBannerBean.BannerInfo>() {
                                @Override
                                public void onItemClick(View v, int position, HomeBannerBean.BannerInfo data) {
                                    // Routes by banner type. "activity" opens the URL in the SDK's
                                    // default web view on the global activity. "webview" opens a
                                    // new SdkWebViewFragment when the URL is non-empty. "product"
                                    // opens the monthly card only when the link equals
                                    // MONTHLY_CARD_APP_ID. Any other type does nothing.
                                    switch (data.getType()){
                                        case "activity":
                                            OperationUtils.startDefWebView(XYSDKConfig.activity, data.getLinkurl());
                                            break;
                                        case "webview":
                                            if (!TextUtils.isEmpty(data.getLinkurl())) {
                                                sdkWebViewFragment = SdkWebViewFragment.newInstance(data.getLinkurl());
                                                sdkWebViewFragment.setFragmentChangeListener(fragmentListener);
                                                fragmentListener.onFragmentShow(sdkWebViewFragment);
                                            }
                                            break;
                                        case "product":
                                            if(data.getLinkurl().equals(SdkMonthlyCardFragment.MONTHLY_CARD_APP_ID)) {
                                                if (monthlyCardFragment == null) {
                                                    monthlyCardFragment = new SdkWebViewMonthlyCardFragment();
                                                    monthlyCardFragment.setFragmentChangeListener(fragmentListener);
                                                }
                                                fragmentListener.onFragmentShow(monthlyCardFragment);
                                            }
                                            break;
                                    }
                                }
                            });
                    eventBanner.setAdapter(adapter);
                    // Banners are stacked vertically rather than scrolled sideways.
                    eventBanner.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    //会员成长数据
                    XYSDKInterface.getLevelListNew(new BaseRequestListener<LevelListResultBean>() {
                        @Override
                        public void onSuccess(LevelListResultBean response) {
                            super.onSuccess(response);
                            // Posts to the global XYSDKConfig.activity rather than getActivity(),
                            // so this update is not gated on the fragment still being attached.
                            XYSDKConfig.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Finds the entry whose level string equals the user's level.
                                    // If several entries match, the texts of the last one remain.
                                    for (LevelListResultBean.LevelInfo bean : response.getLevellist()) {
                                        if (bean.getLevel().equals(XYSDKAccountData.userLevel)) {
                                            tvVip1.setText(bean.getGift());
                                            String ticket=bean.getTicket();
                                            if(ticket!=null){
                                                // Removes CJK ideographs in the range U+4E00 to
                                                // U+9FA5, so a ticket reading "50元" shows as "50". A
                                                // null ticket is passed to setText unchanged.
                                                ticket = ticket.replaceAll("[\\u4e00-\\u9fa5]","");
                                            }
                                            tvVip2.setText(ticket);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            super.onFailure(errorCode, errorMsg);
                        }
                    });
                    //活动列表
                    XYSDKInterface.getWelfareEventActivity(mContext.getApplicationContext().getPackageName(),new BaseRequestListener<WelfareActivityBean>() {
                        @Override
                        public void onSuccess(WelfareActivityBean response) {
                            XYSDKConfig.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter, layout manager and a vertical spacing
                                    // decoration of padding_12 are all set up inside the success
                                    // callback, so the event list stays empty if the request
                                    // fails.
                                    eventsAdapter = new RcvEventsAdapter(getContext());
                                    rcvEvent.setAdapter(eventsAdapter);
                                    rcvEvent.setLayoutManager(new LinearLayoutManager(getContext()));
                                    rcvEvent.addItemDecoration(new LinearItemDecoration(getContext(),getResources().getDimensionPixelSize(MResource.getDimenId(getContext(),"xy_new1600_common_padding_12")),LinearLayoutManager.VERTICAL));
                                    eventsAdapter.addAll(response.getList());
                                    eventsAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<WelfareActivityBean.Info>(){

                                        @Override
                                        public void onItemClick(View v, int position, WelfareActivityBean.Info data) {
                                            // Item clicks without a view are ignored. Types
                                            // "activity" and "activityEx" open a new
                                            // SdkActivityFragment with the item's URL and title;
                                            // any other type does nothing.
                                            if(v==null)return;
                                            switch (data.getType()){
                                                case "activity":
                                                case "activityEx":{
                                                    fragmentListener.onFragmentShow(SdkActivityFragment.newInstance(data.getActivityUrl(), data.getTitle()));
                                                }break;
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                        }
                    });

                    {//礼包~
                        XYSDKInterface.getWelfareGift(new BaseRequestListener<WelfareGiftBean>() {
                            @Override
                            public void onSuccess(WelfareGiftBean response) {
                                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Counts gifts whose code is empty and shows that number
                                        // as claimable; for example, three gifts with one code
                                        // filled in give 2.
                                        int count = 0;
                                        for (WelfareGiftBean.Info info : response.getData()) {
                                            if(TextUtils.isEmpty(info.getCode())){
                                                count++;
                                            }
                                        }
                                        setPrefixColoredText(tvContent1,String.valueOf(count),"个可领取","#56A8F5");
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMsg) {
                                super.onFailure(errorCode, errorMsg);
                            }
                        });
                    }

                    //会员返利比例数据
                    XYSDKInterface.getLevelInfo(new BaseRequestListener() {

                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            if(getActivity() == null){
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The response object is not read. The percentage comes from
                                    // XYSDKAccountData.previlegeRebateProportion at the moment
                                    // this runs, for example 5 shown as "5%".
                                    setPrefixColoredText(tvContent3,XYSDKAccountData.previlegeRebateProportion+"%","返利","#FB941E");
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            super.onFailure(errorCode, errorMsg);
                        }
                    });
                    //优惠券个数
                    XYSDKInterface.getCoupons(0, XYSDKConfig.VALID, new BaseRequestListener<CouponOwnedInfo>() {
                        @Override
                        public void onSuccess(CouponOwnedInfo response) {
                            XYSDKConfig.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows how many tickets came back for page 0 with the
                                    // XYSDKConfig.VALID filter; for example, 4 tickets show "4"
                                    // before the suffix.
                                    setPrefixColoredText(tvContent2,String.valueOf(response.getTickets().size()),"张可用","#FA7E5F");
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                        }
                    });
                    XYSDKInterface.getRechargeRebate(new BaseRequestListener<RebateResultBean>() {

                        @Override
                        public void onSuccess(RebateResultBean bean) {
                            super.onSuccess(bean);
                             if(getActivity() == null){
                                 return;
                             }

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The recharge-offer label is visible only while the festival
                                    // rebate is not invalid. It is hidden whenever the request
                                    // fails.
                                    if(XYSDKAccountData.isFestivalRebateInvalid()){
                                        tvRechargeEvent.setVisibility(View.GONE);
                                    }else{
                                        tvRechargeEvent.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            super.onFailure(errorCode, errorMsg);
                            if(getActivity() == null){
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                   tvRechargeEvent.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    XYSDKInterface.getHomeBanner(new BaseRequestListener<HomeBannerBean>() {
                        @Override
                        public void onSuccess(HomeBannerBean response) {
                            super.onSuccess(response);
                            if(getActivity() == null){
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // With no banners, the banner block is hidden, viewNoEvent is
                                    // shown and refreshEnable is turned off. Otherwise the items
                                    // are appended to the adapter and the block is shown.
                                    if (response == null || response.getList() == null || response.getList().isEmpty()) {
                                        bannerParent.setVisibility(View.GONE);
                                        viewNoEvent.setVisibility(View.VISIBLE);
                                        refreshEnable = false;
                                        return;
                                    }
                                    refreshEnable = true;
                                    //banner控制器
                                    adapter.addAll(response.getList());
                                    eventBanner.setVisibility(View.VISIBLE);
                                    bannerParent.setVisibility(View.VISIBLE);
                                    viewNoEvent.setVisibility(View.GONE);
                                    eventBanner.requestLayout();
                                    // For each banner item, an indicator view is sized from
                                    // dimensions, with the first one marked activated and given
                                    // the wider padding_14 width. A refreshNextBanner call is
                                    // posted on handler after BANNER_REFRESH_DELAY.
                                    for (int i = 0; i < adapter.lstData.size(); i++) {
                                        View directorView = new View(getContext());
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(), "xy_new1600_common_padding_10")), getContext().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(), "xy_new1600_common_padding_3")));
                                        layoutParams.leftMargin = getContext().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(), "xy_new1600_common_padding_2"));
                                        layoutParams.rightMargin = getContext().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(), "xy_new1600_common_padding_2"));
                                        directorView.setBackground(getContext().getResources().getDrawable(MResource.getDrawableId(getContext(), "xy_banner_director")));
                                        if (i == 0) {
                                            directorView.setActivated(true);
                                            layoutParams.width = getContext().getResources().getDimensionPixelSize(MResource.getDimenId(getContext(), "xy_new1600_common_padding_14"));
                                        }
                                        directorView.setLayoutParams(layoutParams);

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshNextBanner();
                                            }
                                        }, BANNER_REFRESH_DELAY);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            // On failure only the banner list is hidden; bannerParent and
                            // viewNoEvent keep their current visibility.
                            super.onFailure(errorCode, errorMsg);
                            if(getActivity() != null){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventBanner.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Tags logs with the runtime class's simple name, so a subclass logs under its own name.
     */
    @Override
    protected String logTag() {
        return this.getClass().getSimpleName();
    }

    //刷新轮播图
    private final long BANNER_REFRESH_DELAY = 10000;
    /**
     * Set by the banner callback: true when banners arrived, false when none did.
     */
    private boolean refreshEnable = false;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment. It carries the
     * delayed banner calls, which wait BANNER_REFRESH_DELAY, i.e. 10000 ms.
     */
    private Handler handler = new Handler();

    public void refreshNextBanner() {
    }

    /**
     * Nothing is loaded here; all requests are issued from initData.
     */
    @Override
    protected void loadData() {
    }

    /**
     * Reads the link argument before the view is built so that initData can act on it.
     * getArguments() is dereferenced directly, so callers must supply an arguments Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = getArguments().getString("link");                //"link"跳转参数
    }

    /**
     * Refreshes only the masked phone number, using the same masking as initData (first three
     * digits, ****, then everything from index 7).
     */
    @Override
    public void updateData() {
        if (XYSDKConfig.currPhonenumber != null && !XYSDKConfig.currPhonenumber.isEmpty()) {
            tvPhone.setText(XYSDKConfig.currPhonenumber.substring(0, 3) + "****"
                    + XYSDKConfig.currPhonenumber.substring(7));
        }
    }
    /**
     * Sets prefix plus suffix with only the prefix colored. A null prefix or suffix becomes empty.
     * For example, ("12", "张可用", "#FA7E5F") colors characters 0 to 2. An empty prefix adds no
     * span, and a color string that Color.parseColor rejects leaves the text uncolored instead of
     * throwing.
     */
    private void setPrefixColoredText(TextView textView, String prefix, String suffix, String prefixColor){

        if(textView == null){
            return;
        }

        if(prefix ==null ){
            prefix="";
        }
        if(suffix ==null ){
            suffix="";
        }
        String full =prefix+suffix;
        SpannableString  spannableString=new SpannableString(full);
        if (prefix.length() > 0) {
            try {
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(prefixColor));
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at
                // either edge of the prefix.
                spannableString.setSpan(span, 0, prefix.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }catch (Exception e){

            }
        }
        textView.setText(spannableString);
    }

}
