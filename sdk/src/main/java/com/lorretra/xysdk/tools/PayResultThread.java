/*
 * Background thread that polls the server's /pay/result endpoint for one order and reports through
 * OnResultListener, which should be set before start(). Each poll sends the order number with the
 * given app id and secret. A reply whose data.paid is 1 ends the loop with onSuccess. If no
 * attempt sees payment, onTimeout is called.
 */
package com.lorretra.xysdk.tools;

import com.lorretra.xysdk.config.XYSDKInterface;

import org.json.JSONObject;

/**
 * 查询订单是否已支付：repeat 为 true 时每 2 秒查一次，直到已支付或超时（2 分钟），否则只查一次
 */
public class PayResultThread extends Thread {
    private static final long INTERVAL = 2000;
    private static final int TIMES = 60;

    private final String orderno;
    private final String appId;
    private final String secret;
    private final boolean repeat;
    private OnResultListener listener;

    public interface OnResultListener {
        void onSuccess();

        void onTimeout();
    }

    public PayResultThread(String orderno, String appId, String secret, boolean repeat) {
        this.orderno = orderno;
        this.appId = appId;
        this.secret = secret;
        this.repeat = repeat;
    }

    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // With repeat set there are 60 attempts with 59 two-second sleeps between them, and the
        // first attempt runs immediately. Without repeat there is one attempt and no wait.
        for (int i = 0; i < (repeat ? TIMES : 1); i++) {
            if (i > 0) {
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread quietly, calling neither listener method.
                    return;
                }
            }
            JSONObject answer = XYSDKInterface.postAs("/pay/result", appId, secret, "orderno", orderno);
            // A null reply or missing data counts as not paid yet, and the loop moves on to the
            // next attempt.
            JSONObject data = answer == null ? null : answer.optJSONObject("data");
            if (data != null && data.optInt("paid") == 1) {
                if (listener != null) {
                    listener.onSuccess();
                }
                return;
            }
        }
        if (listener != null) {
            listener.onTimeout();
        }
    }
}
