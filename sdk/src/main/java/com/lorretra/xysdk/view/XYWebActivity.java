/*
 * Shows a web page inside an activity and returns one of two results to its caller: an
 * authorization code, or a payment outcome when the h5Charge extra is set. onCreate reads the
 * intent extras into fields, and onResume loads the first page. A WebViewClient then routes every
 * navigation: code callbacks end the activity, weixin: links go to another app, and all other URLs
 * stay in this view. In payment mode the finished page is handed the charge once. Pressing back
 * then asks the server for the charge status on a worker thread, and the answer returns through
 * the handler to back(), which sets the result and finishes.
 */
package com.lorretra.xysdk.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorretra.xysdk.bean.XyPayResultBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.tools.MResource;

import java.util.HashMap;
import java.util.Map;

public class XYWebActivity extends Activity {


    /**
     * Intent extra keys read in onCreate. KEY_CHARGE carries the charge id that PayResult queries,
     * and KEY_H5_CHARGE switches the activity into payment mode.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_CHARGE = "charge";
    public static final String KEY_TITLE = "title";
    public static final String KEY_H5_CHARGE = "h5Charge";
    /**
     * Page loaded by onResume and onConfigurationChanged when the url extra is null or empty.
     */
    private final String  activityUrl = "http://www.sdkportal.example/";
    private ProgressWebView mWebView ;

    private String h5Charge;
    private String loadUrl;
    /**
     * Set true in onCreate and cleared after the first finished page, so getCharge is injected
     * only once per activity instance.
     */
    private boolean callWx;
    private String chargeId;


