/*
 * Reads the charge JSON from the starting intent, shows its amount divided by 100 and a pay
 * button, and always returns RESULT_OK with a pay_result extra. A click reads the credential URL
 * on a new thread and answers on the UI thread.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the Ping++ payment channel's charge page: no money moves here. Its pay button asks
 * the channel (the charge's credential URL at the platform stand-in) whether the order is paid and
 * answers "success" only then, else "fail"; an unreadable charge is "fail", Back is "cancel".
 */
public class PaymentActivity extends Activity {
    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";
    private JSONObject charge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            charge = new JSONObject(getIntent().getStringExtra(EXTRA_CHARGE));
        } catch (Exception e) {
            answer("fail");
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView amount = new TextView(this);
        amount.setText("支付 ￥" + charge.optInt("amount") / 100.0);
        Button pay = new Button(this);
        pay.setText("确认支付");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askChannel();
            }
        });
        layout.addView(amount);
        layout.addView(pay);
        setContentView(layout);
    }

    private void askChannel() {
        new Thread(() -> {
            boolean paid = false;
            try (InputStream in = new URL(charge.getString("credential")).openStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                paid = new JSONObject(bytes.toString("UTF-8")).optInt("paid") == 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String result = paid ? "success" : "fail";
            runOnUiThread(() -> answer(result));
        }).start();
    }

    @Override
    public void onBackPressed() {
        answer("cancel");
    }

    private void answer(String result) {
        setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
        finish();
    }
}
