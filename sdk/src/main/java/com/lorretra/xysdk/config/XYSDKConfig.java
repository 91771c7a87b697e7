/*
 * Holds the global SDK state in static fields: the caller's activity and listeners, login and
 * feature flags from server replies, payment service handles and the server endpoint addresses.
 * initGlobalVariables must run before any endpoint field is read, since those fields stay null
 * until then, and it needs the XYSDK_SERVER meta-data. The sync methods copy flags out of appauth
 * and login JSON replies. The two callback methods pass each login or logout result on to the
 * game's listener and the sign-state listener.
 */
package com.lorretra.xysdk.config;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorretra.xysdk.GameParamInfo;
import com.lorretra.xysdk.GameUserInfo;
import com.lorretra.xysdk.InitCallbackListener;
import com.lorretra.xysdk.LoginCallbackListener;
import com.lorretra.xysdk.PayCallbackListener;
import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.SignStateChangeListener;
import com.lorretra.xysdk.tools.FunctionHelper;

import org.json.JSONObject;

/**
 * SDK 全局状态与配置
 */
public class XYSDKConfig {
    /** 游戏 manifest 中平台服务器地址的 meta-data 名 */
    public static final String META_SERVER = "XYSDK_SERVER";
    /** 优惠券状态：可用 */
    public static final int VALID = 1;

    public static Activity activity;
    public static Context callerContext;
    public static int XYSDK_MODE = 0;

    public static boolean isInit = false;
    public static boolean isLogin = false;
    public static String gameName = "";
    public static String currUsername = "";
    public static String currPhonenumber = "";
    public static boolean floatWindowShown = false;
    public static boolean floatWindowServiceRunning = false;

    public static String last_public_key;
    public static String last_public_key2;

    public static InitCallbackListener initCallbackListener;
    public static LoginCallbackListener loginCallbackListener;
    public static PayCallbackListener payCallbackListener;
    public static SignStateChangeListener signStateChangeListener;
    public static GameUserInfo gameUserInfo;
    public static GameParamInfo gameParamInfo;
    public static PaymentInfo paymentInfo;

    public static String Channel;
    public static String lorretraChannel;
    public static String roVersion;
    public static int screenDpi;
    public static int antiType;
    public static String deviceType;

    // appauth 下发的开关
    public static boolean isRechargeOpen = false;
    public static boolean isUseCouponOpen = false;

    // 登录应答下发的状态
    private static boolean needBindPhone = false;
    private static boolean needVerify = false;

    // 支付
    public static IBinder payService;
    public static ServiceConnection serviceConnection;
    public static String Chargeid = "";
    public static int payType;

    // 服务器地址
    public static String serverAddr = "";
    public static String appauthUrl;
    public static String payListUrl;
    public static String accountUrl;
    public static String addHistoryUrl;
    public static String statisticsUrl;

    /**
     * 从游戏 manifest 的 meta-data 读取服务器地址并生成各接口地址
     */
    public static void initGlobalVariables(Context context) {
        serverAddr = FunctionHelper.getMetaData(context, META_SERVER);
        // A single trailing '/' is dropped so each path below joins with one slash; a base ending
        // in '/' plus "/appauth" then has no double slash.
        if (serverAddr.endsWith("/")) {
            serverAddr = serverAddr.substring(0, serverAddr.length() - 1);
        }
        appauthUrl = serverAddr + "/appauth";
        payListUrl = serverAddr + "/paylist";
        accountUrl = serverAddr + "/account";
        addHistoryUrl = serverAddr + "/history/add";
        statisticsUrl = serverAddr + "/statistics";
    }

    /**
     * 保存 appauth 应答中的功能开关
     */
    public static void syncFtInfo(JSONObject appauth) {
        // optInt gives 0 for a missing or non-numeric key, so a switch is on only when its value
        // is 1.
        isRechargeOpen = appauth.optInt("rechargeopen") == 1;
        isUseCouponOpen = appauth.optInt("couponopen") == 1;
    }

    /**
     * 保存登录应答中的账号信息
     */
    public static void syncBaseInfo(JSONObject account) {
        // Missing keys give empty strings. Both flags are replaced on every login reply, so one
        // account's pending phone binding or verification does not carry over.
        currUsername = account.optString("username");
        currPhonenumber = account.optString("phone");
        needBindPhone = account.optInt("bindphone") == 1;
        needVerify = account.optInt("verifyid") == 1;
    }

    /**
     * 支付前需要实名认证
     */
    public static boolean needVerifyId() {
        return needVerify;
    }

    public static void setVerified() {
        // Only clears the local flag; the next syncBaseInfo may set it again.
        needVerify = false;
    }

    /**
     * 登录后服务器要求绑定手机
     */
    public static boolean isShowBindPhoneDialog() {
        return needBindPhone;
    }

    public static void setPhoneBound(String phone) {
        currPhonenumber = phone;
        // Stores the new phone and drops the bind request together, so isShowBindPhoneDialog turns
        // false.
        needBindPhone = false;
    }

    public static boolean isEmulator() {
        // With the constant first, a null deviceType gives false instead of throwing.
        return "emulator".equals(deviceType);
    }

    /**
     * Each listener may be null and is then skipped. The sign-state listener hears true only for
     * code 200, so code 201 reports signed out.
     */
    public static void onLoginCallback(int code) {
        if (loginCallbackListener != null) {
            loginCallbackListener.onLoginFinished(code);
        }
        if (signStateChangeListener != null) {
            signStateChangeListener.onSignStateChanged(code == 200);
        }
    }

    public static void onLoginoutCallback(int code, String action) {
        // The sign-state listener hears false whatever the logout code.
        if (loginCallbackListener != null) {
            loginCallbackListener.onLogoutFinished(code, action);
        }
        if (signStateChangeListener != null) {
            signStateChangeListener.onSignStateChanged(false);
        }
    }
}
