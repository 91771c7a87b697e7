/*
 * Hosts a WebView that loads a URL passed in through newInstance and lets the page call back into
 * the app. The URL travels in the arguments bundle, is read back by getParameter, and initData
 * configures the settings and clients, registers WebAppInterface under the JavaScript name
 * "function", then loads it. Through that bridge the page can close itself, open the payment
 * panel, ask for login and read basic user info. onDestroy blanks and destroys the WebView and
 * nulls the field.
 */
package com.lorretra.xysdk.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorretra.xysdk.PayCallbackListener;
import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.tools.AccountManage;
import com.lorretra.xysdk.tools.FunctionHelper;
import com.lorretra.xysdk.tools.MResource;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkWebViewFragment extends PageFragment {
    private static final String ARG_URL = "arg_web_url";
    WebView webView;
    /**
     * Stays empty when no URL was passed, and initData then skips loading anything.
     */
    String url = "";
    private volatile String currentPageUrl = "";

    /**
     * Stores the URL under ARG_URL so it survives fragment re-creation with the arguments;
     * getParameter reads it back.
     */
    public static SdkWebViewFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_URL, url);
        SdkWebViewFragment sdkWebViewFragment = new SdkWebViewFragment();
        sdkWebViewFragment.setArguments(bundle);

        return sdkWebViewFragment;
    }

    @Override
    protected void getParameter(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // A missing key gives an empty string rather than null.
        url = bundle.getString(ARG_URL, "");
    }

    @Override
    protected int layoutId() {
        return MResource.getLayId(mContext, "xy_monthly_card_webview");
    }

    @Override
    protected void initView(View view) {
        webView = view.findViewById(MResource.getWidgetId(mContext, "web_view"));
    }

    @Override
    public void updateData() {
    }

    private boolean isPageFromOrigin(String pageUrl) {
        if (TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(url)) return false;
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(url);
        String host = page.getHost();
        if (host == null || !host.equalsIgnoreCase(base.getHost())) return false;
        String scheme = page.getScheme();
        return "https".equalsIgnoreCase(scheme) || (scheme != null && scheme.equalsIgnoreCase(base.getScheme()));
    }

    private String escapeJavaScriptString(String input) {
        if (input == null) return "null";
        return input
                .replace("\\", "\\\\")  // 反斜杠
                .replace("\"", "\\\"")  // 双引号
                .replace("'", "\\'")    // 单引号
                .replace("\n", "\\n")   // 换行
                .replace("\r", "\\r")   // 回车
                .replace("\t", "\\t");  // 制表符
    }

    /**
     * 清理 WebView 资源
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Loading an empty document first clears the shown page before history is cleared and
            // the view destroyed; nulling the field lets the null check in userLogin skip the
            // reload afterwards.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void initData() {
        // initData runs again after each payment result reported by openPayPanel, so every step
        // here must tolerate being applied to the same WebView twice.
        WebSettings webSettings = webView.getSettings();

        // 启用 JavaScript
        webSettings.setJavaScriptEnabled(true);

        // 启用 DOM 存储
        webSettings.setDomStorageEnabled(true);

        // 启用文件访问
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // 页面自适应屏幕
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 禁用缩放
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 启用媒体播放
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 设置混合内容模式（允许 HTTPS 页面加载 HTTP 图片等被动资源）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // WebViewClient：处理页面加载
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 在 WebView 中加载链接
                view.loadUrl(url);
                return true; // 返回 true 表示拦截 URL，不使用系统浏览器
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 在 WebView 中加载链接
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                currentPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("WebViewMonthlyCard", "Page finished loading: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e("WebViewMonthlyCard", "Error loading page: " + description + " at " + failingUrl);
            }
        });

        // The chrome client only forwards page console output to logcat; progress and title are
        // passed to the defaults.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress 为 0-100
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // 输出网页控制台消息到 logcat
                if (consoleMessage != null) {
                    Log.d("WebView Console", consoleMessage.message() +
                            " -- From line " + consoleMessage.lineNumber() +
                            " of " + consoleMessage.sourceId());
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // Registered before loadUrl so the object is present on the page's first load; the page
        // reaches it as the global "function".
        webView.addJavascriptInterface(new WebAppInterface(getActivity()), "function");

        // Without a URL the view stays configured but blank.
        if (TextUtils.isEmpty(url)) {
            Log.e("SdkWebViewFragment", "initData: web url is empty");
            return;
        }
        // 加载网页
        webView.loadUrl(url);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected String logTag() {
        return "";
    }

    // JavaScript 与 Android 交互接口
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * JavaScript 调用此方法
         */
        @JavascriptInterface
        public void useTicket() {
            // Same as closePage: leaves the page through the activity's back handling.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            });

        }

        /**
         * JavaScript 调用此方法
         */
        @JavascriptInterface
        public void openPayPanel(String data) {
            // Expects a JSON string with appid, subject, appsecret, body and an integer price; a
            // missing key or a non-numeric price throws inside the try, the trace is printed and
            // no pay view opens.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // 跳转到支付界面
                    try {
                        JSONObject object = new JSONObject(data);
                        String appid = object.getString("appid");
                        String subject = object.getString("subject");
                        String appsecret = object.getString("appsecret");
                        String body = object.getString("body");
                        int price = object.getInt("price");
                        // Only name, amount, body, secret and app id come from the page; role,
                        // server, trade number and custom fields are blank and balance is 0.
                        PaymentInfo paymentInfo = new PaymentInfo();
                        paymentInfo.setProductName(subject); //商品名称
                        paymentInfo.setAmount(price); //商品价格
                        paymentInfo.setProductBody(body);//商品描述
                        paymentInfo.setCustomInfo(""); //游戏自定义信息
                        paymentInfo.setBalance(0);
                        paymentInfo.setRoleId(""); //角色ID
                        paymentInfo.setRoleLevel(""); //角色等级
                        paymentInfo.setRoleName(""); //角色名称
                        paymentInfo.setServerId(""); //服务器ID
                        paymentInfo.setServerName(""); //服务器名称
                        paymentInfo.setVipLevel("");
                        paymentInfo.setTradeno("");
                        paymentInfo.setSecret(appsecret);
                        paymentInfo.setCustomAppId(appid);
                        //paymentInfo 为支付信息对象，PayCallbackListener 为支付回调
                        XYSDK.showPayView(getActivity(), paymentInfo, new PayCallbackListener() {

                            @Override
                            public void onPayFinished(int status) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // Statuses 202 to 205 each show a toast (order done, not done, not
                                // created or cancelled, order error) and rerun initData, which
                                // loads url again so the page refreshes; any other status is
                                // ignored.
                                switch (status) {
                                    case 202:
                                        Toast.makeText(getActivity(), "订单完成", Toast.LENGTH_SHORT).show();
                                        initData();
                                        break;
                                    case 203:
                                        Toast.makeText(getActivity(), "订单未完成", Toast.LENGTH_SHORT).show();
                                        initData();
                                        break;
                                    case 204:
                                        Toast.makeText(getActivity(), "订单未生成，取消支付", Toast.LENGTH_SHORT).show();
                                        initData();
                                        break;
                                    case 205:
                                        Toast.makeText(getActivity(), "订单出错", Toast.LENGTH_SHORT).show();
                                        initData();
                                        break;
                                    default:
                                        break;
                                }
                            }

                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        /**
         * JavaScript 调用此方法
         */
        @JavascriptInterface
        public void userLogin() {
            // A user who is already logged in just gets the page reloaded on the main thread;
            // otherwise the login view opens, and nothing here reloads the page after that login.
            if (XYSDK.checkLoginStatus()) {
                if (webView != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            webView.reload();
                        }
                    });
                }
                return;
            }
            // 跳转到登录页面
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    XYSDK.showLoginView(getActivity(), "monthly card", -1);
                }
            });
        }


        /**
         * JavaScript 调用此方法
         */
        @JavascriptInterface
        public void closePage() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            });

        }

        @JavascriptInterface
        // 获取用户信息
        public String getUserInfo() {

            // Builds the reply synchronously, so the page receives the string as the call's return
            // value.
            JSONObject userInfo = new JSONObject();
            try {
                userInfo.put("channel", FunctionHelper.getChannel(getContext()));
                String name = "";
                // username stays empty when no one is logged in, and password is always empty,
                // e.g. a logged-out user gets empty strings for both with only channel filled.
                if (XYSDK.checkLoginStatus()) {
                    name = XYSDK.getUserName();
                }
                userInfo.put("username", name);
                userInfo.put("password", "");
            } catch (JSONException e) {
                // On a JSONException the string still returns whatever keys were added before the
                // failure.
                e.printStackTrace();
            }

            return userInfo.toString();
        }

    }
}
