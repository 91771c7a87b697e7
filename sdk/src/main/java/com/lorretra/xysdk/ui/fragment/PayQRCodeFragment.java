/*
 * Shows a QR code for a payment and, on a background thread, asks the server about the order every
 * two seconds until it reports paid or the dialog goes away. The volatile polling flag is shared
 * between that thread and the UI thread: cancelling and onDestroyView clear it, and the worker
 * checks it before each query and again before reporting success. A paid result dismisses the
 * dialog on the UI thread and calls onSuccess, while cancelling calls onFailure. newInstance
 * already shows the dialog, and listener is read only when a result or a cancel is handled.
 */
package com.lorretra.xysdk.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorretra.xysdk.bean.XyPayResultBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.IPayListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.utils.ViewUtils;

/**
 * 扫码支付：显示二维码，每 2 秒查询一次订单，已支付时关闭并回调 onSuccess；未支付关闭时回调 onFailure
 */
public class PayQRCodeFragment extends DialogFragment {
    /**
     * Delay in milliseconds between status queries.
     */
    private static final long INTERVAL = 2000;
    private IPayListener listener;
    /**
     * Volatile because the worker thread reads it while UI callbacks write it.
     */
    private volatile boolean polling;

    public static PayQRCodeFragment newInstance(Activity activity, int what, String qrContent, String chargeId) {
        Bundle args = new Bundle();
        args.putString("qrContent", qrContent);
        args.putString("chargeId", chargeId);
        PayQRCodeFragment fragment = new PayQRCodeFragment();
        fragment.setArguments(args);
        // activity must be a FragmentActivity, or this cast throws; the dialog is shown under the
        // tag pay_qr_code.
        fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "pay_qr_code");
        return fragment;
    }

    public void setListener(IPayListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(MResource.getLayId(getContext(), "xy_fragment_pay_qrcode"), container, false);
        // Side length of the QR bitmap, from 180dp as parsed by MResource.
        int size = (int) MResource.parseDimension(getContext(), "180dp");
        ((ImageView) view.findViewById(MResource.getWidgetId(getContext(), "iv_qrcode")))
                .setImageBitmap(ViewUtils.createQrCode(getArguments().getString("qrContent"), size));
        view.findViewById(MResource.getWidgetId(getContext(), "btn_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel rather than dismiss so that onCancel runs and reports failure.
                getDialog().cancel();
            }
        });
        // A new polling thread starts each time the view is created.
        startPolling(getArguments().getString("chargeId"));
        return view;
    }

    private void startPolling(final String chargeId) {
        // The app id is fixed when polling starts: a non-empty custom app id from paymentInfo
        // wins, otherwise the game's appid is used.
        final String appId = XYSDKConfig.paymentInfo != null && !TextUtils.isEmpty(XYSDKConfig.paymentInfo.getCustomAppId())
                ? XYSDKConfig.paymentInfo.getCustomAppId() : XYSDKConfig.gameParamInfo.getAppid();
        polling = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (polling) {
                    XyPayResultBean result = XYSDKInterface.getPayResultInfo(chargeId, appId);
                    // polling is checked again after the blocking query, so a cancel during the
                    // request does not also report success. Only paid == 1 counts; a null result
                    // or null data means keep waiting.
                    if (polling && result != null && result.getData() != null && result.getData().getPaid() == 1) {
                        // Cleared first so the loop cannot report success twice.
                        polling = false;
                        XYSDKConfig.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Allowing state loss lets the dismiss go through even if the
                                // activity state was saved meanwhile. A dismiss does not trigger
                                // onCancel, so no failure is reported after a success.
                                dismissAllowingStateLoss();
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        // An interrupt ends polling without any callback.
                        return;
                    }
                }
            }
        }).start();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops the worker, which exits at its next flag check, at most one query plus one
        // interval later.
        polling = false;
        super.onCancel(dialog);
        if (listener != null) {
            listener.onFailure();
        }
    }

    @Override
    public void onDestroyView() {
        // Also stops polling when the view is torn down without a cancel, so the thread does not
        // outlive the dialog's view.
        polling = false;
        super.onDestroyView();
    }
}
