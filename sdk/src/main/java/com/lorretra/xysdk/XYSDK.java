/*
 * Static front door of the SDK. initSDK resets the shared state in XYSDKConfig, shows a loading
 * dialog and starts two worker threads: one signs and sends an app-authorization request, the
 * other loads the list of payment channels. Results come back through a main-looper Handler, which
 * dismisses the dialog, sets the init flag and calls the game's callbacks; the logout threads
 * report to the same handler. Most login, pay, logout and float-window calls first check the
 * isInit and isLogin flags in XYSDKConfig and return quietly when they are unset, so message 1
 * must arrive before those calls do anything. The remaining methods start SDK activities with
 * extras, or refresh the channel values and hand off to XYSDKInterface.
 */
package com.lorretra.xysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorretra.xysdk.activity.SdkCenterActivity;
import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.bean.PayItem;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.download.DownloadService;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.AccountData;
import com.lorretra.xysdk.tools.AccountManage;
import com.lorretra.xysdk.tools.AppForceUpdateHelper;
import com.lorretra.xysdk.tools.BasicNameValuePair;
import com.lorretra.xysdk.tools.FunctionHelper;
import com.lorretra.xysdk.tools.Http;
import com.lorretra.xysdk.tools.LogoutCallback;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.NameValuePair;
import com.lorretra.xysdk.tools.PopupManage;
import com.lorretra.xysdk.tools.Property;
import com.lorretra.xysdk.tools.XYSDKStatistics;
import com.lorretra.xysdk.ui.fragment.SdkUserCenterFragment;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.view.FloatWindowManager;
import com.lorretra.xysdk.view.HintDialog;
import com.lorretra.xysdk.view.IDActivity;
import com.lorretra.xysdk.view.LoginDialog;
import com.lorretra.xysdk.view.common.Constant;
import com.lorretra.xysdk.view.common.XYToast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Brief:     SDK基础类
 */
public class XYSDK {
    /**
     * Shared by initSDK, which shows it, and the handler, which dismisses it on any message; it is
     * kept across calls and rebuilt only when the owning activity changes.
     */
    private static HintDialog loading_dialog;
    public static final String SDK_LOGOUT_ACCOUNT = "SDK_LOGOUT_ACCOUNT";
    public static final String SDK_SWITCH_ACCOUNT = "SDK_SWITCH_ACCOUNT";

