/*
 * A small host activity that calls each XYSDK entry point as a game does and keeps what the
 * callbacks return in public fields, which ExampleRun polls. onCreate hands the init and
 * login/logout listeners to initSDK, so it runs before any other action. Each action method only
 * starts an SDK screen or request, and its result comes back later through a listener or
 * onActivityResult.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorretra.xysdk.GameParamInfo;
import com.lorretra.xysdk.InitCallbackListener;
import com.lorretra.xysdk.LoginCallbackListener;
import com.lorretra.xysdk.PayCallbackListener;
import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.XYSDK;

/**
 * A tiny game: it calls XYSDK as a game does and prints what each call gave back.
 */
public class GameActivity extends Activity {
    /**
     * Credentials passed to initSDK through GameParamInfo.
     */
    public static final String APPID = "10001";
    public static final String APPSECRET = "d22c16b3db497be7aade5c47436b8438";
    private static final int LOGIN_REQUEST = 1;

    /**
     * Codes from the callbacks; 0 means the callback has not run yet, which is what the example
     * waits on for init.
     */
    public int initCode;
    public int loginCode;
    public int payStatus;
    /**
     * Stays null until the logout callback runs.
     */
    public String logoutAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameParamInfo params = new GameParamInfo();
        params.setAppid(APPID);
        params.setAppsecret(APPSECRET);
        XYSDK.initSDK(this, params, new InitCallbackListener() {
            @Override
            public void onSDKInitFinished(int code, String message) {
                print("initSDK", code + " " + message);
                initCode = code;
            }
        }, new LoginCallbackListener() {
            @Override
            public void onLoginFinished(int code) {
                print("login", code + ", user " + XYSDK.getUserName() + ", phone " + XYSDK.getPhoneNumber());
                loginCode = code;
            }

            @Override
            public void onLogoutFinished(int code, String action) {
                // checkLoginStatus is read inside the callback, so it shows the SDK's login state
                // at the moment the logout is reported.
                print("logout", code + " " + action + ", logged in: " + XYSDK.checkLoginStatus());
                logoutAction = action;
            }
        });
    }

    public void login() {
        XYSDK.showLoginView(this, "game", LOGIN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request is printed; other request codes just reach the superclass.
        if (requestCode == LOGIN_REQUEST) {
            print("login screen result", resultCode == RESULT_OK ? "OK" : String.valueOf(resultCode));
        }
    }

    public void openUserCenter() {
        XYSDK.showUserView(this);
    }

    public void recharge() {
        XYSDK.showRecharge(this);
    }

    /** Buys 60 gems for 6 yuan (600 fen). */
    public void pay() {
        PaymentInfo info = new PaymentInfo();
        info.setProductName("钻石");
        info.setProductBody("60钻石");
        info.setAmount(600);
        info.setRoleId("1001");
        info.setRoleName("剑客");
        info.setServerId("1");
        info.setServerName("一区");
        // Unlike the login listener, which is fixed at init, the pay listener is given with each
        // pay call.
        XYSDK.showPayView(this, info, new PayCallbackListener() {
            @Override
            public void onPayFinished(int status) {
                print("pay", String.valueOf(status));
                payStatus = status;
            }
        });
    }

    public void showFloatWindow() {
        XYSDK.createFloatWindow(this);
    }

    public void logout() {
        XYSDK.logoutAccount(this, XYSDK.SDK_LOGOUT_ACCOUNT);
    }

    public static void print(String call, String result) {
        // Shared line format, also used by ExampleRun, e.g. print("pay", "202") writes [game] pay
        // -> 202.
        System.out.println("[game] " + call + " -> " + result);
    }
}
