/*
 * Runs an in-app payment page. It shows the order, the account balance and a set of pay-mode
 * tiles, picks the coupon with the largest reduction, asks the server for a priced quote and then
 * starts the payment. Order and coupon data come from XYSDKConfig.paymentInfo and XYSDKAccountData
 * and pass through selectOptimalCoupons, updateCouponsContainer and updateCostContainer, which run
 * in that order so the quote uses the coupon just chosen. Network replies arrive off the UI thread
 * and are posted back to it, and PaymentTask reports through the Handler, which opens a pay
 * screen, polls the order or shows a tip. payStatus records the outcome, and updateData closes the
 * page once it reaches 202.
 */
package com.lorretra.xysdk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.bean.AccountResultBean;
import com.lorretra.xysdk.bean.CalPriceResult;
import com.lorretra.xysdk.bean.CouponBaseBean;
import com.lorretra.xysdk.bean.CouponOwnedInfo;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.listener.IPayListener;
import com.lorretra.xysdk.tools.AccountData;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.PayResultThread;
import com.lorretra.xysdk.tools.PaymentTask;
import com.lorretra.xysdk.tools.PopupManage;
import com.lorretra.xysdk.tools.Property;
import com.lorretra.xysdk.tools.XYSDKStatistics;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.ui.view.LoadingView;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.utils.StringUtils;
import com.lorretra.xysdk.utils.TipsUtils;
import com.lorretra.xysdk.view.PayActionItemView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being a page, it listens for coupon picks from SdkUserCouponsFragment, for payment
 * results from the QR page and the poller, and for taps on pay-mode tiles.
 */