    /**
     * Bound to the main looper, so messages from the init and logout worker threads are handled on
     * the UI thread, where dismissing the dialog and calling game callbacks is allowed.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Every message dismisses the dialog first, including codes with no case of their own
            // such as the 404 posted by a failed logout thread, which then falls to default.
            if (loading_dialog != null) {
                loading_dialog.dismiss();
            }
            // SDK初始化
            switch (msg.what) {
                // SDK初始化成功
                case 1:
                    // The init flag is set only here, on the UI thread, once initRun has posted 1;
                    // every gated method in this class reads it.
                    XYSDKConfig.isInit = true;
                    try {
                        // A null initCallbackListener only throws here, and the catch logs it, so
                        // the update check, QR overlay check and statistics below still run on
                        // success.
                        XYSDKConfig.initCallbackListener.onSDKInitFinished(200, "SDK初始化成功");
                    } catch (NullPointerException e) {
                        Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: NullPointerException");
                    }
                    // 检查版本更新
                    checkAppForceUpdate(XYSDKConfig.activity);
                    //判断是否需要显示二维码浮层
                    OperationUtils.checkAndShowQrCode();
                    // The statistics call uses XYSDKConfig.activity, which initSDK set to the
                    // caller's activity.
                    XYSDKStatistics.loginStatistics(XYSDKConfig.activity, "1", "init_complete");
                    break;
                // SDK初始化失败
                case 2:
                    // No method in this class posts 2 or 5 directly; the handler is passed to
                    // FunctionHelper.parseHttpResponse in initRun, and those two codes report init
                    // failure to the game.
                    XYSDKConfig.initCallbackListener.onSDKInitFinished(201, "SDK初始化失败，请检查appid和appsecret是否正确");
                    break;
                // Logout success, posted by both logout threads with the action string in msg.obj,
                // which is passed on to the logout callback as its message.
                case 3:
                    // 初始化一些和登录相关的参数信息
                    AccountManage.resetThirdPartyInfo();
                    AccountManage.setLastLoginUserName("");
                    // 注销成功回调
                    XYSDKConfig.onLoginoutCallback(200, msg.obj.toString());
                    XYSDKStatistics.loginStatistics(XYSDKConfig.activity, "5", "logout");
                    // Clearing this flag means the popup state is set up again after the next
                    // login.
                    PopupManage.hasInit = false;
                    break;
                // SDK初始化失败
                case 5:
                    // Same callback as case 2, but with a message about the network rather than
                    // about appid and appsecret.
                    XYSDKConfig.initCallbackListener.onSDKInitFinished(201, "SDK初始化失败，请检查网络");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * SDK初始化
     *
     * @param activity      // 发起调用的游戏Activity
     * @param gameParamInfo // 游戏的相关参数信息
     */
    public static void initSDK(final Activity activity, GameParamInfo gameParamInfo,
                               InitCallbackListener initCallbackListener, LoginCallbackListener loginCallbackListener) {
        // 初始化一些和登录相关的参数信息
        XYSDKAccountData.init();
        // Clears every flag and field the gated methods read, so calling initSDK again starts from
        // a logged-out, uninitialized state until the new auth response arrives.
        XYSDKConfig.activity = activity;
        XYSDKConfig.isInit = false;
        XYSDKConfig.gameName = "";
        XYSDKConfig.isLogin = false;
        XYSDKConfig.currUsername = "";
        XYSDKConfig.currPhonenumber = "";
        XYSDKConfig.floatWindowShown = false;

        XYSDKConfig.last_public_key = "7326bdef6e0480f988cf2be4477773ff98febf3f0203010001";
        XYSDKConfig.last_public_key2 = "bb4ac2a8d710dfacb99b9c330203010001";

        // The listeners and game parameters must be stored before the worker threads start below,
        // because both threads read gameParamInfo for the appid and appsecret.
        XYSDKConfig.loginCallbackListener = loginCallbackListener;
        XYSDKConfig.initCallbackListener = initCallbackListener;
        XYSDKConfig.gameUserInfo = new GameUserInfo();
        XYSDKConfig.gameParamInfo = gameParamInfo;
        // Channel, lorretraChannel and roVersion are all part of the signed parameters in initRun
        // and initPayListRun.
        XYSDKConfig.Channel = FunctionHelper.getChannel(activity);
        AccountManage.resetThirdPartyInfo();

        // 初始化一些渠道相关的参数信息
        XYSDKConfig.initGlobalVariables(activity);
        XYSDKConfig.lorretraChannel = FunctionHelper.getLorretraChannel();
        XYSDKConfig.roVersion = FunctionHelper.getRoVersion();
        // Reads the display density system property and falls back to "320" when it is not set; a
        // value that is not numeric makes parseInt throw.
        XYSDKConfig.screenDpi = Integer.parseInt(Property.getprop("ro.sf.lcd_density", "320"));

        // Icon resource ids for the toasts are looked up by name at runtime rather than through R
        // constants.
        XYToast.imageId_ex = MResource.getIdByName(activity.getApplicationContext(), "drawable", "xysdk_experience_small");
        XYToast.imageId_po = MResource.getIdByName(activity.getApplicationContext(), "drawable", "xysdk_points_small");
        XYToast.imageId_co = MResource.getIdByName(activity.getApplicationContext(), "drawable", "xysdk_coupon_small");

        // A dialog is tied to one activity's window, so a new one is built when there is none yet
        // or when initSDK is called from a different activity.
        if (loading_dialog == null || loading_dialog.getOwnerActivity() != activity) {
            loading_dialog = new HintDialog(activity, "XYSDKHintDialogTransparent");
            loading_dialog.setOwnerActivity(activity);
        }
        loading_dialog.showDialog(1, 5, "");
        XYSDKStatistics.loginStatistics(activity, "0", "init_sdk");
        // SDK 初始化
        new Thread(initRun).start();

        // 初始化充值渠到列表
        new Thread(initPayListRun).start();
        // Runs on the calling thread while both workers are already running.
        AccountManage.encryptPassWord();

        activity.overridePendingTransition(
                MResource.getAnimId(activity, "xy_fade_in"),
                MResource.getAnimId(activity, "xy_fade_out"));

        // 启动下载服务
        Intent intent = new Intent(activity, DownloadService.class);
        // The download service is started on every initSDK call, whatever the outcome of the auth
        // request.
        activity.startService(intent);
    }

    /**
     * SDK初始化
     *
     * @param activity      // 发起调用的游戏Activity
     * @param gameParamInfo // 游戏的相关参数信息
     */
    public static void initSDK(Activity activity, GameParamInfo gameParamInfo, InitCallbackListener initCallbackListener, LoginCallbackListener loginCallbackListener, int mode) {
        // The mode is assigned after the base initSDK has already started its worker threads, so
        // code running in those threads can see the previous XYSDK_MODE.
        initSDK(activity, gameParamInfo, initCallbackListener, loginCallbackListener);
        XYSDKConfig.XYSDK_MODE = mode;
    }

    /**
     * SDK初始化
     *
     * @param activity      // 发起调用的游戏Activity
     * @param gameParamInfo // 游戏的相关参数信息
     */
    public static void initSDK(final Activity activity, GameParamInfo gameParamInfo, InitCallbackListener initCallbackListener, LoginCallbackListener loginCallbackListener, int mode, SignStateChangeListener listener) {
        // Same order as the overload above: base init and threads first, then the mode, then the
        // sign-state listener.
        initSDK(activity, gameParamInfo, initCallbackListener, loginCallbackListener);
        XYSDKConfig.XYSDK_MODE = mode;
        XYSDKConfig.signStateChangeListener = listener;
    }

