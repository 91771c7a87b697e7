/*
 * Selectable pay-method row that keeps its own checked flag, list position and pay mode. A click
 * checks the row, and the view's selected state mirrors the flag so the drawable follows it. The
 * listener receives the position only when the row turns from unchecked to checked.
 */
package com.lorretra.xysdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 支付方式选项：点击后选中并通知所在位置，选中状态显示为 selected
 */
public class PayActionItemView extends LinearLayout {
    private int position;
    private int payMode;
    private boolean checked;
    private OnActionCheckedListener listener;

    public interface OnActionCheckedListener {
        void onActionChecked(int position);
    }

    public PayActionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(true);
            }
        });
    }

    public void setListener(OnActionCheckedListener listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPayMode(int payMode) {
        this.payMode = payMode;
    }

    public int getPayMode() {
        return payMode;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * 由未选中变为选中时通知 listener
     */
    public void setChecked(boolean checked) {
        // Clicking an already checked row gives false here, so the listener is not called again.
        // Unchecking never notifies.
        boolean newlyChecked = checked && !this.checked;
        this.checked = checked;
        setSelected(checked);
        if (newlyChecked && listener != null) {
            listener.onActionChecked(position);
        }
    }
}