public class NewPayFragment extends PageFragment implements SdkUserCouponsFragment.ICouponSelectListener, IPayListener,
        PayActionItemView.OnActionCheckedListener {
    private static final Map<Integer, Long> mapFreezeCoupon = new HashMap<>();
    private TextView backBtn;
    private TextView arrowBtn;
    private TextView title;
    private TextView amount;
    private TextView product;
    private TextView couponInfo;
    private TextView reduceValue;
    private TextView payValue;
    private TextView remainingInfo;
    private TextView rechargeBtn;
    private TextView payBtn;
    private LoadingView loadingView;
    private LinearLayout llReduce;
    private TextView tvAccount;
    private LinearLayout llOriginalPrice;
    private TextView tvOriginalPrice;
    private TextView tvCouponTitle;
    private LinearLayout llXyb;
    private TextView tvXybTips;
    private LinearLayout llCouponReduce;
    private TextView tvCouponReduce;
    private LinearLayout llInternalReduce;
    private TextView tvInternalReduce;
    private TextView tvInternalName;

    private SdkUserCouponsFragment couponsFragment;
    private SdkUserPayFragment rechargeFragment;
    private NewPayResultFragment payResultFragment;
    private boolean firstInit = true;
    private CouponBaseBean currentCoupon;

    private static final long MIN_LATER = 10 * 60 * 1000;

    /**
     * Outcome code passed to the global pay callback. It starts at 204, the handler and
     * onActivityResult change it, and onShowPayResultFragment sets it to 202, which makes
     * updateData close the page.
     */
    private int payStatus = 204;

    /**
     * Pay-mode tiles in insertion order. Each tile's position equals its index here, because
     * onActionChecked compares positions against list indexes.
     */
    private List<PayActionItemView> payActionItems = new LinkedList<>();
    private CommonEnsureDialog commonEnsureDialog;

    /**
     * Timestamp of the latest price request, echoed back by the server so that replies to older
     * requests can be told apart and dropped.
     */
    private long requestTime = 0;
    /**
     * Built in initData and attached to the coupon row only when coupons can be chosen, so the row
     * is inert in every other state.
     */
    private View.OnClickListener couponClickListener;

    /**
     * Every return to the page forces a fresh coupon fetch, rather than reusing the cached list
     * the way the first load does.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestCouponsData(true);
    }

    /**
     * Internal rebate percentage from the server. -1 means it has not arrived yet, and
     * selectOptimalCoupons does nothing until it changes.
     */
    private double internalRebate = -1;

    /**
     * Message code that closes the page by clicking the back button, which calls the activity's
     * onBackPressed.
     */
    private static final int CLOSE_STATUS = 3;
    /**
     * Receives PaymentTask results. The no-argument Handler binds to the looper of the thread that
     * builds the fragment, and every message first hides the spinner that onShowEnsureDialog
     * showed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadingView.dismiss();
            switch (msg.what) {
                // Builds the pay intent from the JSON in msg.obj. If the JSON has a non-empty
                // "from" field, the value is only toasted and no activity starts. A missing field
                // makes getString throw, so control falls through and starts the activity.
                case 2002:
                    payStatus = 203;
                    Intent intent = OperationUtils.getPingPPIntent(getContext(), (String) msg.obj);
                    try {
                        JSONObject jsonObject = new JSONObject((String) msg.obj);
                        final String message = "from" + ":" + jsonObject.getString("from");
                        if (!TextUtils.isEmpty(jsonObject.getString("from"))) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Request code 1 ties this launch to the result handling in onActivityResult.
                    startActivityForResult(intent, 1);
                    break;
                case 1989:
                    payStatus = 203;
                    // Same request code as the intent path, so the web page's result is read by
                    // the same onActivityResult branch.
                    Intent h5PayIntent = OperationUtils.getH5PayWebIntent(mContext, (String) msg.obj, XYSDKConfig.payType);
                    startActivityForResult(h5PayIntent, 1);
                    break;
                case 22001:
                    payStatus = 203;
                    String qrContent = (String) msg.obj;
                    // For this code the QR content is handed to a separate page, which reports
                    // back through this fragment's IPayListener methods.
                    PayQRCodeFragment.newInstance(getActivity(), msg.what, qrContent, XYSDKConfig.Chargeid)
                            .setListener(NewPayFragment.this);
                    break;
                case 2003:
                    onSuccess();
                    break;
                case 2029:
                    payStatus = 205;
                    String s = (String) msg.obj;
                    // A blank server message is replaced with the generic network-error tip, so a
                    // tip is always shown.
                    if (TextUtils.isEmpty(s)) {
                        s = StringUtils.getString(mContext, "xy_tips_network_error");
                    }
                    TipsUtils.showCenterTips(mContext, s);
                    break;
                case 2030:
                case 2031:
                    // Both codes start polling the order status. They differ only in the boolean
                    // passed to PayResultThread, which is true for 2030.
                    String orderno = "";
                    try {
                        orderno = new JSONObject(String.valueOf(msg.obj)).getString("orderno");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With no order number there is nothing to poll, so the message is dropped
                    // silently.
                    if (TextUtils.isEmpty(orderno)) {
                        return;
                    }
                    String appId;
                    // A custom app id on the order takes priority over the game's app id; the
                    // game's app secret is used in both cases.
                    if (XYSDKConfig.paymentInfo != null && !TextUtils.isEmpty(XYSDKConfig.paymentInfo.getCustomAppId())) {
                        appId = XYSDKConfig.paymentInfo.getCustomAppId();
                    } else {
                        appId = XYSDKConfig.gameParamInfo.getAppid();
                    }
                    PayResultThread payResultThread = new PayResultThread(orderno, appId,
                            XYSDKConfig.gameParamInfo.getAppsecret(),
                            msg.what == 2030);
                    payResultThread.setListener(new PayResultThread.OnResultListener() {
                        @Override
                        public void onSuccess() {
                            // Runs on the poller's thread. onSuccess below moves the page change
                            // onto the UI thread.
                            NewPayFragment.this.onSuccess();
                        }

                        @Override
                        public void onTimeout() {

                        }
                    });
                    payResultThread.start();
                    break;
                case -18:
                    payStatus = 205;
                    TipsUtils.showCenterTipsById(mContext, "xy_tips_unauthenticated_never_pay");
                    break;
                case 3030:
                    payStatus = 205;
                    TipsUtils.showCenterTipsById(mContext, "xy_tips_coupons_disable_try_later");
                    break;
                case 3001:
                    payStatus = 205;
                    TipsUtils.showCenterTipsById(mContext, "xy_tips_network_error");

                    break;
                case 3003:
                    payStatus = 205;
                    TipsUtils.showCenterTipsById(mContext, "xy_tips_pay_error_please_try_again");
                    break;
                case 3002:
                    payStatus = 205;
                    TipsUtils.showCenterTipsById(mContext, "xy_tips_pay_error_please_contact_service");
                    break;
                case CLOSE_STATUS:
                    backBtn.performClick();
                    break;

            }

        }
    };

    public static NewPayFragment newInstance() {
        Bundle args = new Bundle();
        NewPayFragment fragment = new NewPayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, used by both pay launches in the handler, is handled. A result code
        // other than RESULT_OK, or missing extras, leaves the page unchanged.
        if (requestCode == 1) {
            int statusCode = -1;
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String result = data.getExtras().getString("pay_result");
                //结果：成功：success;取消：cancel;错误：fail;无效：invalid
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                // Maps the result string to a status code. An unknown string keeps -1 and so ends
                // in the default branch, the same as "fail".
                switch (result) {
                    case "success":
                        statusCode = 0;
                        break;
                    case "cancel":
                        statusCode = 1;
                        break;
                    case "invalid":
                        statusCode = 2;
                        break;
                    case "fail":
                        statusCode = 3;
                        break;
                }
                switch (statusCode) {
                    case 0:
                        // Each non-success branch below calls onFailure, which drops the selected
                        // coupon and reprices the order.
                        onSuccess();
                        break;
                    case 1:
                        payStatus = 204;
                        TipsUtils.showCenterTipsById(mContext, "xy_tips_pay_cancel");
                        onFailure();
                        break;
                    case 2:
                        payStatus = 205;
                        TipsUtils.showCenterTipsById(mContext, "xy_tips_pay_plugin_not_installed");
                        onFailure();
                        break;
                    default:
                        payStatus = 205;
                        TipsUtils.showCenterTipsById(mContext, "xy_tips_pay_error_please_try_again");
                        onFailure();
                        break;
                }
            }
        }
    }

    @Override
    protected int layoutId() {

        return MResource.getLayId(mContext, "xy_fragment_pay_new");
    }

    @Override
    protected void initView(View v) {
        tvXybTips = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_xyb_tips"));
        arrowBtn = (TextView) v.findViewById(MResource.getWidgetId(mContext, "btn_arrow"));
        llOriginalPrice = (LinearLayout) v.findViewById(MResource.getWidgetId(mContext, "ll_original_price"));
        tvCouponTitle = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_coupon_title"));
        tvOriginalPrice = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_origninal_price"));
        llXyb = (LinearLayout) v.findViewById(MResource.getWidgetId(mContext, "ll_xyb"));
        tvAccount = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_account"));
        backBtn = (TextView) v.findViewById(MResource.getWidgetId(mContext, "btn_back"));
        title = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_title"));
        amount = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_amount"));
        product = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_product_name"));
        couponInfo = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_coupon_info"));
        reduceValue = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_reduce"));
        payValue = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_pay_value"));
        remainingInfo = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_remaining_info"));
        rechargeBtn = (TextView) v.findViewById(MResource.getWidgetId(mContext, "btn_recharge"));
        payBtn = (TextView) v.findViewById(MResource.getWidgetId(mContext, "btn_pay"));
        loadingView = (LoadingView) v.findViewById(MResource.getWidgetId(mContext, "loading_view"));
        llReduce = (LinearLayout) v.findViewById(MResource.getWidgetId(mContext, "ll_reduce"));
        llInternalReduce = (LinearLayout) v.findViewById(MResource.getWidgetId(mContext, "ll_internal_reduce"));
        llCouponReduce = (LinearLayout) v.findViewById(MResource.getWidgetId(mContext, "ll_coupon_reduce"));
        tvInternalName = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_internal_name"));
        tvInternalReduce = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_internal_reduce"));
        tvCouponReduce = (TextView) v.findViewById(MResource.getWidgetId(mContext, "tv_coupon_reduce"));

        // Running position so tile positions stay contiguous from 0 whether or not the balance
        // tile is kept. For example, without it the QR tile gets 0 and the web tile gets 2.
        int position = 0;
        /**
         * custom id 和充值类订单不显示逍遥币支付
         */
        if (XYSDKConfig.isRechargeOpen && TextUtils.isEmpty(XYSDKConfig.paymentInfo.getCustomAppId()) && !isRecharge(XYSDKConfig.paymentInfo)) {
            PayActionItemView payActionXyb = (PayActionItemView) v.findViewById(MResource.getWidgetId(mContext, "pay_action_xyb"));
            payActionXyb.setPosition(position++);
            payActionXyb.setPayMode(0);
            payActionXyb.setListener(this);
            payActionItems.add(payActionXyb);
        } else {
            v.findViewById(MResource.getWidgetId(mContext, "pay_action_xyb")).setVisibility(View.GONE);
            ((GridLayout) v.findViewById(MResource.getWidgetId(mContext, "grid_layout"))).removeView(v.findViewById(MResource.getWidgetId(mContext, "pay_action_xyb")));
            llXyb.setVisibility(View.GONE);
        }

        PayActionItemView payActionQr = (PayActionItemView) v.findViewById(MResource.getWidgetId(mContext, "pay_action_qr"));
        payActionQr.setPosition(position++);
        payActionQr.setPayMode(6);
        payActionQr.setListener(this);
        payActionItems.add(payActionQr);

        // Each remaining tile is added in screen order with its mode; the modes set here are what
        // PaymentTask.doPay receives.
        PayActionItemView payActionAli = (PayActionItemView) v.findViewById(MResource.getWidgetId(mContext, "pay_action_ali"));
        payActionAli.setPosition(position++);
        payActionAli.setListener(this);
        payActionAli.setPayMode(1);
        payActionItems.add(payActionAli);

        PayActionItemView payActionWxH5 = (PayActionItemView) v.findViewById(MResource.getWidgetId(mContext, "pay_action_wx_h5"));
        payActionWxH5.setPosition(position++);
        payActionWxH5.setListener(this);
        payActionWxH5.setPayMode(3);
        payActionItems.add(payActionWxH5);
    }

    @Override
    protected void initData() {
        // Refreshes the popup data before the page fills in, only when PopupManage asks for it.
        PopupManage popupManage = PopupManage.getInstance();
        if (popupManage.shouldRefreshData()) {
            popupManage.refreshData();
        }
        // Masks the phone number by keeping its first three characters and everything from index
        // 7. An 11-character value therefore shows its first 3 and last 4 with "****" between.
        if (!XYSDKConfig.currPhonenumber.trim().isEmpty()) {
            tvAccount.setText(XYSDKConfig.currPhonenumber.substring(0, 3) + "****" + XYSDKConfig.currPhonenumber.substring(7));
        } else {
            tvAccount.setText(XYSDKConfig.currUsername);
        }
        couponClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowCouponList();
            }
        };
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        title.setText(StringUtils.getString(getContext(), "xy_title_xy_pay"));
        amount.setText(getAmount());
        // When the product name is the fixed coin-recharge label, the product body is shown
        // instead. onShowPayResultFragment uses the same rule.
        product.setText(XYSDKConfig.paymentInfo.getProductName().equals("逍遥币充值") ?
                XYSDKConfig.paymentInfo.getProductBody() : XYSDKConfig.paymentInfo.getProductName());
        // The order amount is stored in hundredths, so 1999 is shown as "￥19.99" after truncation
        // to two places.
        tvOriginalPrice.setText(getStandString(convertRate2DecimalDown(XYSDKConfig.paymentInfo.getAmount() / 100.0)));
        rechargeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowRecharge();
            }
        });
        // The pay button starts disabled. onActionChecked or checkRemainingSum enables it once a
        // tile is checked.
        payBtn.setEnabled(false);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the payment directly, then disables the button for 2000 ms so repeated
                // taps cannot start a second payment. The delayed re-enable runs only while the
                // button still has a context.
                onShowEnsureDialog();
                payBtn.setEnabled(false);
                payBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (payBtn != null && payBtn.getContext() != null) {
                            payBtn.setEnabled(true);
                        }
                    }
                }, 2000);
            }
        });

        // Sets the default tile: on a phone, mode 3 is checked, otherwise mode 6.
        for (int i = 0; i < payActionItems.size(); i++) {
            if (Property.platformIsPhone() && 3 == payActionItems.get(i).getPayMode()) {
                payActionItems.get(i).setChecked(true);
            } else if (!Property.platformIsPhone() && 6 == payActionItems.get(i).getPayMode()) {
                payActionItems.get(i).setChecked(true);
            }
        }
    }

    @Override
    public void updateData() {
        amount.setText(getAmount());
        checkRemainingSum();
        if (payStatus == 202) {
            if (fragmentListener != null) {
                fragmentListener.onFragmentHide(this);
            } else {
                Activity act = getActivity();
                if (act != null) {
                    act.finish();
                }
            }
        }
    }

    /**
     * Takes the absolute value rounded half-up to two places, then prefixes the currency sign; for
     * example, -12.5 becomes "￥12.50".
     */
    private String getStandString(double real) {
        double value = convertRate2DecimalBeMinus(real);
        //保留两位小数
        return "￥" + String.format("%.2f", value);
    }

    @Override
    protected String logTag() {
        return NewPayFragment.class.getName();
    }

    @Override
    protected void loadData() {
        // Runs the three first-load requests once, after the view is prepared. Passing false lets
        // a cached coupon list skip the network.
        if (isPrepared && isFirstLoad) {
            requestAccount();
            requestInternalRebate();
            requestCouponsData(false);
            isFirstLoad = false;
        }
    }

    private void requestAccount() {
        // Fetches account info only when XYSDKAccountData says it is stale. A successful reply
        // redraws the balance on the UI thread of XYSDKConfig.activity.
        if (XYSDKAccountData.needUpdateAccount()) {
            XYSDKInterface.getAccountInfo(new BaseRequestListener<AccountResultBean>() {
                @Override
                public void onSuccess(AccountResultBean response) {
                    XYSDKConfig.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            amount.setText(getAmount());
                        }
                    });
                }

                @Override
                public void onFailure(final int errorCode, String errorMessage) {
                    XYSDKConfig.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }
    }

    /**
     * Stores the rebate and then re-runs the whole chain on the UI thread: coupon choice, coupon
     * row, price quote and balance check. On failure the rebate stays -1, so coupon selection
     * keeps waiting.
     */
    public void requestInternalRebate() {

        XYSDKInterface.getInternalRebate(new BaseRequestListener<Double>() {
            @Override
            public void onSuccess(Double response) {
                super.onSuccess(response);
                internalRebate = response;
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectOptimalCoupons();
                        updateCouponsContainer();
                        updateCostContainer();
                        updateData();
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
            }

        });
    }

    /**
     * Custom-app-id orders and recharge orders never get the rebate. They report 0 instead of the
     * stored value, which may still be -1.
     */
    public double getInternalRebate() {
        return TextUtils.isEmpty(XYSDKConfig.paymentInfo.getCustomAppId()) && !isRecharge(XYSDKConfig.paymentInfo) ? internalRebate : 0;
    }

    /**
     * An order counts as recharge only when customInfo equals one of two fixed tags; an empty
     * customInfo counts as not recharge.
     */
    private boolean isRecharge(PaymentInfo paymentInfo) {
        if (TextUtils.isEmpty(paymentInfo.getCustomInfo())) {
            return false;
        }
        if (paymentInfo.getCustomInfo().equals("recharge_rebate")) {
            return true;
        }
        if (paymentInfo.getCustomInfo().equals("month_recharge_privilege")) {
            return true;
        }
        return false;
    }


    /**
     * Guards syncCouponsData so that only one coupon fetch is in flight at a time.
     */
    boolean duringSyncCp = false;

    private void syncCouponsData() {

        // A second call during a fetch returns at once. Its spinner is still hidden when the
        // running fetch completes.
        if (duringSyncCp) {
            return;
        }

        duringSyncCp = true;
        XYSDKInterface.getCoupons(0, XYSDKConfig.VALID, new BaseRequestListener<CouponOwnedInfo>() {
            @Override
            public void onSuccess(CouponOwnedInfo response) {
                // The flag is cleared before the UI work on both paths, so a later call can fetch
                // again. Both paths redraw from the list held by XYSDKAccountData, not from the
                // response object.
                duringSyncCp = false;
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.dismiss();
                        selectOptimalCoupons();
                        updateCouponsContainer();
                        updateCostContainer();
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                duringSyncCp = false;
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.dismiss();
                        selectOptimalCoupons();
                        updateCouponsContainer();
                        updateCostContainer();
                    }
                });
            }
        });
    }

    /**
     * With changePage false and a cached list, the page redraws from the cache without a network
     * call. Otherwise it shows the spinner and fetches.
     */
    private void requestCouponsData(boolean changePage) {
        if(XYSDKAccountData.getCouponsList()!=null&&!changePage){
            selectOptimalCoupons();
            updateCouponsContainer();
            updateCostContainer();
        }else {
            loadingView.showLoading();
            syncCouponsData();
        }
    }

    private String getAmount() {
        // The balance is in hundredths. A zero or negative balance shows as 0, and 1250 shows from
        // 12.5.
        double price = XYSDKAccountData.xybAmount > 0 ? XYSDKAccountData.xybAmount / 100.0 : 0;
        return StringUtils.getUnsignedAmount(price);
    }

    /**
     * The first checked tile decides. It returns false when no tile is checked.
     */
    private boolean isSelectXyPay() {
        for (int i = 0; i < payActionItems.size(); i++) {
            if (payActionItems.get(i).isChecked()) {
                return payActionItems.get(i).getPayMode() == 0;
            }
        }
        return false;
    }

    /**
     * Picks the coupon with the largest reduction against the rebated price, or null when none
     * applies.
     */
    private void selectOptimalCoupons() {
        // Waits until the rebate has arrived, so the price compared against coupon thresholds
        // already includes it.
        if (getInternalRebate() == -1) {
            return;
        }
        if (!XYSDKConfig.isUseCouponOpen || !TextUtils.isEmpty(XYSDKConfig.paymentInfo.getCustomAppId()) || isRecharge(XYSDKConfig.paymentInfo)) {
            currentCoupon = null;
            return;
        }
        List<CouponBaseBean> couponBaseBeans = getValidCoupon();
        if (couponBaseBeans == null || couponBaseBeans.isEmpty()) {
            currentCoupon = null;
            return;
        }

        double maxReduceAmount = 0;

        // 实际支付的原价（使用内部优惠后）
        int realOriginPrice = 0;

        //内部充值优惠
        if (getInternalRebate() > 0) {
            // The rebate is a percentage of the original price, and the result is truncated to an
            // int. For example, 10000 at rebate 90 gives 9000.
            realOriginPrice = (int) (XYSDKConfig.paymentInfo.getAmount() * (getInternalRebate() / 100));
        } else {
            realOriginPrice = XYSDKConfig.paymentInfo.getAmount();
        }


        // maxIndex stays -1 unless some coupon gives a reduction above 0. Ties keep the earlier
        // coupon because the comparison is strict.
        int maxIndex = -1;
        for (int i = 0; i < couponBaseBeans.size(); i++) {
            CouponBaseBean couponBaseBean = couponBaseBeans.get(i);

            // Coupons whose lock time, in seconds, is still in the future are skipped.
            if (couponBaseBean.getLocktime() > System.currentTimeMillis() / 1000) {
                continue;
            }

            // Discount coupons reduce by (100 - rate)% and are capped by reduceamount when that is
            // positive. For example, price 9000 at rate 80 gives 1800, which a cap of 1000 lowers
            // to 1000, leaving 8000 to pay.
            if (CouponBaseBean.CATEGORY_DISCOUNT.equals(couponBaseBean.getCategory())) {
                if (realOriginPrice >= couponBaseBean.getOveramount()) {
                    double reduceAmount = realOriginPrice * (100 - couponBaseBean.getRate()) / 100.0;
                    if (couponBaseBean.getReduceamount() > 0) {
                        reduceAmount = Math.min(couponBaseBean.getReduceamount(), reduceAmount);
                    }
                    // 使用后实际支付金额需不少于1
                    if (reduceAmount > maxReduceAmount && (realOriginPrice - reduceAmount) >= 1 && Math.round(realOriginPrice - reduceAmount) < realOriginPrice) {
                        maxReduceAmount = reduceAmount;
                        maxIndex = i;
                    }
                }

            } else if (CouponBaseBean.CATEGORY_COUPON.equals(couponBaseBean.getCategory()) && realOriginPrice >= couponBaseBean.getOveramount()) {
                if (couponBaseBean.getReduceamount() > maxReduceAmount) {
                    maxReduceAmount = couponBaseBean.getReduceamount();
                    maxIndex = i;
                }
            }else if (CouponBaseBean.CATEGORY_SPLITABLE.equals(couponBaseBean.getCategory()) && realOriginPrice >= couponBaseBean.getOveramount()) {
                if (couponBaseBean.getReduceamount() > maxReduceAmount) {
                    maxReduceAmount = couponBaseBean.getReduceamount();
                    maxIndex = i;
                }
            }

        }

        if (maxIndex < 0) {
            currentCoupon = null;
        } else {
            currentCoupon = couponBaseBeans.get(maxIndex);
        }
    }

    /**
     * Redraws the coupon row from currentCoupon. The row is hidden and made non-clickable first,
     * so each early return leaves it hidden with only the text updated.
     */
    private void updateCouponsContainer() {

        if (!isAdded()) {
            return;
        }

        llCouponReduce.setOnClickListener(null);
        arrowBtn.setVisibility(View.GONE);
        couponInfo.setVisibility(View.GONE);
        llCouponReduce.setVisibility(View.GONE);

        // Coupons do not apply with the balance tile, when coupon use is off, for custom-app-id
        // orders or for recharge orders.
        if (isSelectXyPay() || !XYSDKConfig.isUseCouponOpen || !TextUtils.isEmpty(XYSDKConfig.paymentInfo.getCustomAppId()) || isRecharge(XYSDKConfig.paymentInfo)) {
            couponInfo.setText(StringUtils.getString(mContext, "xy_tips_currently_unavailable"));
            return;
        }
        List<CouponBaseBean> couponBaseBeans = getValidCoupon();
        if (couponBaseBeans == null || couponBaseBeans.isEmpty()) {
            couponInfo.setText(StringUtils.getString(mContext, "xy_tips_no_coupons"));
            return;
        }
        llCouponReduce.setOnClickListener(couponClickListener);
        arrowBtn.setVisibility(View.VISIBLE);
        couponInfo.setVisibility(View.VISIBLE);
        llCouponReduce.setVisibility(View.VISIBLE);

        if (currentCoupon == null) {
            couponInfo.setText(StringUtils.getString(mContext, "xy_tips_no_use_coupon"));
        } else {
            // The rate is shown as a tenths figure built from its digits: rate 85 shows "8.5", and
            // a single-digit rate 5 shows "0.5".
            if (CouponBaseBean.CATEGORY_DISCOUNT.equals(currentCoupon.getCategory())) {
                String discountText = String.valueOf(currentCoupon.getRate());
                if (discountText.length() == 1) {
                    couponInfo.setText("已使用0." + discountText +"折券");
                } else {
                    couponInfo.setText("已使用" + discountText.substring(0, 1) + "." + discountText.substring(1, 2) + "折券");
                }

            } else if (CouponBaseBean.CATEGORY_COUPON.equals(currentCoupon.getCategory())) {
                // A coupon with no threshold shows mreduceamount. Otherwise it shows threshold and
                // reduction, so 10000 and 1000 give "满100减10", because "0.##" drops trailing
                // zeros.
                if(currentCoupon.getOveramount() == 0){
                    double reduceamount = currentCoupon.getMreduceamount() / 100.0;
                    String reduceRet = new DecimalFormat("0.##").format(reduceamount);
                    couponInfo.setText("已使用"+reduceRet+"元无门槛代金券");
                }else{
                    double reduceamount = currentCoupon.getReduceamount() / 100.0;
                    double overamount = currentCoupon.getOveramount() / 100.0;
                    String reduceRet = new DecimalFormat("0.##").format(reduceamount);
                    String overRet = new DecimalFormat("0.##").format(overamount);
                    couponInfo.setText("已使用满" + overRet + "减" + reduceRet);
                }
            } else if(CouponBaseBean.CATEGORY_SPLITABLE.equals(currentCoupon.getCategory())){
                double reduceamount = currentCoupon.getMreduceamount() / 100.0;
                   String reduceRet = new DecimalFormat("0.##").format(reduceamount);
                   couponInfo.setText("已使用"+reduceRet+"元可拆分代金券");
            }
        }

    }

    /**
     * Asks the server to price the order with the current coupon and tile, then fills in the
     * amount to pay and the per-source reductions.
     */
    private void updateCostContainer() {
        // Pricing waits until the coupon list exists and the account is up to date; requestAccount
        // and syncCouponsData trigger later calls.
        if (!isAdded() || XYSDKAccountData.getCouponsList() == null || XYSDKAccountData.needUpdateAccount()) {
            return;
        }
        llReduce.setVisibility(View.GONE);
        llOriginalPrice.setVisibility(View.VISIBLE);

        PayActionItemView payActionItem = null;
        for (int i = 0; i < payActionItems.size(); i++) {
            if (payActionItems.get(i).isChecked()) {
                payActionItem = payActionItems.get(i);
                break;
            }
        }

        // "0" means no coupon. A coupon id is sent only when a coupon is chosen and the checked
        // tile is not the balance mode 0.
        String coupId = "0";

        if (currentCoupon != null && payActionItem.getPayMode() != 0) {
            coupId = String.valueOf(currentCoupon.getId());
        }

        loadingView.showLoading();
        requestTime = System.currentTimeMillis();
        XYSDKInterface.getCalPrice(XYSDKConfig.paymentInfo, coupId, requestTime, new BaseRequestListener<CalPriceResult>() {
            @Override
            public void onSuccess(final CalPriceResult response) {
                super.onSuccess(response);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            loadingView.dismiss();
                            // A reply to an older request is dropped, so only the quote for the
                            // latest selection is shown. Its spinner is still hidden first.
                            if (response.getRequestTime() != requestTime) {
                                return;
                            }
                            //已经选择优惠券，但是计价返回了不可用的优惠券
                            if ((currentCoupon != null) && (response.getTicket() == null && !isSelectXyPay())) {
                                return;
                            }
                            // The total reduction is the original amount minus the pay amount,
                            // both in hundredths. For example, 10000 minus 8500 shows "-￥15.00".
                            double reduceAmount = response.getAmount() - response.getPayAmount();
                            NewPayFragment.this.payValue.setText(getStandString(convertRate2DecimalDown(response.getPayAmount() / 100.0)));
                            NewPayFragment.this.reduceValue.setText("-" + getStandString(convertRate2DecimalBeMinus(reduceAmount / 100.0)));
                            if (response.getTicket() != null) {
                                NewPayFragment.this.tvCouponReduce.setTextColor(Color.parseColor("#FFFF4F00"));
                                NewPayFragment.this.tvCouponReduce.setTypeface(null, Typeface.BOLD);
                                NewPayFragment.this.tvCouponReduce.setText("-" + getStandString(convertRate2Decimal(response.getTicket().getDeduct() / 100.0)));
                            } else {
                                if (currentCoupon == null) {
                                    tvCouponReduce.setText(StringUtils.getString(mContext, "xy_tips_unused"));
                                } else {
                                    tvCouponReduce.setText("");
                                }
                                tvCouponReduce.setTextColor(getResources().getColor(MResource.getColorID(mContext, "xysdk_gray_a")));
                                tvCouponReduce.setTypeface(null, Typeface.NORMAL);
                            }
                            if (response.getRebate() != null) {
                                tvInternalName.setText(response.getRebate().getRate());
                                tvInternalReduce.setText("-" + getStandString(convertRate2DecimalBeMinus(response.getRebate().getDeduct() / 100.0)));
                                llInternalReduce.setVisibility(View.VISIBLE);
                            } else {
                                llInternalReduce.setVisibility(View.GONE);
                            }

                            // The combined reduction line appears only when both a coupon and a
                            // rebate were applied.
                            if (response.getTicket() != null && response.getRebate() != null) {
                                llReduce.setVisibility(View.VISIBLE);
                            } else {
                                llReduce.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final int errorCode, String errorMessage) {
                super.onFailure(errorCode, errorMessage);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            loadingView.dismiss();
                            // Error -21 clears the chosen coupon and marks it invalid in the row,
                            // without sending a new price request.
                            if (errorCode == -21) {
                                tvCouponReduce.setText(StringUtils.getString(mContext, "xy_tips_coupon_invalid"));
                                tvCouponReduce.setTextColor(getResources().getColor(MResource.getColorID(mContext, "xysdk_gray_a")));
                                currentCoupon = null;
                                tvCouponReduce.setTypeface(null, Typeface.NORMAL);
                                couponInfo.setText(StringUtils.getString(mContext, "xy_tips_no_use_coupon"));
                            }
                        }
                    });
                }
            }
        });


    }

    /**
     * Shows the recharge hint and disables paying when the balance cannot cover the rebated price
     * in balance mode. Other modes enable paying once any tile is checked.
     */
    private void checkRemainingSum() {
        remainingInfo.setVisibility(View.GONE);
        rechargeBtn.setVisibility(View.GONE);
        if (isSelectXyPay()) {
            tvXybTips.setVisibility(View.VISIBLE);
            double origin = XYSDKConfig.paymentInfo.getAmount();
            double price = origin;
            // Same rebate rule as coupon selection, but without truncation. For example, 10000 at
            // rebate 95 needs 9500, so a balance of 9000 shows the recharge button.
            if (getInternalRebate() > 0) {
                price = origin * (getInternalRebate() / 100);
            }
            if (XYSDKAccountData.xybAmount < price) {
                remainingInfo.setVisibility(View.VISIBLE);
                rechargeBtn.setVisibility(View.VISIBLE);
                payBtn.setEnabled(false);
            }
        } else {
            tvXybTips.setVisibility(View.GONE);
            for (int i = 0; i < payActionItems.size(); i++) {
                if (payActionItems.get(i).isChecked()) {
                    payBtn.setEnabled(true);
                    return;
                }
            }
        }
    }

    /**
     * 保留两位小数
     */
    public static double convertRate2Decimal(double rate) {
        // Zero and negative inputs give 0. Others are rounded half-up to two places from the
        // unsigned amount string of StringUtils.
        if (rate == 0 || rate < 0) {
            return 0;
        } else
            //以该数的无符号金额字符串为输入值，避免其他字符导致转换失败。
            return new BigDecimal(StringUtils.getUnsignedAmount(rate)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 保留两位小数（向下截断）
     */
    public static double convertRate2DecimalDown(double rate) {
        // Truncates toward zero at two places after converting through the decimal string: 12.349
        // gives 12.34. Zero and negatives give 0.
        if (rate == 0 || rate < 0) {
            return 0;
        } else
            return BigDecimal.valueOf(Math.abs(rate)).setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
    }

    /**
     * 取绝对值并保留两位小数
     */
    public static double convertRate2DecimalBeMinus(double rate) {
        //以该数的绝对值为输入值，避免其他字符导致转换失败。
        return new BigDecimal(StringUtils.getUnsignedAmount(Math.abs(rate))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    }

    /**
     * Opens the coupon picker with the current coupon id, -1 when there is none, and the rebated
     * price. The picker is built once, then updated and reused. Nothing happens without a
     * fragmentListener.
     */
    private void onShowCouponList() {
        if (fragmentListener != null) {
            int id = currentCoupon == null ? -1 : currentCoupon.getId();
            int productPrice = (getInternalRebate() > 0 ? (int) (XYSDKConfig.paymentInfo.getAmount() * (getInternalRebate() / 100)) : XYSDKConfig.paymentInfo.getAmount());
            if (couponsFragment == null) {
                couponsFragment = new SdkUserCouponsFragment(id, productPrice);
                couponsFragment.setIndex(getIndex() + 1);
                couponsFragment.setProductPrice(productPrice);
                couponsFragment.setFragmentChangeListener(fragmentListener);
                couponsFragment.setSelectListener(this);
            } else {
                couponsFragment.setTicketId(id);
                couponsFragment.setProductPrice(productPrice);
                couponsFragment.updateData();
            }
            fragmentListener.onFragmentShow(couponsFragment);
        }
    }

    private void onShowRecharge() {
        XYSDK.showRecharge(getActivity().getApplicationContext());
    }

    /**
     * Called by the coupon picker and by onFailure. It redraws and reprices, then records the
     * choice in AccountData, with "0" for none.
     */
    @Override
    public void onCouponSelect(CouponBaseBean coupon) {
        currentCoupon = coupon;
        updateCouponsContainer();
        updateCostContainer();
        AccountData.couponsDiscountId = coupon == null ? "0" : String.valueOf(coupon.getId());
    }

    private void removeFreezeCoupon(List<CouponBaseBean> couponBaseBeans) {
    }

    /**
     * Returns the shared coupon list, which can be null; callers check for null and empty.
     */
    private List<CouponBaseBean> getValidCoupon() {
        List<CouponBaseBean> couponBaseBeans = XYSDKAccountData.getCouponsList();
        removeFreezeCoupon(couponBaseBeans);
        return couponBaseBeans;
    }

    /**
     * 付款
     */
    private void onShowEnsureDialog() {
        XYSDKAccountData.setReloadBill(true);
        loadingView.showLoading();
        PayActionItemView payActionItem = null;
        for (int i = 0; i < payActionItems.size(); i++) {
            if (payActionItems.get(i).isChecked()) {
                payActionItem = payActionItems.get(i);
                break;
            }
        }

        XYSDKStatistics.clickStatistics(getContext(), "pay", "14", "");// 付款

        PaymentTask paymentTask = new PaymentTask(handler);
        String couponId = "0";

        // Same coupon rule as the price request, so the charged price matches the quote: no coupon
        // is sent for balance mode 0.
        if (currentCoupon != null && payActionItem.getPayMode() != 0) {
            couponId = String.valueOf(currentCoupon.getId());
        }
        paymentTask.doPay(payActionItem.getPayMode(), XYSDKConfig.paymentInfo, couponId);
    }

    /**
     * Shows the result page, built once from the checked tile and the pay amount currently
     * displayed, or finishes the activity when there is no listener. Either way it sets payStatus
     * to 202 so updateData closes this page.
     */
    private void onShowPayResultFragment() {
        if (fragmentListener != null) {
            if (payResultFragment == null) {
                PayActionItemView payActionItem = null;
                for (int i = 0; i < payActionItems.size(); i++) {
                    if (payActionItems.get(i).isChecked()) {
                        payActionItem = payActionItems.get(i);
                        break;
                    }
                }
                String amount = NewPayFragment.this.payValue.getText().toString();
                String roleNotice = StringUtils.getString(mContext, "xy_role_name");
                String productNotice = StringUtils.getString(mContext, "xy_product_name");
                String namePlayer = XYSDKConfig.paymentInfo.getRoleName();
                String nameProduct = XYSDKConfig.paymentInfo.getProductName().equals("逍遥币充值") ?
                        XYSDKConfig.paymentInfo.getProductBody() : XYSDKConfig.paymentInfo.getProductName();
                payResultFragment = NewPayResultFragment.newInstance(1,
                        payActionItem.getPayMode(), amount, roleNotice, productNotice, namePlayer, nameProduct);
                payResultFragment.setIndex(getIndex() + 1);
                payResultFragment.setFragmentChangeListener(fragmentListener);
            }
            fragmentListener.onFragmentShow(payResultFragment);
        } else {
            getActivity().finish();
        }
        payStatus = 202;
    }

    /**
     * Reached from the handler, onActivityResult, the QR page and the status poller.
     */
    @Override
    public void onSuccess() {
        // PayResultThread can also call this, so fragment changes are posted to the UI thread; a
        // page already closed has nothing to show.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onShowPayResultFragment();
            }
        });
    }

    /**
     * A canceled or failed payment drops the coupon and reprices the order without it.
     */
    @Override
    public void onFailure() {
        onCouponSelect(null);
    }

    /**
     * Reports the last recorded payStatus to the global callback, if one is set.
     */
    public void onPayCallback() {
        if (XYSDKConfig.payCallbackListener != null) {
            XYSDKConfig.payCallbackListener.onPayFinished(payStatus);
        }
    }

    @Override
    protected void getParameter(Bundle args) {

    }

    /**
     * Makes the tiles act as a single choice: every tile except the one at position is unchecked,
     * and the pay button is enabled only if that position exists. The coupon row, price and
     * balance check are then redrawn for the new mode.
     */
    @Override
    public void onActionChecked(int position) {
        payBtn.setEnabled(false);
        for (int i = 0; i < payActionItems.size(); i++) {
            if (i == position) {
                payBtn.setEnabled(true);
            } else {
                payActionItems.get(i).setChecked(false);
            }
        }
        updateCouponsContainer();
        updateCostContainer();
        checkRemainingSum();
    }
}