    /**
     * SDK初始化的一个进程
     */
    private static Runnable initRun = new Runnable() {
        @Override
        public void run() {
            String appauthStr;
            // A TreeMap keeps keys in sorted order, so the signature covers appid, channel,
            // hostchannel and version in that order whatever order they are inserted in.
            TreeMap<String, String> params_sign = new TreeMap<>();
            try {
                //构造签名的参数
                params_sign.put("appid", XYSDKConfig.gameParamInfo.getAppid());
                params_sign.put("channel", XYSDKConfig.Channel);
                params_sign.put("hostchannel", XYSDKConfig.lorretraChannel);
                params_sign.put("version", XYSDKConfig.roVersion);
                String sign = FunctionHelper.getSign(params_sign, XYSDKConfig.gameParamInfo.getAppsecret());
                // sign and clientversion are added after the signature is computed, so neither is
                // covered by it; clientversion is the same literal that getVersion returns.
                params_sign.put("sign", sign);
                params_sign.put("clientversion", "576");

                URI appauthUri = new URI(XYSDKConfig.appauthUrl);
                // FunctionHelper.getAddr turns the sorted map, now six entries, into the request
                // parameters for the HTTPS call.
                appauthStr = Http.requestHttps(appauthUri, FunctionHelper.getAddr(params_sign));

                // The handler is passed in so FunctionHelper can report a bad response itself;
                // when this returns false, nothing further is done or posted here.
                boolean flag = FunctionHelper.parseHttpResponse(handler, appauthStr, true);
                if (flag) {
                    JSONObject appauthObject = new JSONObject(appauthStr);
                    // 得到游戏名称
                    XYSDKConfig.gameName = appauthObject.optString("name");

                    XYSDKConfig.syncFtInfo(appauthObject);
                    // optInt gives 0 when "durationctrl" is absent, and optString gives "" for a
                    // missing "name" or "path".
                    XYSDKConfig.antiType = appauthObject.optInt("durationctrl");
                    String path = appauthObject.optString("path");
                    XYSDKConfig.deviceType = FunctionHelper.getDeviceType(path);

                    // 初始化成功
                    Message msg = handler.obtainMessage();
                    // Success is signalled only after all fields have been stored, so the
                    // handler's callbacks see the new game name and settings.
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } catch (URISyntaxException e) {
                // Both parse errors are only printed; no message is posted from these branches.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the payment channel list shown by the pay UI; it runs alongside initRun and writes
     * its result to Constant.list.
     */
    private static Runnable initPayListRun = new Runnable() {
        @Override
        public void run() {
            // Signed the same way as initRun: four sorted keys are signed, then sign and
            // clientversion are appended unsigned.
            TreeMap<String, String> params_sign = new TreeMap<>();
            try {
                //构造签名的参数
                params_sign.put("appid", XYSDKConfig.gameParamInfo.getAppid());
                params_sign.put("channel", XYSDKConfig.Channel);
                params_sign.put("hostchannel", XYSDKConfig.lorretraChannel);
                params_sign.put("version", XYSDKConfig.roVersion);
                String sign = FunctionHelper.getSign(params_sign, XYSDKConfig.gameParamInfo.getAppsecret());
                params_sign.put("sign", sign);

                params_sign.put("clientversion", "576");

                URI payListUri = new URI(XYSDKConfig.payListUrl);
                String strResult = Http.requestHttps(payListUri, FunctionHelper.getAddr(params_sign));
                // An empty or null body falls back to the built-in list from
                // Constant.initPayitemList, as does an empty JSON array below.
                if (strResult == null || "".equals(strResult)) {
                    Constant.initPayitemList();
                } else {
                    JSONArray jsonArray = new JSONArray(strResult);
                    if (jsonArray.length() == 0) {
                        Constant.initPayitemList();
                    } else {
                        PayItem pi;
                        JSONObject jo;
                        String payName;
                        int device;
                        ArrayList<PayItem> list = new ArrayList<>();
                        int count = 0;
                        // Every entry must carry "name" and "device"; getString or getInt throw
                        // when either is missing, and the catch below then replaces the whole list
                        // with the defaults, dropping entries already parsed.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jo = (JSONObject) jsonArray.get(i);
                            payName = jo.getString("name");
                            device = jo.getInt("device");
                            // XYSDKConfig.activity can be cleared by exitSDK while this thread
                            // runs; its application context is used only to look up icon ids.
                            Context appContext = XYSDKConfig.activity.getApplicationContext();
                            pi = null;
                            // Only five known channel names get a PayItem with its own icon; any
                            // other name leaves pi null and the entry is skipped.
                            if ("支付宝".equals(payName)) {
                                pi = new PayItem(MResource.getDrawableId(appContext, "xysdk_alipay"), payName, device);
                            } else if ("支付宝扫码支付".equals(payName)) {
                                pi = new PayItem(MResource.getDrawableId(appContext, "xysdk_pay_icon"), payName, device);
                            } else if ("银联手机支付".equals(payName)) {
                                pi = new PayItem(MResource.getDrawableId(appContext, "xysdk_unionpay"), payName, device);
                            } else if ("微信支付".equals(payName)) {
                                pi = new PayItem(MResource.getDrawableId(appContext, "xysdk_wechatpay"), payName, device);
                            } else if ("微信扫码支付".equals(payName)) {
                                pi = new PayItem(MResource.getDrawableId(appContext, "xysdk_wechat_qr"), payName, device);
                            }
                            if (pi != null) {
                                list.add(pi);
                                // count always equals list.size(); for example, three entries of
                                // which one has an unknown name give count 2 and a two-slot array.
                                count += 1;
                            }
                        }

                        // The array is replaced whole instead of edited in place, so a reader sees
                        // either the old list or the complete new one.
                        Constant.list = new PayItem[count];
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) != null) {
                                Constant.list[i] = list.get(i);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure here, whether network, JSON or a cast of a non-object entry,
                // restores the default payment items.
                Constant.initPayitemList();
                e.printStackTrace();
            }
        }
    };

    /**
     * 退出应用
     *
     * @param cxt // 发起调用的游戏Activity
     */
    public static void exitSDK(Context cxt) {
        // 判断SDK是否初始化
        if (!checkInitStatus(cxt)) {
            // Before init there is nothing to tear down; the early return is logged only in
            // debuggable builds.
            if (FunctionHelper.isApkDebugable(cxt)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: SDK is not initialized yet" + "_______" + "exitSDK()");
            }
            return;
        }

        // 解绑支付服务
        if (XYSDKConfig.payService != null) {
            // The pay service is unbound only when payService is set, that is, when a bind has
            // completed.
            XYSDKConfig.activity.unbindService(XYSDKConfig.serviceConnection);
        }

        // 还原变量
        XYSDKConfig.isInit = false;
        XYSDKConfig.gameName = "";
        XYSDKConfig.isLogin = false;
        XYSDKConfig.currUsername = "";
        XYSDKConfig.currPhonenumber = "";
        XYSDKConfig.loginCallbackListener = null;
        XYSDKConfig.initCallbackListener = null;
        XYSDKConfig.payCallbackListener = null;
        XYSDKConfig.gameUserInfo = null;
        XYSDKConfig.gameParamInfo = null;
        XYSDKConfig.Channel = null;
        AccountManage.resetThirdPartyInfo();

        // Releases whatever the force-update check opened during init.
        AppForceUpdateHelper.release();
    }


    /**
     * 显示用户中心
     *
     * @param cxt // 发起调用的游戏Activity
     */
    public static void showUserView(Context cxt, ArrayList<String> nextPage) {
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start the user center; the nextPage
        // list is handed over unchanged as an extra.
        Intent intent = new Intent(cxt, SdkUserCenterActivity.class);
        intent.putExtra("type", SdkUserCenterActivity.TYPE_FAST_TRACK);
        intent.putStringArrayListExtra("nextPage", nextPage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cxt.startActivity(intent);
    }


    /**
     * 显示用户中心
     *
     * @param cxt // 发起调用的游戏Activity
     */
    public static void showUserView(Context cxt, String link) {
        // The link is passed as an extra with TYPE_UNKNOWN; showRecharge uses the same form with a
        // fixed link.
        Intent intent = new Intent(cxt, SdkUserCenterActivity.class);
        intent.putExtra("type", SdkUserCenterActivity.TYPE_UNKNOWN);
        intent.putExtra("link", link);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cxt.startActivity(intent);
    }

    /**
     * 显示用户中心
     */
    public static void showUserView(Context context) {
        // Opens SdkCenterActivity rather than SdkUserCenterActivity, with no init or login check.
        Intent intent = new Intent(context, SdkCenterActivity.class);
        intent.putExtra("type", SdkCenterActivity.TYPE_USER_CENTER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * 显示登录界面
     *
     * @param callerContext // 发起调用的游戏Activity
     */
    public static void showLoginView(Context callerContext) {
        // Only init is checked, not login, so this also serves to log in again after a logout.
        if (!checkInitStatus(callerContext)) {
            return;
        }

        // 先初始化一些和登录相关的参数信息
        XYSDKAccountData.init();
        XYSDKConfig.callerContext = callerContext;

        Intent intent = new Intent(callerContext, LoginDialog.class);
        // "game" tells LoginDialog it was opened by the game; the overload below lets the caller
        // choose another value.
        intent.putExtra("parent", "game");
        callerContext.startActivity(intent);
    }


    /**
     * 显示登录界面
     *
     * @param callerContext // 发起调用的游戏Activity
     * @param parent        // 判断显示哪个页面
     * @param requestCode   // 请求码
     */
    public static void showLoginView(Activity callerContext, String parent, int requestCode) {
        if (!checkInitStatus(callerContext)) {
            return;
        }

        // 先初始化一些和登录相关的参数信息
        XYSDKAccountData.init();
        XYSDKConfig.callerContext = callerContext;

        Intent intent = new Intent(callerContext, LoginDialog.class);
        // A null or empty parent falls back to "game"; startActivityForResult needs an Activity,
        // which is why this overload takes one.
        intent.putExtra("parent", TextUtils.isEmpty(parent) ? "game" : parent);
        callerContext.startActivityForResult(intent, requestCode);
    }


    /**
     * 注销账号，包括切换账号与退出账号
     *
     * @param cxt    // 发起调用的游戏Activity
     * @param action // action = XYSDK::SDK_SWITCH_ACCOUNT ? 切换账号 : 退出账号
     */
    public static void logoutAccount(Context cxt, final String action) {
        // 判断SDK是否初始化
        if (!checkInitStatus(cxt)) {
            if (FunctionHelper.isApkDebugable(cxt)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: SDK is not initialized yet" + "_______" + "logoutAccount()");
            }
            return;
        }
        // 判断用户是否登录成功
        if (!checkLoginStatus(cxt)) {
            if (FunctionHelper.isApkDebugable(cxt)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: User is not login yet" + "_______" + "logoutAccount()");
            }
            return;
        }

        // Both recognized actions turn auto-login off and clear saved third-party data; any other
        // action skips this step but still logs out below.
        if (SDK_SWITCH_ACCOUNT.equals(action) || SDK_LOGOUT_ACCOUNT.equals(action)) {
            AccountManage.setAccountAutoLogin();
            AccountManage.setAutoLogin(false);
            AccountManage.clearAllThirdPartyInfo();
        }

        // The user name is copied before it is cleared, because the worker thread needs it for the
        // server request.
        final String userName = XYSDKConfig.currUsername;

        // 还原变量
        XYSDKConfig.isLogin = false;
        XYSDKConfig.currUsername = "";
        XYSDKConfig.currPhonenumber = "";

        // 新开一个线程来注销账号
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is taken before the try so the catch can post a failure code with
                // it.
                Message msg = handler.obtainMessage();
                List<NameValuePair> logoutParams = new ArrayList<>();
                try {
                    logoutParams.add(new BasicNameValuePair("action", "logout"));
                    logoutParams.add(new BasicNameValuePair("appid", XYSDKConfig.gameParamInfo.getAppid()));
                    logoutParams.add(new BasicNameValuePair("channel", XYSDKConfig.Channel));
                    logoutParams.add(new BasicNameValuePair("hostchannel", XYSDKConfig.lorretraChannel));
                    logoutParams.add(new BasicNameValuePair("username", userName));
                    // 获得签名
                    String sign = FunctionHelper.getContentSignature(logoutParams, XYSDKConfig.gameParamInfo.getAppsecret());
                    logoutParams.add(new BasicNameValuePair("sign", sign));
                    logoutParams.add(new BasicNameValuePair("property", XYSDKConfig.deviceType));

                    logoutParams.add(new BasicNameValuePair("clientversion", "576"));
                    URI logoutUri = new URI(XYSDKConfig.accountUrl);
                    // The response body is ignored; success (code 3) is posted whenever no
                    // exception is thrown.
                    Http.requestHttp(logoutUri, logoutParams);

                    msg.obj = action;
                    msg.what = 3;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // 404 has no case in the handler, so on failure the handler only dismisses the
                    // dialog and no logout callback fires.
                    msg.what = 404;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 游戏内内部账号注销
     * @param cxt
     * @param action
     * @param callback
     */
    public static void logoutAccountInner(Context cxt, final String action, final LogoutCallback callback)
    {
        // 判断SDK是否初始化
        if (!checkInitStatus(cxt)) {
            if (FunctionHelper.isApkDebugable(cxt)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: SDK is not initialized yet" + "_______" + "logoutAccount()");
            }
            return;
        }
        // 判断用户是否登录成功
        if (!checkLoginStatus(cxt)) {
            if (FunctionHelper.isApkDebugable(cxt)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: User is not login yet" + "_______" + "logoutAccount()");
            }
            return;
        }

        // Unlike logoutAccount, only auto-login is turned off; saved third-party data and the
        // account auto-login setting are left as they are.
        if (SDK_SWITCH_ACCOUNT.equals(action) || SDK_LOGOUT_ACCOUNT.equals(action)) {
            AccountManage.setAutoLogin(false);
        }

        // Copied before clearing for the same reason as in logoutAccount: the thread sends the old
        // name.
        final String userName = XYSDKConfig.currUsername;

        // 还原变量
        XYSDKConfig.isLogin = false;
        XYSDKConfig.currUsername = "";
        XYSDKConfig.currPhonenumber = "";

        // 新开一个线程来注销账号
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                List<NameValuePair> logoutParams = new ArrayList<>();
                try {
                    logoutParams.add(new BasicNameValuePair("action", "logout"));
                    logoutParams.add(new BasicNameValuePair("appid", XYSDKConfig.gameParamInfo.getAppid()));
                    logoutParams.add(new BasicNameValuePair("channel", XYSDKConfig.Channel));
                    logoutParams.add(new BasicNameValuePair("hostchannel", XYSDKConfig.lorretraChannel));
                    logoutParams.add(new BasicNameValuePair("username", userName));
                    // 获得签名
                    String sign = FunctionHelper.getContentSignature(logoutParams, XYSDKConfig.gameParamInfo.getAppsecret());
                    logoutParams.add(new BasicNameValuePair("sign", sign));
                    logoutParams.add(new BasicNameValuePair("property", XYSDKConfig.deviceType));

                    // Same request and signature layout as logoutAccount: five signed parameters,
                    // then sign, property and clientversion.
                    logoutParams.add(new BasicNameValuePair("clientversion", "576"));
                    URI logoutUri = new URI(XYSDKConfig.accountUrl);
                    Http.requestHttp(logoutUri, logoutParams);

                    msg.obj = action;
                    msg.what = 3;
                    handler.sendMessage(msg);
                    // Called on the worker thread right after message 3 is posted, so it can run
                    // before the handler has reset account data; when an exception is thrown it is
                    // not called.
                    callback.success();
                } catch (Exception e) {
                    msg.what = 404;
                    handler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * 注销账号，包括切换账号与退出账号
     *
     * @param cxt    // 发起调用的游戏Activity
     * @param action // action = XYSDK::SDK_SWITCH_ACCOUNT ? 切换账号 : 退出账号
     * @param code   // code == 2000 时先将登录状态置为已登录
     */
    public static void logoutAccount(Context cxt, String action, int code) {
        // A code of 2000 forces the logged-in flag on so that the login check inside logoutAccount
        // passes; with any other code the call goes ahead only if a user is already logged in.
        if (code == 2000) {
            XYSDKConfig.isLogin = true;
        }
        logoutAccount(cxt, action);
    }

    /**
     * 检查登录状态
     *
     * @return true代表已经登录 false代表没有登录
     */
    public static boolean checkLoginStatus() {
        // Public form of the login check; it reads the same flag as the private
        // checkLoginStatus(Context).
        return XYSDKConfig.isLogin;
    }

    /**
     * 获取当前用户帐号
     *
     * @return 如果当前用户已登录则返回用户帐号 否则返回空值
     */
    public static String getUserName() {
        // Empty after initSDK, after a logout and on exitSDK; set elsewhere when a login succeeds.
        return XYSDKConfig.currUsername;
    }

    /**
     * 获取手机号码
     *
     * @return 如果绑定则返回手机号码 否则返回空值
     */
    public static String getPhoneNumber() {
        return XYSDKConfig.currPhonenumber;
    }


    /**
     * 检测充值是否关闭，充值关闭时部分模块不会展示
     *
     * @return 充值模块是否打开
     */
    public static boolean checkReChargeOpen() {
        // isRechargeOpen is not set in this class; this only reads its current value.
        return XYSDKConfig.isRechargeOpen;
    }

    /**
     * 显示悬浮框
     *
     * @param activity // 发起调用的游戏Activity
     */
    public static void showFloatWindow(Activity activity) {
        // Showing needs createFloatWindow to have run first; otherwise the call is logged in debug
        // builds and ignored.
        if (!XYSDKConfig.floatWindowServiceRunning) {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: Float window is not created yet, please call createFloatWindow() first" + "_______" + "showFloatWindow()");
            }

            return;
        }

        // While the system dialog flag is set, the small window is not created.
        if (FloatWindowManager.isSystemDialogShown) {
            return;
        }

        FloatWindowManager.createSmallWindow(activity);
        XYSDKConfig.floatWindowShown = true;
    }


    /**
     * 隐藏悬浮框
     *
     * @param activity // 发起调用的游戏Activity
     */
    public static void hideFloatWindow(Activity activity) {
        if (!XYSDKConfig.floatWindowServiceRunning) {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: Float window is not created yet, please call createFloatWindow() first" + "_______" + "hideFloatWindow()");
            }

            return;
        }

        // 先移除小悬浮窗，再移除大悬浮窗
        FloatWindowManager.removeSmallWindow(activity);
        FloatWindowManager.removeBigWindow(activity);

        // 更新悬浮窗的显示状态
        XYSDKConfig.floatWindowShown = false;
    }


    /**
     * 创建悬浮框
     *
     * @param activity // 发起调用的游戏Activity
     */
    public static void createFloatWindow(Activity activity) {
        // 判断SDK是否初始化
        if (!checkInitStatus(activity)) {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: SDK is not initialized yet" + "_______" + "createFloatWindow()");
            }

            return;
        }

        // 判断用户是否登录成功
        if (!checkLoginStatus(activity)) {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: User is not login yet" + "_______" + "createFloatWindow()");
            }

            return;
        }

        // A second create is refused, so initFloatWindowManager runs only once until
        // cancelFloatWindow clears the flag.
        if (XYSDKConfig.floatWindowServiceRunning) {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: Float window is already created" + "_______" + "createFloatWindow()");
            }

            return;
        }

        // Both flags are set before the manager is set up, so calls made during setup already see
        // the window as created and shown.
        XYSDKConfig.floatWindowServiceRunning = true;
        XYSDKConfig.floatWindowShown = true;

        // 初始化悬浮框管理
        FloatWindowManager.initFloatWindowManager();
    }


    /**
     * 取消悬浮框
     *
     * @param activity // 发起调用的游戏Activity
     */
    public static void cancelFloatWindow(Activity activity) {
        // 判断SDK是否初始化
        if (!checkInitStatus(activity)) {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: SDK is not initialized yet" + "_______" + "cancelFloatWindow()");
            }

            return;
        }

        // 判断用户是否登录成功
        if (!checkLoginStatus(activity)) {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: User is not login yet" + "_______" + "cancelFloatWindow()");
            }

            return;
        }

        // 关闭服务 & 销毁悬浮框
        if (XYSDKConfig.floatWindowServiceRunning) {
            // Clearing the running flag turns showFloatWindow and hideFloatWindow into no-ops
            // until createFloatWindow runs again; the big window is removed before the small one,
            // the reverse of hideFloatWindow.
            XYSDKConfig.floatWindowServiceRunning = false;
            XYSDKConfig.floatWindowShown = false;

            // 先移除大悬浮框，再移除小悬浮框
            FloatWindowManager.removeBigWindow(activity);
            FloatWindowManager.removeSmallWindow(activity);
        } else {
            if (FunctionHelper.isApkDebugable(activity)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: User is not login yet" + "_______" + "cancelFloatWindow()");
            }
        }
    }


    /**
     * 充值页面
     *
     * @param context // 发起调用的游戏Activity
     */
    public static void showRecharge(Context context) {
        // Opens the recharge page through the user center link, with no init or login check.
        Intent intent = new Intent(context, SdkUserCenterActivity.class);
        intent.putExtra("type", SdkUserCenterActivity.TYPE_UNKNOWN);
        intent.putExtra("link", SdkUserCenterFragment.USE_RECHARGE_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 显示充值界面
     *
     * @param context          // 发起调用的游戏Activity
     * @param paymentInfo      // 支付相关信息，包括商品标题/商品价格/支付留言等
     * @param payCallbackListener  // 充值完成的回调接口
     */
    public static void showPayView(Context context, PaymentInfo paymentInfo, PayCallbackListener payCallbackListener) {
        // 判断SDK是否初始化
        if (!checkInitStatus(context)) {
            if (FunctionHelper.isApkDebugable(context)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: SDK is not initialized yet" + "_______" + "showPayView()");
            }

            return;
        }

        // 判断用户是否登录成功
        if (!checkLoginStatus(context)) {
            if (FunctionHelper.isApkDebugable(context)) {
                Log.d("XYSDK_DEBUG", "XYSDK_DEBUG: SDK is not initialized yet" + "_______" + "showPayView()");
            }

            return;
        }

        // A null custom info or trade number is replaced by an empty string before the payment
        // info is stored for the pay screens.
        if (paymentInfo.getCustomInfo() == null) {
            paymentInfo.setCustomInfo("");
        }

        if (paymentInfo.getTradeno() == null) {
            paymentInfo.setTradeno("");
        }

        // 记录相关数据
        AccountData.couponsDiscountId = "0";
        AccountData.couponsTitle = "";
        AccountData.couponsRate = -1;
        AccountData.customPayAppId = -1;
        AccountData.reduceamount = -1;
        AccountData.category = "";
        AccountData.isCouponsSeleced = false;
        // The listener and payment info are kept in static fields for the pay screens; a later
        // call replaces both.
        XYSDKConfig.payCallbackListener = payCallbackListener;
        XYSDKConfig.paymentInfo = paymentInfo;

        Intent intent;
        // 如果需要实人认证，则跳转到实人认证界面
        if (XYSDKConfig.needVerifyId()) {
            intent = new Intent(context, IDActivity.class);
            intent.putExtra("parent", "game");
            intent.putExtra("type", 1);
            intent.putExtra("subject", paymentInfo.getProductName());
            intent.putExtra("body", paymentInfo.getProductBody());
            intent.putExtra("price", paymentInfo.getAmount());
        } else {
            intent = new Intent(context, SdkUserCenterActivity.class);
            intent.putExtra("type", SdkUserCenterActivity.TYPE_PAY_CENTER);
        }
        context.startActivity(intent);
    }


    /**
     * 版本升级检查
     *
     * @param activity
     */
    public static void checkAppForceUpdate(Activity activity) {
        // Called by the handler after a successful init, with the activity given to initSDK.
        AppForceUpdateHelper.checkAndShowForceUpdate(activity);
    }

    /**
     * 检查SDK初始化状态
     *
     * @param cxt // 发起调用的游戏Activity
     * @return boolean
     */
    private static boolean checkInitStatus(Context cxt) {
        // 检查是否完成SDK初始化
        return XYSDKConfig.isInit;
    }

    /**
     * 检查SDK登录状态
     *
     * @param cxt 发起调用的游戏Activity
     * @return boolean
     */
    private static boolean checkLoginStatus(Context cxt) {
        // 检测用户是否已登录
        return XYSDKConfig.isLogin;
    }

    /**
     * 获取试玩状态
     */
    public static void getGameBookStatus(Context context, GameParamInfo gameParamInfo, String gameId, String userId, String gameUserId, BaseRequestListener listener)
    {
        // These lookup methods set gameParamInfo and both channel values themselves instead of
        // relying on initSDK, and in doing so overwrite whatever initSDK stored.
        XYSDKConfig.gameParamInfo = gameParamInfo;

        XYSDKConfig.Channel = FunctionHelper.getChannel(context);
        XYSDKConfig.lorretraChannel = FunctionHelper.getLorretraChannel();
        XYSDKInterface.getGameBookStatus(gameId, userId, gameUserId, listener);
    }

    /**
     * 获取用户已试玩的游戏
     */
    public static void getUserGames(Context context, String user_id, BaseRequestListener listener)
    {
        // No init or login check is made; the request and its result go entirely through
        // XYSDKInterface and the listener.
        XYSDKInterface.getUserGame(user_id, listener);
    }

    /**
     * 获取用户已预约的游戏
     */
    public static void getUserBooked(Context context, String user_id, BaseRequestListener listener)
    {
        XYSDKInterface.getUserBooked(user_id, listener);
    }

    /**
     * 获取游戏试玩列表
     */
    public static void getBookingList(Context context, GameParamInfo gameParamInfo, int pageSize, int page, String filter, BaseRequestListener listener)
    {
        // The short form passes removeCache as false.
        getBookingList(context, gameParamInfo, pageSize, page, filter, listener, false);
    }

    /**
     * 获取游戏试玩列表
     */
    public static void getBookingList(Context context, GameParamInfo gameParamInfo, int pageSize, int page, String filter, BaseRequestListener listener, boolean removeCache)
    {
        XYSDKConfig.gameParamInfo = gameParamInfo;

        XYSDKConfig.Channel = FunctionHelper.getChannel(context);
        XYSDKConfig.lorretraChannel = FunctionHelper.getLorretraChannel();
        // XYSDKInterface takes page before pageSize, the reverse of this method's parameter order.
        XYSDKInterface.getGameBookingList(page, pageSize, filter, listener, removeCache);
    }

    /**
     * 获取自动下载列表
     */
    public static void getAutoDownloadList(Context context, GameParamInfo gameParamInfo, String filter, BaseRequestListener listener)
    {
        // Same setup as getBookingList, then asks for the auto-download list with the given
        // filter.
        XYSDKConfig.gameParamInfo = gameParamInfo;

        XYSDKConfig.Channel = FunctionHelper.getChannel(context);
        XYSDKConfig.lorretraChannel = FunctionHelper.getLorretraChannel();
        XYSDKInterface.getGameAutoDownloadList(filter, listener);
    }

    /**
     * 预约游戏
     */
    public static void bookGame(String org_id, BaseRequestListener listener)
    {
        // Passed straight to XYSDKInterface without any state check.
        XYSDKInterface.bookGame(org_id, listener);
    }

    /**
     * 下载游戏
     */
    public static void downloadGame(String org_id)
    {
        XYSDKInterface.downloadGame(org_id);
    }

    /**
     * 检测token是否有效
     * @param activity
     */
    public static void checkLoginToken(final Activity activity)
    {
        // With auto-login off, nothing is checked and the login state is left as it is.
        if (!AccountManage.isAutoLogin())
        {
            return;
        }
        else
        {
            // Types 1 and 2 re-login with the saved third-party token and openId; any other type
            // re-logs in with the first saved account name and password.
            final int type = AccountManage.getAutoLoginType();
            // 1、2 为第三方登录方式
            if (type == 1 ||
                    type == 2)
            {
                // 快速登录
                String token = AccountManage.getThirdPartyToken(type);
                String last_login_openId = AccountManage.getThirdPartyOpenId(type);
                final String loginType = AccountManage.getThirdPartyLoginType(type);
                // The listener's outcome is moved to the UI thread with runOnUiThread, because it
                // may show the bind-phone dialog and it fires the game's login callback.
                BaseRequestListener listener = new BaseRequestListener<String>()
                {
                    @Override
                    public void onSuccess(final String strJson)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // A response that fails to parse is only printed; the
                                    // bind-phone check below still runs on whatever base info was
                                    // stored before.
                                    JSONObject baseObj = new JSONObject(strJson);
                                    XYSDKConfig.syncBaseInfo(baseObj);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                // When a phone must be bound, the dialog is shown and the user
                                // counts as not logged in; otherwise the user counts as logged in
                                // and the login callback gets 200.
                                if (XYSDKConfig.isShowBindPhoneDialog())
                                {
                                    OperationUtils.showBindPhoneDialog(activity, "Account", "login", loginType, true);
                                    XYSDK.setLoginInvalid();
                                }
                                else
                                {
                                    XYSDK.setLoginValid();
                                    XYSDKConfig.onLoginCallback(200);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A failed token check only clears the login flag; no callback is
                                // sent to the game.
                                XYSDK.setLoginInvalid();
                            }
                        });
                    }
                };

                XYSDKInterface.thirdPartyLogin(token, last_login_openId, loginType, listener);
            }
            else
            {
                // 快速登录
                String name = AccountManage.getFirstName();
                String pwd = AccountManage.getFirstPassword();
                final BaseRequestListener listener = new BaseRequestListener<String>()
                {
                    @Override
                    public void onSuccess(final String strJson)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    JSONObject baseObj = new JSONObject(strJson);
                                    XYSDKConfig.syncBaseInfo(baseObj);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                if (XYSDKConfig.isShowBindPhoneDialog())
                                {
                                    // Same flow as the third-party branch, but the bind-phone
                                    // dialog is told the login type is the plain account type.
                                    OperationUtils.showBindPhoneDialog(activity, "Account", "login", AccountManage.LOGIN_TYPE_ACCOUNT, true);
                                    XYSDK.setLoginInvalid();
                                }
                                else
                                {
                                    XYSDK.setLoginValid();
                                    XYSDKConfig.onLoginCallback(200);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                XYSDK.setLoginInvalid();
                            }
                        });
                    }
                };

                // Unlike the third-party branch, this listener is declared final; both are handed
                // to XYSDKInterface, which reports back through onSuccess or onFailure.
                XYSDKInterface.accountLogin(name, pwd, listener);
            }
        }
    }