    /**
     * Message codes posted by PayResult from its worker thread. The handler is created along with
     * the activity on the main thread, so back() and finish() run there.
     */
    private final int PAY_SUCCESS = 0;
    private final int PAY_ERROR = 1;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_SUCCESS:
                    back("success");
                    break;
                case PAY_ERROR:
                    back("fail");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created only in payment mode; onBack uses a null value here to tell the two modes apart.
     */
    private PayResult payResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(getApplicationContext(), "layout", "xysdk_common_web"));
        callWx = true;

        loadUrl = getIntent().getStringExtra(KEY_URL);
        h5Charge = getIntent().getStringExtra(KEY_H5_CHARGE);
        chargeId =  getIntent().getStringExtra(KEY_CHARGE);
        String title = getIntent().getStringExtra(KEY_TITLE);

        // Referer header sent only with in-view navigations while h5Charge is non-null.
        final Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://www.sdkportal.example");

        mWebView = (ProgressWebView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "xysdk_common_webview"));
        LinearLayout backBtn = (LinearLayout) findViewById(MResource.getIdByName(getApplicationContext(), "id", "xysdk_back_btn"));
        final TextView titleText = (TextView) findViewById(MResource.getIdByName(getApplicationContext(), "id", "xyTitleTextView"));

        if (!TextUtils.isEmpty(title)){
            titleText.setText(title);
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        WebSettings settings = mWebView.getSettings();
        // 使用桌面浏览器的 userAgent
         String ua ="Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36";
        settings.setUserAgentString(ua);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(true);
        if (!TextUtils.isEmpty(h5Charge)) {
            // H5 支付时，向页面暴露查询支付结果的接口
            settings.setAppCacheEnabled(true);
            // Exposing the object as h5Pay lets the page call getPayResult itself, which is the
            // same status query that the back button starts.
            payResult = new PayResult(XYWebActivity.this, handler);
            mWebView.addJavascriptInterface(payResult, "h5Pay");
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//在跳转页面时
                // Checked before the weixin case, so a callback URL always ends the activity; for
                // example, a URL ending in ?code=ab12&state=xyaz leads to back("ab12").
                if (url.contains("code=") && url.contains("state=xyaz")) {
                    back(getCode(url));
                } else if (url.startsWith("weixin://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "打开微信失败，请安装或更新最新版微信", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if (h5Charge != null ){
                        view.loadUrl(url , extraHeaders);
                    }else {
                        view.loadUrl(url);
                    }

                }
                // Returning true for every URL means the WebView never navigates on its own, and
                // each load goes through the branches above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs only on the first finished page, because callWx is cleared afterwards.
                // h5Charge is pasted into the script text as is, so it must already be valid
                // JavaScript argument text.
                if (h5Charge != null && callWx) {
                    mWebView.loadUrl("javascript:getCharge("+ h5Charge +")");
                    callWx = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Loads the starting page rather than the current one, then forces a second reload after
        // 500 ms. This runs only when the activity handles the configuration change itself instead
        // of being recreated.
        if (mWebView != null ){
            mWebView.loadUrl( TextUtils.isEmpty(loadUrl) ? activityUrl : loadUrl);
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.reload();
                }

            }, 500);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // getUrl() stays null until a first load, so this loads the page once, and later resumes
        // keep whatever page the user reached.
        if (mWebView != null && mWebView.getUrl() == null) {
            mWebView.loadUrl( TextUtils.isEmpty(loadUrl) ? activityUrl : loadUrl);
        }
    }

    /**
     * Returns the text between the first "code=" (5 characters, hence +5) and the next "&", or up
     * to the end when no "&" follows. For example, "a?code=ab12&state=xyaz" and
     * "a?state=xyaz&code=ab12" both give "ab12", and a URL without "code=" gives "-1".
     */
    private String getCode(String url) {
        int codeIndex = url.indexOf("code=");
        String code = "-1";
        if (codeIndex > -1) {
            int paramIndex = url.indexOf("&", codeIndex);
            if (paramIndex > -1) {
                code = url.substring(codeIndex + 5, paramIndex);
            } else {
                code = url.substring(codeIndex + 5);
            }
        }
        return code;
    }

    /**
     * Outside payment mode the activity finishes at once with code "-1". In payment mode it stays
     * open until the status query posts its message, and each press starts a new query.
     */
    private void onBack() {
        if (payResult == null) {
            back("-1");
        } else {
            payResult.getPayResult();
        }
    }

    /**
     * Login mode returns result code 2 with the extra "code", while payment mode returns RESULT_OK
     * with the extra "pay_result"; both hold the given string.
     */
    private void back(String code) {
        Intent intent = new Intent();
        if (TextUtils.isEmpty(h5Charge)) {
            intent.putExtra("code", code);
            setResult(2, intent);
        } else {
            intent.putExtra("pay_result", code);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the default finish never runs, and every exit goes through
        // onBack and back().
        if(keyCode == KeyEvent.KEYCODE_BACK){
           onBack();
           return true;
        }
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Bridge object used both by the page, as h5Pay, and by onBack. It keeps the activity and
     * handler it was given and reads the outer chargeId.
     */
    public class PayResult {

        public Activity context;
        public Handler handler;

        public PayResult(Activity context, Handler handler) {
            this.context = context;
            this.handler = handler;
        }

        @JavascriptInterface
        public void getPayResult() {

            // Runs the query on a new thread so the caller returns at once; the outcome reaches
            // the activity only through the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean isSuccess;
                    // Uses the custom app id when paymentInfo exists and its custom id is
                    // non-empty, and otherwise the appid from the game parameters.
                    XyPayResultBean payResultInfo = XYSDKInterface.getPayResultInfo(chargeId,
                            (XYSDKConfig.paymentInfo != null
                                    && !TextUtils.isEmpty(XYSDKConfig.paymentInfo.getCustomAppId()))
                                    ? XYSDKConfig.paymentInfo.getCustomAppId()
                                    : XYSDKConfig.gameParamInfo.getAppid());
                    // Success requires a non-null result whose paid flag equals 1; any other
                    // value, such as 0, reports fail.
                    isSuccess = !(payResultInfo == null || payResultInfo.getData().getPaid() != 1);
                    handler.sendEmptyMessage(isSuccess ? PAY_SUCCESS : PAY_ERROR);


                }
            }).start();

        }
    }
}
