/*
 * Shows an agreement dialog whose protocol text carries a tappable link and whose confirm button
 * reports agreement to a listener the caller supplies. The constructor stores the listener, the
 * activity and the button label. initView looks up the widgets, and initListener uses those
 * widgets, so it must run after initView; it wires both buttons and builds the link span. show()
 * then makes the window fill the screen, adding a scale step and a transparent background on
 * phones.
 */
package com.lorretra.xysdk.ui.view;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.Property;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.utils.ViewUtils;

public class AgreementDialog extends BaseAlertDialog {

    /**
     * Invoked only by the confirm button, just before the dialog dismisses itself.
     */
    final OnAgreeListener listener;

    public AgreementDialog(Activity activity,String txt,OnAgreeListener listener) {
        super(activity);
        this.listener = listener;
        this.activity =activity;
        this.loginTxt = txt;
    }
    View view;
    TextView tvProtocol;
    View btnDismiss;
    TextView btnSure;
    Activity activity;
    /**
     * Label put on the confirm button at the end of initListener, replacing whatever text the
     * layout gave it.
     */
    String loginTxt;

    @Override
    protected void initView(Window window) {
        view = window.findViewById(MResource.getWidgetId(getContext(), "view"));
        tvProtocol = ((TextView) window.findViewById(MResource.getWidgetId(getContext(), "tv_protocol")));
        btnDismiss = window.findViewById(MResource.getWidgetId(getContext(), "iv_dismiss"));
        btnSure = (TextView) window.findViewById(MResource.getWidgetId(getContext(), "btn_sure"));

    }

    @Override
    protected void initListener() {
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAgree();
                dismiss();
            }
        });
        // The dismiss control closes the dialog without notifying the listener.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        //下面显示登录协议
        String strTxt = tvProtocol.getText().toString();
        // The span starts at the first occurrence of the bracketed title in the layout's text, so
        // that text must contain it. endIndex adds a fixed ten characters, which must equal the
        // title's length for the link to cover exactly the title.
        final int startIndex = strTxt.indexOf("《逍遥安卓服务协议》");
        final int endIndex = startIndex + 10;
        SpannableString spanText = new SpannableString(strTxt);

        // Tapping the span opens the protocol web page through OperationUtils with "login" as its
        // argument. updateDrawState recolors the link with xy_pay_item_green and removes the
        // default underline.
        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                OperationUtils.openXYProtocolWeb(activity,"login");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getResources().getColor(MResource.getColorID(getContext(), "xy_pay_item_green")));
                ds.setUnderlineText(false);
            }
        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpan, so the
        // link would be drawn but would not respond.
        tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());//记得添加此行以实现点击事件成功
        // The span was built on a copy of the current text, so it only takes effect once it is set
        // back onto the view here.
        tvProtocol.setText(spanText);
        btnSure.setText(loginTxt);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Both branches make the window fill the screen and center it. The phone branch also
        // scales the root view to the screen and uses the transparent drawable, while the other
        // branch clears the window background.
        if (Property.platformIsPhone()) {
            ViewUtils.adjustViewScaleToFitScreen(view);
            if (window != null) {
                // Copying the current attributes keeps whatever else the window already has and
                // changes only its size and gravity.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);

                window.setBackgroundDrawableResource(MResource.getDrawableId(getContext(), "xy_bg_trans"));
            }
        } else {
            if (window != null) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setBackgroundDrawable(null);
                lp.gravity = Gravity.CENTER;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    protected String getLayout() {
        return "xy_dialog_agreement";
    }

    @Override
    protected void initData() {

    }


    public interface OnAgreeListener {
        void onAgree();
    }
}