    /**
     * 记录安装的APP历史
     */
    public static void recordInstalledApp(final String appname, final String packagename)
    {
        // Runs on its own thread because it makes a network call; the result is not reported to
        // the caller.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The list is used only for the signature: eight parameters in insertion
                    // order, which here is alphabetical, without clientversion.
                    List<NameValuePair> addHistoryParams = new ArrayList<NameValuePair>();
                    addHistoryParams.add(new BasicNameValuePair("appid", XYSDKConfig.gameParamInfo.getAppid()));
                    addHistoryParams.add(new BasicNameValuePair("appname", appname));
                    addHistoryParams.add(new BasicNameValuePair("channel", XYSDKConfig.Channel));
                    addHistoryParams.add(new BasicNameValuePair("clienttype", "mobile"));
                    addHistoryParams.add(new BasicNameValuePair("hostchannel", XYSDKConfig.lorretraChannel));
                    addHistoryParams.add(new BasicNameValuePair("packagename", packagename));
                    addHistoryParams.add(new BasicNameValuePair("password", AccountManage.getFirstPassword()));
                    addHistoryParams.add(new BasicNameValuePair("username", XYSDKConfig.currUsername));

                    // The map is the request body; it holds the same eight values plus
                    // clientversion and, later, the sign, and Gson turns it into a JSON object, so
                    // HashMap order does not matter.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("appid", XYSDKConfig.gameParamInfo.getAppid());
                    map.put("appname", appname);
                    map.put("channel", XYSDKConfig.Channel);
                    map.put("clienttype", "mobile");
                    map.put("clientversion", "576");
                    map.put("hostchannel", XYSDKConfig.lorretraChannel);
                    map.put("packagename", packagename);
                    map.put("password", AccountManage.getFirstPassword());
                    map.put("username", XYSDKConfig.currUsername);

                    String sign = FunctionHelper.getContentSignature(addHistoryParams, XYSDKConfig.gameParamInfo.getAppsecret());
                    map.put("sign", sign);

                    //map2Json
                    Http.postJson(XYSDKConfig.addHistoryUrl, new Gson().toJson(map));
                } catch (Exception e)
                {
                    // Any failure, including a null gameParamInfo before init, is only printed.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Used only by the checkLoginToken callbacks, on the UI thread.
     */
    private static void setLoginInvalid()
    {
        // 快速登录结束时记录SDK未登录的状态
        XYSDKConfig.isLogin = false;
    }

    private static void setLoginValid()
    {
        // 快速登录结束时记录SDK已登录的状态
        XYSDKConfig.isLogin = true;
    }

    /**
     * The same number every request in this class sends as clientversion.
     */
    public static int getVersion()
    {
        return 576;
    }
}
