/*
 * Recharge screen. It fetches the user's rebate info and then the level info, builds a two-column
 * grid of price items that ends with a custom-amount input, and shows rebate tips for the chosen
 * mode (month privilege or stage rebate). When the pay button is tapped it builds a PaymentInfo
 * and hands it to XYSDK.showPayView. Payment steps that report through the Handler can open an H5
 * or Ping++ activity with request code 1, and onActivityResult turns that result into a status.
 * privilegeMode, isFirstPaid, payItems and currentPrice are shared by the tabs, the grid builder,
 * the tip logic and the pay path, so the grid must exist before rebates are applied or an item is
 * checked.
 */
package com.lorretra.xysdk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretra.xysdk.PayCallbackListener;
import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.bean.AccountResultBean;
import com.lorretra.xysdk.bean.LevelResultBean;
import com.lorretra.xysdk.bean.RebateResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.PayResultThread;
import com.lorretra.xysdk.tools.PaymentTask;
import com.lorretra.xysdk.tools.XYSDKStatistics;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.utils.StringUtils;
import com.lorretra.xysdk.utils.TipsUtils;
import com.lorretra.xysdk.view.PayActionItemView;
import com.lorretra.xysdk.view.PayPriceItemView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * 充值界面
 */
public class SdkUserPayFragment extends PageFragment
        implements PayPriceItemView.OnCheckedListener, PayResultThread.OnResultListener,
        PayActionItemView.OnActionCheckedListener {
    /**
     * These values are stored in privilegeMode and passed to every price item through
     * setRebateMode.
     */
    public static final int TAB_XYB = 0;
    public static final int TAB_MONTH = 1;
    /**
     * These strings go into the payment's customInfo. getRequestedRebateType picks the common or
     * month type, and startPayTask switches to the first-paid type for a first-paid item outside
     * the XYB tab.
     */
    private static final String REQUEST_TYPE_FIRST_PAID_REBATE = "newuser_recharge_privilege";
    private static final String REQUEST_TYPE_COMMON_REBATE = "recharge_rebate";
    private static final String REQUEST_TYPE_MONTH_REBATE = "month_recharge_privilege";
    private static final int CLOSE_STATUS = 3;//关闭
    /**
     * Built by initPayInfo and rebuilt from scratch on every pay-button tap; startPayTask changes
     * whichever instance is current through updatePayInfo.
     */
    private PaymentInfo paymentInfo;
    private OrderFragment orderFragment;
    private TextView tvNumber;
    private TextView tvXYB;
    private TextView tvRMB;
    private LinearLayout llPayMsg;
    private TextView tvPayDescription;
    private TextView tvChargeRebate;
    // 充值模块参数
    private String openFromModule = " ";

    private CommonEnsureDialog commonEnsureDialog;

    /**
     * Items in grid order: list index equals the position given to each item, and the custom-input
     * item is always last. onChecked relies on index and position being equal to uncheck the other
     * items.
     */
    private List<PayPriceItemView> payItems = new LinkedList<>();

    private int currentChannelID = -1;

    /**
     * Set by checkItemSelected to the first checked item, or to null when no item is checked.
     */
    private PayPriceItemView currentPrice = null;
    private PayActionItemView currentPayAction = null;
    private View btnPay;
    private View scrollView;

    private TextView tvXYBAmount;
    private ImageView ivXYBInfo;
    // 充值返利方式，默认为月充返利
    private int privilegeMode = TAB_MONTH;
    private LinearLayout llPayTab;
    private TextView tvTabMonth;
    private TextView tvTabXyb;
    private GridLayout gridLayout;
    private View splitLine;
    private TextView tvTips;
    private View container;
    // 首充返利是否有
    private boolean isFirstPaid = false;
    /**
     * Edit field inside the custom-amount item. It stays null until initPayPrice runs, which is
     * why clearFocus checks it.
     */
    private EditText et;
    private View view;
    private TextView tvBill;
    private PayResultThread payResultThread;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. It
     * receives codes from PaymentTask and the 3001 posted on request failure. -18, 3001 and 3030
     * show fixed tips, 2029 shows msg.obj as text, and 1989 and 2002 treat msg.obj as a URL or a
     * charge and open an activity.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String tips;
            switch (msg.what) {
                case -18:
                    //未实名认证，订单支付失败
                    TipsUtils.showSideTipsById(getContext(), "xy_tips_unauthenticated_never_pay");
                    break;
                case 3001:
                    TipsUtils.showSideTipsById(getContext(), "xy_tips_network_error");
                    break;
                case 3030:
                    //代金券暂不可用
                    TipsUtils.showSideTipsById(getContext(), "xy_tips_coupons_disable_try_later");
                    break;
                case 1989://H5模式充值url已生成
                    //充值url
                    String url = (String) msg.obj;
                    //获取url后，打开H5充值页面
                    Intent h5ChargeIntent = OperationUtils.getH5ChargeWebIntent(getContext(), url, XYSDKConfig.Chargeid);
                    // Request code 1 is the only code onActivityResult handles, so both launched
                    // pages must use it.
                    startActivityForResult(h5ChargeIntent, 1);
                    break;
                case 2029://错误信息
                    //错误信息
                    tips = (String) msg.obj;
                    // A null or empty message falls back to the generic network-error text.
                    if (TextUtils.isEmpty(tips)) {
                        tips = StringUtils.getString(getContext(), "xy_tips_network_error");
                    }
                    TipsUtils.showSideTips(getContext(), tips);
                    break;
                case 2002://ping++充值
                    //获取交易凭证
                    Intent pingppIntent = OperationUtils.getPingPPIntent(getContext(),
                            (String) msg.obj);
                    startActivityForResult(pingppIntent, 1);
                    break;
            }
        }
    };

    @Override
    protected int layoutId() {
        // Layouts, ids, dimens and colours here are looked up by resource name through MResource
        // rather than through generated R fields.
        return MResource.getLayId(mContext, "sdk_fragment_user_pay");
    }

    @Override
    protected void initView(View view) {
        this.view = view;
        gridLayout = (GridLayout) view.findViewById(MResource.getWidgetId(mContext, "grid_layout"));
        tvNumber = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_phone"));
        tvXYB = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_xyb"));
        tvRMB = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_rmb"));
        llPayMsg = (LinearLayout) view.findViewById(MResource.getWidgetId(mContext, "ll_pay_msg"));
        tvPayDescription = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_pay_description"));
        tvChargeRebate = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_charge_rebate"));
        tvXYBAmount = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_xyb_amount"));
        ivXYBInfo = (ImageView) view.findViewById(MResource.getWidgetId(mContext, "xyb_info"));
        llPayTab = (LinearLayout) view.findViewById(MResource.getWidgetId(mContext, "ll_tab"));
        tvTabMonth = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_tab_month"));
        tvTabXyb = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_tab_xyb"));
        splitLine = view.findViewById(MResource.getWidgetId(mContext, "split_line"));
        btnPay = view.findViewById(MResource.getWidgetId(mContext, "tv_ensure"));
        tvBill = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_bill"));
        scrollView = view.findViewById(MResource.getWidgetId(mContext, "scroll_view"));
        tvTips = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_tips"));
        container = view.findViewById(MResource.getWidgetId(mContext, "container"));
        // Tapping the background drops focus from the amount field and hides the keyboard.
        view.findViewById(MResource.getWidgetId(mContext, "ll_bg")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
            }
        });
    }

    /**
     * Clears the list and the grid, then lays out one item per price entry and the input item in a
     * two-column grid. Entries whose type is neither "default" nor "firstpaid" get no view and do
     * not advance i, so positions stay contiguous.
     */
    private void initPayPrice() {

        payItems.clear();
        gridLayout.removeAllViews();
        int itemPayHeightId = MResource.getDimenId(getContext(), "xy_new1600_common_padding_98");
        int itemPayHeight = getContext().getResources().getDimensionPixelSize(itemPayHeightId);
        int marginId = MResource.getDimenId(getContext(), "xy_new1600_common_padding_16");
        int marginWidth = getContext().getResources().getDimensionPixelSize(marginId);
        int marginHeight = getContext().getResources().getDimensionPixelSize(marginId);
        gridLayout.setColumnCount(2);
        // One extra cell is counted for the custom-amount item; with 5 price entries this gives
        // ceil(6/2) = 3 rows, and with 4 entries ceil(5/2) = 3.
        int rowCount = (int) Math.ceil((double) (XYSDKAccountData.lstPriceInfo.size() + 1) / 2);
        gridLayout.setRowCount(rowCount);
        PayPriceItemView chargePriceView;
        int i = 0;
        for (RebateResultBean.RechargePriceInfo priceInfo : XYSDKAccountData.lstPriceInfo) {
            chargePriceView = null;
            if (priceInfo.getType().equals("default")) {

                chargePriceView = (PayPriceItemView) LayoutInflater.from(getContext())
                        .inflate(MResource.getLayId(getContext(), "xy_recharge_item_type_default"), gridLayout, false);
            } else if (priceInfo.getType().equals("firstpaid")) {
                chargePriceView = (PayPriceItemView) LayoutInflater.from(getContext())
                        .inflate(MResource.getLayId(getContext(), "xy_recharge_item_type_first_pay"), gridLayout, false);
            }
            if (chargePriceView != null) {
                // Index to cell: i = 3 gives row 1, column 1.
                int row = i / 2;
                int column = i % 2;
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // A width of 0 together with weight 1f in the column spec lets the two columns
                // share the grid width equally.
                params.width = 0;
                params.height = itemPayHeight;
                params.columnSpec = GridLayout.spec(column, 1, 1f);
                params.rowSpec = GridLayout.spec(row, 1);
                // Outer edges get no margin and each inner edge gets half, so the gap between the
                // columns is one full margin. The first row has no top margin and every item has
                // half a margin below; for example row 0, column 0 gets left 0, top 0, right m/2,
                // bottom m/2.
                params.setMargins(column == 0 ? 0 : marginWidth / 2, row == 0 ? 0 : marginHeight / 2,
                        column == 1 ? 0 : marginWidth / 2, marginHeight / 2);
                // The position equals the item's index in payItems, which onChecked uses.
                chargePriceView.setPosition(i);
                chargePriceView.setListener(this);
                // The shown price is showmoney divided by 100, so 600 shows as 6.0.
                chargePriceView.setPrice(priceInfo.getShowmoney() / 100f);
                chargePriceView.setFirstPaid(isFirstPaid);
                payItems.add(chargePriceView);
                gridLayout.addView(chargePriceView, params);
                i++;
            }
        }
        // 最后一个为自定义金额输入项
        int row = i / 2;
        int column = i % 2;
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = itemPayHeight;
        params.columnSpec = GridLayout.spec(column, 1, 1f);
        params.rowSpec = GridLayout.spec(row, 1);
        params.setMargins(column == 0 ? 0 : marginWidth / 2, row == 0 ? 0 : marginHeight / 2,
                column == 1 ? 0 : marginWidth / 2, marginHeight / 2);
        // No price is set on the input item here, unlike the preset items.
        PayPriceItemView inputPriceView = (PayPriceItemView) LayoutInflater.from(getContext())
                .inflate(MResource.getLayId(getContext(), "xy_recharge_item_type_input"), gridLayout, false);
        inputPriceView.setPosition(i);
        inputPriceView.setListener(this);
        inputPriceView.setFirstPaid(isFirstPaid);
        gridLayout.addView(inputPriceView, params);
        payItems.add(inputPriceView);
        et = (EditText) inputPriceView.findViewById(MResource.getWidgetId(mContext, "et_price"));
    }

    /**
     * 给充值模版item设置返利方式和返利率，需要在初始化价格以后执行
     */
    private void updateRebate() {
        // Every item, the input item included, gets the same mode and the same rate from
        // getRebateRate.
        for (PayPriceItemView item : payItems) {
            item.setRebateMode(privilegeMode);
            item.setRebate(getRebateRate());
        }
    }

    /**
     * Fills paymentInfo with fixed product, role and server fields; the pay button replaces this
     * object with a new one built the same way.
     */
    private void initPayInfo() {
        paymentInfo = new PaymentInfo();
        paymentInfo.setProductName("逍遥币充值");
        paymentInfo.setTradeno("开发者自定义外部订单号");
        paymentInfo.setProductBody("逍遥币充值");
        paymentInfo.setBalance(0);    //余额
        paymentInfo.setRoleId("123456");
        paymentInfo.setServerId("123456789");
        paymentInfo.setServerName("逍遥专服");    //服务器名称，注意必须是合法的名称
        paymentInfo.setRoleLevel("10");        //登录角色等级
        paymentInfo.setRoleName("逍遥君");        //角色名称，注意必须是合法的名称
        paymentInfo.setVipLevel("1");
    }

    /**
     * 获取返利率
     */
    public float getRebateRate() {
        // The privilege proportion counts only while it is unused (flag 0) and not negative; if
        // previlegeRebateUsed is 1, the rate is 0.
        if (XYSDKAccountData.previlegeRebateUsed == 0 && XYSDKAccountData.previlegeRebateProportion>=0) {
            return XYSDKAccountData.previlegeRebateProportion;
        }
        return 0;
    }

    /**
     * Hides the soft keyboard using the amount field's window token, then asks tvXYBAmount for
     * focus so the edit field no longer holds it.
     */
    private void clearFocus() {
        if (et != null) {
            et.clearFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
            et.clearFocus();
        }
        tvXYBAmount.requestFocus();
    }

    @Override
    protected void getParameter(Bundle arguments) {

    }

    @Override
    protected void initData() {
        // Runs in onSuccess after a payment too, so every listener is set again and both requests
        // are repeated; by then the grid is rebuilt and the tab may change.
        initPayInfo();
        scrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
            }
        });
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
            }
        });
        ivXYBInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
                // The dialog is created once and reused. Title and text are set after each show,
                // and both buttons are hidden so it only shows information.
                if (commonEnsureDialog == null) {
                    commonEnsureDialog = new CommonEnsureDialog(getContext());
                }
                if (!commonEnsureDialog.isShowing()) {
                    commonEnsureDialog.show();
                    commonEnsureDialog.getTvTitle()
                            .setText(getResources().getString(MResource.getStringID(getContext(), "xy_title_about_xyb")));
                    commonEnsureDialog.getContentView().setText(
                            getResources().getString(MResource.getStringID(getContext(), "xy_tips_about_xyb")));
                    commonEnsureDialog.getEnsureBtn().setVisibility(View.GONE);
                    commonEnsureDialog.getCancelBtn().setVisibility(View.GONE);
                }
            }
        });
        // 获取充值返利信息
        XYSDKInterface.getRechargeRebate(new BaseRequestListener<RebateResultBean>() {
            @Override
            public void onSuccess(RebateResultBean rebateResultBean) {
                // Assigned in the callback before the chained steps below read it when building
                // items and tips.
                isFirstPaid = rebateResultBean.isUserFirstPaid();
                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 完成后获取等级返利
                        XYSDKInterface.getLevelInfo(new BaseRequestListener<LevelResultBean>() {
                            @Override
                            public void onSuccess(LevelResultBean t) {
                                // 主线程中更新UI
                                XYSDKConfig.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 更新提示语句
                                        if (getContext()==null){
                                            return;
                                        }
                                        // The highlight starts at "+" with a count of the
                                        // formatted rate's length plus 2; for a rate of 5 that is
                                        // 3, the width of "+5%". updateTipsUI, called below, sets
                                        // tvTips again.
                                        String s = "您当前等级是VIP" + XYSDKAccountData.userLevel + "，可享受+" + getStandString(getRebateRate()) + "%充值返利";
                                        // 获取及设置tips内容
                                        if (privilegeMode == TAB_MONTH) {
                                            tvTips.setText(StringUtils.getSpannableColorString(
                                                    MResource.getColorId(getContext(), "xy_pay_item_green"), s,
                                                    s.indexOf("+"), getStandString(getRebateRate()).length() + 2, getContext()));
                                        } else {
                                            tvTips.setText("充值越多，返还比例越高，活动充值和VIP充值返利不同，且不可叠加使用");

                                        }
                                        // 获取及更新逍遥币金额
                                        tvXYBAmount.setText(getAmount());
                                        // 活动返利有效时切换到充值币tab
                                        if (!XYSDKAccountData.isFestivalRebateInvalid()) {
                                            // Switching the mode before the grid is built means
                                            // updateTipsUI and updateRebate already use the XYB
                                            // tab.
                                            privilegeMode = TAB_XYB;
                                        }
                                        // 初始化价格等充值模块信息
                                        initPayPrice();
                                        // 更新充值金额部分的tips信息
                                        updateTipsUI();
                                        // 更新返利率
                                        updateRebate();
                                        // 默认选中第一项
                                        payItems.get(0).setChecked(true);
                                        // 获取信息完成时才显示界面
                                        scrollView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int errorCode, String tips) {
                                handler.sendEmptyMessage(3001);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String tips) {
                handler.sendEmptyMessage(3001);
            }
        });
        tvTabXyb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
                // Acts only on an actual change of tab: it restyles both tabs, then refreshes the
                // tips and every item's rebate for the new mode.
                if (privilegeMode != TAB_XYB) {
                    privilegeMode = TAB_XYB;
                    // 充值币
                    tvTabXyb.setBackgroundResource(
                            MResource.getDrawableId(getContext(), "xy_pay_item_left_checked"));
                    tvTabXyb.setTextColor(getContext().getResources()
                            .getColor(MResource.getColorID(getContext(), "xysdk_white")));
                    // 月充
                    tvTabMonth.setBackgroundResource(
                            MResource.getDrawableId(getContext(), "xy_pay_item_right_unchecked"));
                    tvTabMonth.setTextColor(getContext().getResources()
                            .getColor(MResource.getColorID(getContext(), "xy_text_gray")));
                    // 更新提示内容
                    updateTipsUI();
                    updateRebate();
                    // 切换tab后取消支付选中
                    clearPayMsg();
                }

            }
        });
        tvTabMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
                if (TAB_MONTH != privilegeMode) {
                    privilegeMode = TAB_MONTH;
                    // 充值币
                    tvTabXyb.setBackgroundResource(
                            MResource.getDrawableId(getContext(), "xy_pay_item_left_unchecked"));
                    tvTabXyb.setTextColor(getContext().getResources()
                            .getColor(MResource.getColorID(getContext(), "xy_text_gray")));
                    // 月充
                    tvTabMonth.setBackgroundResource(
                            MResource.getDrawableId(getContext(), "xy_pay_item_right_checked"));
                    tvTabMonth.setTextColor(getContext().getResources()
                            .getColor(MResource.getColorID(getContext(), "xysdk_white")));
                    // 更新提示内容
                    updateTipsUI();
                    updateRebate();
                    // 切换tab后取消支付选中
                    clearPayMsg();
                }

            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFocus();
                // Nothing happens unless fragmentListener is set.
                if (fragmentListener!=null){
                    String userLevel = XYSDKAccountData.userLevel;
                    // Uses the item chosen through checkItemSelected. The price is cut to an int
                    // and then multiplied by 100 for the amount, so 6.5 becomes 6 and then 600.
                    int currentRecharge = (int) currentPrice.getPrice();
                    paymentInfo = new PaymentInfo();
                    paymentInfo.setProductName("逍遥币充值");
                    paymentInfo.setTradeno("开发者自定义外部订单号");
                    paymentInfo.setProductBody(currentPrice.getXyb()+"逍遥币");
                    paymentInfo.setBalance(0);    //余额
                    paymentInfo.setRoleId("123456");
                    paymentInfo.setServerId("123456789");
                    paymentInfo.setServerName("逍遥专服");    //服务器名称，注意必须是合法的名称
                    paymentInfo.setRoleLevel("10");        //登录角色等级
                    paymentInfo.setRoleName("逍遥君");        //角色名称，注意必须是合法的名称
                    paymentInfo.setVipLevel("1");
                    // Month tab sends month_recharge_privilege and the XYB tab sends
                    // recharge_rebate; this path never switches to the first-paid type.
                    paymentInfo.setCustomInfo(getRequestedRebateType());
                    paymentInfo.setAmount(currentRecharge * 100);
                    XYSDK.showPayView(getActivity(), paymentInfo, new PayCallbackListener() {
                        @Override
                        public void onPayFinished(int status) {
                            // The callback can arrive after the activity is gone, so the toasts
                            // and refresh are skipped then.
                            if (getActivity()==null || getActivity().isDestroyed()){
                                return;
                            }
                            // 202 runs the shared success path, 203 to 205 show a toast, and any
                            // other status is ignored.
                            switch (status) {
                                case 202:
                                    SdkUserPayFragment.this.onSuccess();
                                    break;
                                case 203:
                                    Toast.makeText(getActivity(), "订单未完成", Toast.LENGTH_SHORT).show();
                                    break;
                                case 204:
                                    Toast.makeText(getActivity(), "订单未生成，取消支付", Toast.LENGTH_SHORT).show();
                                    break;
                                case 205:
                                    Toast.makeText(getActivity(), "订单出错", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Marks the bill for reload, records a click statistic, sets amount and rebate type, and then
     * hands paymentInfo to PaymentTask, which reports through the handler. paymentInfo must
     * already exist, which initData ensures through initPayInfo.
     */
    private void startPayTask(PayPriceItemView currentPrice, PayActionItemView currentPayAction) {
        XYSDKAccountData.setReloadBill(true);
        XYSDKStatistics.clickStatistics(getContext(), "charge", "14", "");
        PaymentTask payTask = new PaymentTask(handler);
        int price = (int) currentPrice.getPrice();
        updatePayInfo(price);
        int payMode = currentPayAction.getPayMode();

        // This runs after updatePayInfo so the first-paid type replaces the one it just set.
        if (privilegeMode != TAB_XYB && currentPrice.isFirstPaid()) {
            paymentInfo.setCustomInfo(REQUEST_TYPE_FIRST_PAID_REBATE);
        }

        payTask.doPay(payMode, paymentInfo);
    }

    @Override
    public void updateData() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected String logTag() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onSuccess() {
        XYSDKConfig.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "充值成功", Toast.LENGTH_LONG).show();
                // 取消选中
                for (PayPriceItemView payPriceItemView : payItems) {
                    payPriceItemView.setChecked(false);
                }
                clearPayMsg();
                //重新获取账户信息
                XYSDKInterface.getAccountInfo(new BaseRequestListener<AccountResultBean>() {

                    @Override
                    public void onSuccess(AccountResultBean t) {
                        // 刷新UI部分
                        XYSDKConfig.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 更新金额
                                tvXYBAmount.setText(getAmount());
                                initData();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String tips) {

                    }
                });


            }
        });
    }

    @Override
    public void onTimeout() {

    }

    /**
     * Amount is the whole price times 100, so 30 becomes 3000.
     */
    private void updatePayInfo(int price) {
        paymentInfo.setCustomInfo(getRequestedRebateType());
        paymentInfo.setAmount(price * 100);
    }

    /**
     * TAB_MONTH maps to the month type and any other mode to the common type.
     */
    private String getRequestedRebateType() {
        String reqType = REQUEST_TYPE_COMMON_REBATE;
        if (privilegeMode == TAB_MONTH) {
            reqType = REQUEST_TYPE_MONTH_REBATE;
        }
        return reqType;
    }

    /**
     * Divides the stored balance by 100.0, so 1234 shows as 12.34; zero or negative balances show
     * as 0.
     */
    private String getAmount() {
        double amount = 0.0;
        if (XYSDKAccountData.xybAmount > 0) {
            amount = XYSDKAccountData.xybAmount / 100.0;
        }
        return StringUtils.getUnsignedAmount(amount);
    }

    /**
     * With the festival rebate invalid, the tab row is hidden and each later setText replaces the
     * one before: the first-paid tip beats the level-0 tip, which beats the VIP-level tip.
     * Otherwise the tabs are shown, styled by privilegeMode, and the tip follows the mode.
     */
    private void updateTipsUI() {
        if (XYSDKAccountData.isFestivalRebateInvalid()) {
            llPayTab.setVisibility(View.GONE);
            String s = "您当前等级是VIP" + XYSDKAccountData.userLevel + "，可享受+" + getStandString(getRebateRate()) + "%充值返利";
            tvTips.setText(StringUtils.getSpannableColorString(MResource.getColorID(getContext(), "xy_pay_item_green"), s,
                    s.indexOf("+"), getStandString(getRebateRate()).length() + 2, getContext()));
            if (XYSDKAccountData.userLevel.equals("0")){
                 tvTips.setText("您当前等级是VIP0，充值1元去消费，立享+5%返利");
            }
            if (isFirstPaid) {
                String firstPaidTips = "首充任意金额均赠送1逍遥币，可叠加充值返利";
                // The highlight starts at the index of "赠" and covers a fixed count of 14.
                tvTips.setText(StringUtils.getSpannableColorString(MResource.getColorID(getContext(), "xy_pay_item_green"), firstPaidTips,
                        firstPaidTips.indexOf("赠"), 14, getContext()));
            }
        } else {
            // 正常用户的提示信息
            llPayTab.setVisibility(View.VISIBLE);
            // 根据返利方式更新tab样式
            if (privilegeMode == TAB_XYB) {
                // 充值币
                tvTabXyb.setBackgroundResource(
                        MResource.getDrawableId(getContext(), "xy_pay_item_left_checked"));
                tvTabXyb.setTextColor(getContext().getResources()
                        .getColor(MResource.getColorID(getContext(), "xysdk_white")));
                // 月充
                tvTabMonth.setBackgroundResource(
                        MResource.getDrawableId(getContext(), "xy_pay_item_right_unchecked"));
                tvTabMonth.setTextColor(getContext().getResources()
                        .getColor(MResource.getColorID(getContext(), "xy_text_gray")));

            } else {
                // 充值币
                tvTabXyb.setBackgroundResource(
                        MResource.getDrawableId(getContext(), "xy_pay_item_left_unchecked"));
                tvTabXyb.setTextColor(getContext().getResources()
                        .getColor(MResource.getColorID(getContext(), "xy_text_gray")));
                // 月充
                tvTabMonth.setBackgroundResource(
                        MResource.getDrawableId(getContext(), "xy_pay_item_right_checked"));
                tvTabMonth.setTextColor(getContext().getResources()
                        .getColor(MResource.getColorID(getContext(), "xysdk_white")));
            }
            // 月充tab
            if (privilegeMode == TAB_MONTH) {

                // Level "0" gets a fixed message instead of the computed rate.
                if (XYSDKAccountData.userLevel.equals("0")){
                    tvTips.setText("您当前等级是VIP0，充值1元去消费，立享+5%返利");
                } else {
                    String s = "您当前等级是VIP" + XYSDKAccountData.userLevel + "，可享受+" + getStandString(getRebateRate()) + "%充值返利";
                    tvTips.setText(StringUtils.getSpannableColorString(
                            MResource.getColorID(getContext(), "xy_pay_item_green"), s,
                            s.indexOf("+"), getStandString(getRebateRate()).length()  + 2, getContext()));
                }

            } else {
                // 充值币tab
                tvTips.setText("充值越多，返还比例越高，活动充值和VIP充值返利不同，且不可叠加使用");
            }
        }

    }
    /**
     * The "0.##" pattern keeps at most two decimals and drops trailing zeros: 5.0 gives "5" and
     * 3.456 gives "3.46".
     */
    public static String getStandString(double rate){
        DecimalFormat df = new DecimalFormat("0.##");
        return df.format(rate);
    }
    /**
     * 取绝对值并四舍五入保留两位小数
     */
    public static double convertRate2DecimalBeMinus(double rate) {

        return new BigDecimal(StringUtils.getUnsignedAmount(Math.abs(rate))).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @Override
    public void onActionChecked(int position) {
        clearFocus();
        checkItemSelected();
    }

    @Override
    public void onChecked(int position) {
        for (int i = 0; i < payItems.size(); i++) {
            if (i != position) {
                payItems.get(i).setChecked(false);
            }
        }
        checkItemSelected();

    }

    /**
     * The first checked item wins; if none is checked, currentPrice stays null.
     */
    public void checkItemSelected() {
        currentPrice = null;
        for (int i = 0; i < payItems.size(); i++) {
            if (payItems.get(i).isChecked()) {
                currentPrice = payItems.get(i);
                break;
            }
        }
    }

    /**
     * 根据不同模式计算返利率
     */
    private float getRealRebate(float price) {

        if (privilegeMode == TAB_XYB) {
            // 档位返利
            int maxMoney = 0;
            float maxRatio = 0;
            for (RebateResultBean.Stage stage : XYSDKAccountData.lstRebateStage) {
                maxMoney = Math.max(maxMoney, stage.getMaxmoney());
                maxRatio = Math.max(maxRatio, stage.getRebateratio());
                if (price * 100 >= stage.getMinmoney() && price * 100 < stage.getMaxmoney()) {
                    return stage.getRebateratio();
                }
            }
            if (price * 100 >= maxMoney) {
                // 大于最大限额的返利比例
                return maxRatio;
            }
        }
        return getRebateRate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1, used by the H5 and Ping++ launches, is handled.
        if (requestCode == 1) {
            String msg = "";
            /*
             * 支付页面返回处理
             */
            if (resultCode == Activity.RESULT_OK) {
                // A result without extras or without pay_result is ignored, with no toast.
                if (data==null||data.getExtras()==null){
                    return;
                }
                String result = data.getExtras().getString("pay_result");
                int status = -1;
                if (TextUtils.isEmpty(result))
                    return;
                // An unrecognised string leaves status at -1, which falls to the default branch
                // and shows the failure toast.
                switch (result) {
                    case "success":
                        status = 0;
                        break;
                    case "cancel":
                        status = 1;
                        break;
                    case "invalid":
                        status = 2;
                        break;
                    case "fail":
                        status = 3;//支付失败
                        break;
                }
                /* 处理返回值
                 * "success" - payment succeed
                 * "fail"    - payment failed
                 * "cancel"  - user canceld
                 * "invalid" - payment plugin not installed
                 */
                switch (status) {
                    case 0:
                        msg = "";
                        onSuccess();
                        break;
                    case 1:
                        msg = "取消支付";
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        msg = "未安装支付插件";
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        msg = "支付失败，请重新尝试";
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Callback taking an action code and an item position.
     */
    public interface ActionClickListener {
        void actionClick(int action, int position);
    }

    private void clearPayMsg() {
    }

}
