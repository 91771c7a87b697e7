/*
 * Recharge amount option that shows the price, the coin count, the rebate and a first-recharge
 * mark. An optional et_price input turns it into a custom-amount item. Each setter and each edit
 * of the input calls refresh, which rebuilds the texts from getPrice and getRebateRatio and skips
 * any view the layout lacks. A click, focusing the input or typing a value checks the item. The
 * listener gets the position only on the change from unchecked to checked. The rebate ratio comes
 * either from the stage table in XYSDKAccountData or from the rebate set here, depending on
 * rebateMode.
 */
package com.lorretra.xysdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorretra.xysdk.bean.RebateResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.fragment.SdkUserPayFragment;

/**
 * 充值金额选项（元）：1 元 1 逍遥币，显示返利的逍遥币与首充标记；含 et_price 时为自定义金额
 */
public class PayPriceItemView extends LinearLayout {
    private int position;
    private float price;
    private boolean checked;
    private boolean firstPaid;
    /**
     * Defaults to the month tab, so until setRebateMode changes it the stage table is ignored and
     * only rebate is used.
     */
    private int rebateMode = SdkUserPayFragment.TAB_MONTH;
    private float rebate;
    private OnCheckedListener listener;
    private TextView tvPrice;
    private TextView tvXyb;
    private TextView tvRebate;
    private TextView tvFirstPaid;
    private EditText etPrice;

    public interface OnCheckedListener {
        void onChecked(int position);
    }

    public PayPriceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(true);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        tvPrice = (TextView) findViewById(MResource.getWidgetId(context, "tv_price"));
        tvXyb = (TextView) findViewById(MResource.getWidgetId(context, "tv_xyb"));
        tvRebate = (TextView) findViewById(MResource.getWidgetId(context, "tv_rebate"));
        tvFirstPaid = (TextView) findViewById(MResource.getWidgetId(context, "tv_first_paid"));
        // Null when the layout has no et_price. getPrice treats that null as a fixed-price item.
        etPrice = (EditText) findViewById(MResource.getWidgetId(context, "et_price"));
        if (etPrice != null) {
            // 输入金额即选中本项
            etPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the input does not uncheck the item. It only refreshes, and the
                    // texts fall to 0.
                    if (s.length() > 0) {
                        setChecked(true);
                    }
                    refresh();
                }
            });
            etPrice.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setChecked(true);
                    }
                }
            });
        }
    }

    public void setListener(OnCheckedListener listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPrice(float price) {
        this.price = price;
        refresh();
    }

    /**
     * 金额（元），自定义项取输入的金额，没有输入时为 0
     */
    public float getPrice() {
        if (etPrice == null) {
            return price;
        }
        try {
            // Text that does not parse, such as an empty field or ".", gives 0. A value such as
            // "12.5" keeps its fraction.
            return Float.parseFloat(etPrice.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getXyb() {
        // One coin per unit of price, cut toward zero: 12.9 gives 12.
        return (int) getPrice();
    }

    public void setFirstPaid(boolean firstPaid) {
        this.firstPaid = firstPaid;
        refresh();
    }

    public boolean isFirstPaid() {
        return firstPaid;
    }

    public void setRebateMode(int rebateMode) {
        this.rebateMode = rebateMode;
        refresh();
    }

    public void setRebate(float rebate) {
        this.rebate = rebate;
        refresh();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * 由未选中变为选中时通知 listener
     */
    public void setChecked(boolean checked) {
        boolean newlyChecked = checked && !this.checked;
        this.checked = checked;
        setSelected(checked);
        if (newlyChecked && listener != null) {
            listener.onChecked(position);
        }
    }

    /**
     * 返利率（%）：充值币方式按金额所在档位 [min, max)，超过最大档取最高比例；月充方式为会员返利率
     */
    private float getRebateRatio(float price) {
        if (rebateMode == SdkUserPayFragment.TAB_XYB) {
            int maxMoney = 0;
            float maxRatio = 0;
            for (RebateResultBean.Stage stage : XYSDKAccountData.lstRebateStage) {
                maxMoney = Math.max(maxMoney, stage.getMaxmoney());
                maxRatio = Math.max(maxRatio, stage.getRebateratio());
                // Bounds are compared with the price times 100, with the lower bound included and
                // the upper excluded. With stages [0, 10000) at 5 and [10000, 50000) at 10, a
                // price of 100 gives 10000 and so ratio 10.
                if (price * 100 >= stage.getMinmoney() && price * 100 < stage.getMaxmoney()) {
                    return stage.getRebateratio();
                }
            }
            // Reached only when no stage matched, so maxMoney and maxRatio have covered the whole
            // table. A price of 600 gives 60000, which is at or above 50000, and gets the highest
            // ratio of any stage. A price below every stage or in a gap falls through to rebate.
            if (price * 100 >= maxMoney) {
                return maxRatio;
            }
        }
        return rebate;
    }

    private void refresh() {
        float p = getPrice();
        if (tvPrice != null) {
            tvPrice.setText(SdkUserPayFragment.getStandString(p) + "元");
        }
        if (tvXyb != null) {
            tvXyb.setText(getXyb() + "逍遥币");
        }
        if (tvRebate != null) {
            // The ratio is a percentage: a price of 100 at ratio 10 gives 10 coins. A result of 0
            // or less leaves the text empty.
            float coins = p * getRebateRatio(p) / 100;
            tvRebate.setText(coins > 0 ? "返" + SdkUserPayFragment.getStandString(coins) + "逍遥币" : "");
        }
        if (tvFirstPaid != null) {
            tvFirstPaid.setVisibility(firstPaid ? VISIBLE : GONE);
        }
    }
}
