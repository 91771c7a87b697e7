/*
 * Robolectric tests of the account flows, driven through the public XYSDK calls against the server
 * from SdkTestBase. They cover the login screen with its agreement and password checks, phone
 * binding that completes login, and token login on the next start. They also cover logout and
 * account switch, and the real-name form placed before the pay page. Asynchronous results are
 * awaited with waitFor, either on the latest toast text or on shared flags such as
 * XYSDKConfig.isLogin, loginCode and logoutAction.
 */
package com.lorretra.xysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.tools.AccountManage;
import com.lorretra.xysdk.ui.view.AgreementDialog;
import com.lorretra.xysdk.ui.view.BindPhoneDialog;
import com.lorretra.xysdk.view.IDActivity;
import com.lorretra.xysdk.view.LoginDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Login screen, bind phone, auto-login, logout and switch, real-name gate. */
public class AccountTest extends SdkTestBase {

    private int id(String name) {
        // Looks up a view id by resource name in the game's package. getIdentifier returns 0 for
        // an unknown name, and findViewById then finds nothing.
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }

    private void type(android.view.View root, String field, String text) {
        ((TextView) root.findViewById(id(field))).setText(text);
    }

    private void waitForTip(String tip) {
        // Checks only the latest toast. If that toast already has this text before the action, the
        // wait passes at once.
        waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** showLoginView as the game calls it; agrees to the protocol when it is shown. */
    private LoginDialog openLogin(int requestCode) {
        // Starts LoginDialog for result. The test then builds the activity itself from the
        // recorded intent.
        XYSDK.showLoginView(game, "center", requestCode);
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class, started.intent).setup().get();
        // The agreement appears only when no first account is stored, so later logins in the same
        // test skip this click.
        if (ShadowDialog.getLatestDialog() instanceof AgreementDialog) {
            ShadowDialog.getLatestDialog().findViewById(id("btn_sure")).performClick();
        }
        return login;
    }

    private void submit(LoginDialog login, String name, String password) {
        type(login.getWindow().getDecorView(), "et_name", name);
        type(login.getWindow().getDecorView(), "et_password", password);
        login.findViewById(id("btn_login")).performClick();
    }

    private LoginDialog login(String name, String password) {
        LoginDialog login = openLogin(1);
        submit(login, name, password);
        // Waits on isLogin, so it suits accounts that log in without phone binding. An account
        // that needs binding would not set the flag here.
        waitFor(() -> XYSDKConfig.isLogin);
        return login;
    }

