/*
 * Creates an order on a background thread and turns the server reply into one Handler message
 * whose what code and obj drive the caller's UI. On success it first records the charge id and
 * payment mode in XYSDKConfig, so later steps can read them. It then picks the payload by mode.
 */
package com.lorretra.xysdk.tools;

import android.os.Handler;
import android.text.TextUtils;

import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;

import org.json.JSONObject;

/**
 * 向服务器下单，结果通过调用者的 Handler 通知：
 * 2003 逍遥币已支付，2002 支付渠道凭证，1989 H5 支付页地址，22001 二维码内容，
 * -18 未实名，3030 代金券不可用，3001 网络错误，3003 应答不完整，2029 服务器提示
 */
public class PaymentTask {
    private final Handler handler;

    public PaymentTask(Handler handler) {
        this.handler = handler;
    }

    public void doPay(int mode, PaymentInfo paymentInfo) {
        doPay(mode, paymentInfo, "0");
    }

    public void doPay(final int mode, final PaymentInfo paymentInfo, final String couponId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = XYSDKInterface.createOrder(mode, paymentInfo, couponId);
                if (answer == null) {
                    send(3001, null);
                    return;
                }
                int rc = answer.optInt("rc", -1);
                // These two codes pass straight through as the message code with no payload, so
                // the caller can tell them apart from generic errors.
                if (rc == -18 || rc == 3030) {
                    send(rc, null);
                    return;
                }
                if (rc != 0) {
                    // Any other non-zero rc, including a missing one (-1), forwards the server's
                    // msg text under 2029; that text is empty if msg is absent.
                    send(2029, answer.optString("msg"));
                    return;
                }
                XYSDKConfig.Chargeid = answer.optString("chargeid");
                XYSDKConfig.payType = mode;
                String content;
                int what;
                // Mode 0 sends the whole reply. Mode 1 sends the charge object as JSON text, mode
                // 3 sends url, and any other mode, such as 2, sends qrcode.
                switch (mode) {
                    case 0:
                        send(2003, answer.toString());
                        return;
                    case 1:
                        what = 2002;
                        content = answer.optJSONObject("charge") == null ? "" : answer.optJSONObject("charge").toString();
                        break;
                    case 3:
                        what = 1989;
                        content = answer.optString("url");
                        break;
                    default:
                        what = 22001;
                        content = answer.optString("qrcode");
                        break;
                }
                // An empty payload becomes 3003. For example, mode 3 with no url sends 3003 with
                // an empty string instead of 1989.
                send(TextUtils.isEmpty(content) ? 3003 : what, content);
            }
        }).start();
    }

    private void send(int what, Object obj) {
        // The message is handled on the Handler's own thread, so the caller's Handler should
        // belong to the thread that updates the UI.
        handler.sendMessage(handler.obtainMessage(what, obj));
    }
}
