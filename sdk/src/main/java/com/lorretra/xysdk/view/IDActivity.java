/*
 * Collects a real name and ID number before payment, and shows the product subject and price taken
 * from the starting intent. Submitting sends both trimmed values to XYSDKInterface.verifyId. On
 * success it opens SdkUserCenterActivity as the pay center and finishes itself; on failure it
 * shows the listener's message as a tip. The listener may call back off the main thread, so both
 * outcomes are posted with runOnUiThread before touching views or starting activities.
 */
package com.lorretra.xysdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.bean.BaseResultBean;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.utils.StringUtils;
import com.lorretra.xysdk.utils.TipsUtils;

/**
 * 支付前的实名认证：姓名和身份证号码，认证通过后打开支付页（订单仍为 XYSDKConfig.paymentInfo）
 */
public class IDActivity extends Activity {
    private EditText etName;
    private EditText etIdNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getLayId(this, "xy_activity_id"));
        // The "price" extra is divided by 100.0 before formatting, so 600 reaches
        // getUnsignedAmount as 6.0. A missing extra reads as 0.
        Intent intent = getIntent();
        ((TextView) findViewById(MResource.getWidgetId(this, "tv_product"))).setText(String.format(
                StringUtils.getString(this, "xy_pay_product"), intent.getStringExtra("subject"),
                StringUtils.getUnsignedAmount(intent.getIntExtra("price", 0) / 100.0)));
        etName = (EditText) findViewById(MResource.getWidgetId(this, "et_real_name"));
        etIdNumber = (EditText) findViewById(MResource.getWidgetId(this, "et_id_number"));
        findViewById(MResource.getWidgetId(this, "btn_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(etName.getText().toString().trim(), etIdNumber.getText().toString().trim());
            }
        });
    }

    private void submit(String name, String idNumber) {
        // The values were trimmed in the click handler, so a field holding only spaces gets the
        // empty-field tip and no request is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
            TipsUtils.showCenterTipsById(this, "xy_tips_real_name_empty");
            return;
        }
        XYSDKInterface.verifyId(name, idNumber, new BaseRequestListener<BaseResultBean>() {
            @Override
            public void onSuccess(BaseResultBean response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 已由 verifyId 记为认证通过，按 showPayView 的方式打开支付页
                        Intent intent = new Intent(IDActivity.this, SdkUserCenterActivity.class);
                        intent.putExtra("type", SdkUserCenterActivity.TYPE_PAY_CENTER);
                        startActivity(intent);
                        // Finishing takes the form off the back stack, so pressing back on the pay
                        // page does not return to it.
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message is shown unchanged and the form stays open for another try.
                        TipsUtils.showCenterTips(IDActivity.this, msg);
                    }
                });
            }
        });
    }
}