    @Test
    public void loginViewOpensAfterInitAndLogsInWithTheRightPassword() {
        // Clearing isInit stands for a process where init has not run, and showLoginView then
        // starts nothing.
        XYSDKConfig.isInit = false; // a fresh process: before init nothing opens
        XYSDK.showLoginView(game);
        assertNull(shadowOf(game).getNextStartedActivity());
        init(SECRET);
        XYSDK.showLoginView(game, "center", 7);
        IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class, started.intent).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof AgreementDialog);
        agreement.findViewById(id("btn_sure")).performClick();

        submit(login, "player1", "");
        // The empty-field tip is checked without waiting, because that check runs before any
        // request.
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        submit(login, "player1", "wrong");
        waitForTip("密码错误");
        assertFalse(XYSDKConfig.isLogin);
        // A wrong password leaves both the login flag and the callback code untouched.
        assertEquals(0, loginCode);

        submit(login, "player1", "xy123456");
        waitFor(() -> loginCode == 200);
        assertTrue(XYSDK.checkLoginStatus());
        assertEquals("player1", XYSDK.getUserName());
        assertEquals("13812345678", XYSDK.getPhoneNumber());
        assertEquals("player1", AccountManage.getFirstName());
        assertEquals("xy123456", AccountManage.getFirstPassword());
        // The result carries the "parent" value given to showLoginView.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("center", shadowOf(login).getResultIntent().getStringExtra("parent"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void bindPhoneCompletesLogin() {
        init(SECRET);
        LoginDialog login = openLogin(3);
        submit(login, "newbie", "newbie888");
        // This account needs a phone, so the password step stops at the bind dialog and isLogin
        // stays false.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BindPhoneDialog);
        Dialog bind = ShadowDialog.getLatestDialog();
        assertFalse(XYSDKConfig.isLogin);

        type(bind.getWindow().getDecorView(), "et_phone", "13900001111");
        TextView send = bind.findViewById(id("btn_send_code"));
        send.performClick();
        waitForTip("验证码已发送");
        // The send button is disabled once a code is sent. The last check of the test shows it
        // enabled again after 61 seconds of main-looper time.
        assertFalse(send.isClickable());
        // Reads back the code the server recorded for this phone, so that a wrong code and then
        // the right one can be submitted.
        String code = server.data.getAsJsonObject("sms").get("13900001111").getAsString();

        // Chooses a wrong code that is sure to differ from the real one.
        type(bind.getWindow().getDecorView(), "et_sms_code", code.equals("000000") ? "111111" : "000000");
        bind.findViewById(id("btn_bind")).performClick();
        waitForTip("验证码错误");
        assertFalse(XYSDKConfig.isLogin);
        // A wrong code keeps the dialog open and the user logged out.
        assertTrue(bind.isShowing());

        type(bind.getWindow().getDecorView(), "et_sms_code", code);
        bind.findViewById(id("btn_bind")).performClick();
        // In the binding path, login finishes only through the dialog's dismiss listener.
        // RESULT_OK below therefore also shows that the dialog closed with isLogin set.
        waitFor(() -> loginCode == 200);
        assertTrue(XYSDKConfig.isLogin);
        assertEquals("13900001111", XYSDK.getPhoneNumber());
        assertEquals("13900001111", server.account("newbie").get("phone").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(send.isClickable());
    }

    @Test
    public void checkLoginTokenLogsInTheSavedAccount() {
        init(SECRET);
        XYSDK.checkLoginToken(game);
        // With no saved account, checkLoginToken produces no login and no callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(XYSDKConfig.isLogin);
        assertEquals(0, loginCode);

        login("player1", "xy123456");
        init(SECRET); // the next start of the game
        // Reset so that the wait below sees a new 200 and not the one from the earlier login.
        loginCode = 0;
        XYSDK.checkLoginToken(game);
        waitFor(() -> loginCode == 200);
        assertTrue(XYSDKConfig.isLogin);
        assertEquals("player1", XYSDK.getUserName());

        // the saved password no longer works: still logged out, no user name left behind
        server.account("player1").addProperty("password", "changed");
        init(SECRET);
        XYSDK.checkLoginToken(game);
        // The emptied user name is the sign that the saved-password login was tried and failed.
        waitFor(() -> XYSDK.getUserName().isEmpty());
        assertFalse(XYSDKConfig.isLogin);

        // a token the third-party sign-in (not rebuilt here) left where the SDK keeps it
        game.getSharedPreferences("xysdk_account", Activity.MODE_PRIVATE).edit().putString("token1", "qq-token-7f3a")
                .putString("openid1", "QQ10086").putString("logintype1", "qq").putInt("auto_type", 1).commit();
        loginCode = 0;
        init(SECRET);
        XYSDK.checkLoginToken(game);
        waitFor(() -> loginCode == 200 && server.log.contains("login player1 by qq"));
    }

    @Test
    public void logoutAndSwitchEndTheSession() {
        init(SECRET);
        login("player1", "xy123456");
        XYSDK.logoutAccount(game, XYSDK.SDK_LOGOUT_ACCOUNT);
        waitFor(() -> logoutAction != null);
        assertEquals(XYSDK.SDK_LOGOUT_ACCOUNT, logoutAction);
        assertFalse(XYSDKConfig.isLogin);
        assertEquals("", XYSDK.getUserName());
        // Logout also switches off auto login and ends the server session.
        assertFalse(AccountManage.isAutoLogin());
        assertFalse(server.sessions.contains("player1"));

        logoutAction = null;
        XYSDK.logoutAccount(game, XYSDK.SDK_LOGOUT_ACCOUNT); // not logged in: nothing
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(logoutAction);

        login("player1", "xy123456");
        boolean[] done = new boolean[1];
        // The inner logout takes a callback that runs when it is done, so the test waits for both
        // that callback and the logout action.
        XYSDK.logoutAccountInner(game, XYSDK.SDK_SWITCH_ACCOUNT, () -> done[0] = true);
        waitFor(() -> done[0] && logoutAction != null);
        assertEquals(XYSDK.SDK_SWITCH_ACCOUNT, logoutAction);
        assertFalse(XYSDKConfig.isLogin);
        assertFalse(AccountManage.isAutoLogin());
        assertFalse(server.sessions.contains("player1"));
    }

    @Test
    public void realNameFormGatesThePayPage() {
        initAndLogin("newbie", "newbie888");
        PaymentInfo order = new PaymentInfo();
        order.setProductName("60元宝");
        order.setAmount(600);
        // For this account, showPayView opens the real-name form instead of the pay page.
        XYSDK.showPayView(game, order, status -> { });
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(IDActivity.class.getName(), started.getComponent().getClassName());
        IDActivity form = Robolectric.buildActivity(IDActivity.class, started).setup().get();

        type(form.getWindow().getDecorView(), "et_real_name", "张三");
        type(form.getWindow().getDecorView(), "et_id_number", "110105194912310021");
        form.findViewById(id("btn_submit")).performClick();
        // The server refuses the first ID number with a format tip. No activity starts and
        // verification is still required.
        waitForTip("身份证号码格式错误");
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(XYSDKConfig.needVerifyId());

        type(form.getWindow().getDecorView(), "et_id_number", "11010519491231002X");
        form.findViewById(id("btn_submit")).performClick();
        // Success arrives through a callback posted back to the UI thread, so the test waits until
        // an activity start is recorded.
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent pay = shadowOf(form).getNextStartedActivity();
        assertEquals(SdkUserCenterActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(SdkUserCenterActivity.TYPE_PAY_CENTER, pay.getIntExtra("type", 0));
        // The pay page works on the same order object held in XYSDKConfig.paymentInfo. The account
        // is now marked verified both locally and on the server.
        assertSame(order, XYSDKConfig.paymentInfo);
        assertFalse(XYSDKConfig.needVerifyId());
        assertTrue(server.account("newbie").get("realname").getAsBoolean());
    }
}
