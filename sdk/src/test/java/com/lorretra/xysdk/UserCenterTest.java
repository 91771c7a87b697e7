/*
 * Robolectric tests that drive both user-center activities and their account pages against the
 * local test server held in server. Each test logs in through initAndLogin, asks XYSDK to show a
 * center, and builds the activity from the intent that the game activity was asked to start. The
 * helpers find pages by class and views by resource name through MResource, fill fields and click
 * them, and read the resulting toasts. They also read SMS codes back from the server's log. The
 * assertions check page order and back handling, data loaded from the server, input validation
 * order, and that pages closed before their answers arrive cause no crash.
 */
package com.lorretra.xysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorretra.xysdk.activity.SdkCenterActivity;
import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.tools.AccountManage;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.fragment.*;
import com.lorretra.xysdk.ui.view.CancelAccountDialog;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.view.XyCornerScaleRelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Both user centers, the home page and the account sub-pages against the stand-in. */
public class UserCenterTest extends SdkTestBase {

    /**
     * Logs in before asking for the view, then takes the started intent from the game's shadow;
     * setup() runs create, start and resume, so the link's page (e.g. USE_MSG_VIEW) is already
     * queued above the home page.
     */
    private SdkUserCenterActivity open(String user, String pwd, String link) {
        initAndLogin(user, pwd);
        XYSDK.showUserView(game, link);
        return Robolectric.buildActivity(SdkUserCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * Does not log in, so callers run initAndLogin first or the center has no account to show.
     */
    private SdkCenterActivity openCompact() {
        XYSDK.showUserView(game);
        return Robolectric.buildActivity(SdkCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** The newest page of this class that has a view. */
    private static <T extends Fragment> T page(FragmentActivity a, Class<T> type) {
        // A one-element array carries the match out because the lambda can only capture
        // effectively final locals; the loop keeps the last match in the manager's list, and a
        // fragment whose view is not yet created is skipped, so the page is usable once found.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f.getClass() == type && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Opens the home page's row and gives the page it shows. */
    private static <T extends Fragment> T row(SdkUserCenterActivity a, String id, Class<T> type) {
        // Clicks the named row on the home page, then waits until the page of the given class has
        // a view, since the new page is attached through the fragment manager rather than
        // synchronously.
        v(page(a, SdkUserCenterFragment.class), id).performClick();
        return page(a, type);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V v(Object root, String id) {
        // Accepts either a fragment (its root view) or a plain view such as a list row or a
        // dialog's decor view; the id name is resolved against that view's context, and
        // findViewById gives null when nothing has that id.
        View view = root instanceof Fragment ? ((Fragment) root).getView() : (View) root;
        return (V) view.findViewById(MResource.getWidgetId(view.getContext(), id));
    }

    private static String text(Object root, String id) {
        return ((TextView) v(root, id)).getText().toString();
    }

    /**
     * setText goes through the view's text watchers just as typing would, so any page logic
     * listening on the field still runs.
     */
    private static void type(Object root, String id, String value) {
        ((TextView) v(root, id)).setText(value);
    }

    /**
     * Waits for both the adapter count and the laid-out child count, so getChildAt on the returned
     * list finds real rows rather than null.
     */
    private static RecyclerView list(Fragment f, int count) {
        RecyclerView rcv = v(f, "rcv_list");
        waitFor(() -> rcv.getAdapter().getItemCount() == count && rcv.getChildCount() == count);
        return rcv;
    }

    /** Clicks the view (id null: root itself) and gives the toast it leads to. */
    private static String tip(Object root, String id) {
        // Resetting first keeps a toast from an earlier step from ending the wait at once.
        ShadowToast.reset();
        (id == null ? (View) root : v(root, id)).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String sms(String phone) {
        // A log line for this phone ends with the code as its last space-separated token; the
        // first matching line wins, and no match fails the test.
        for (String line : server.log) if (line.startsWith("sms " + phone + " ")) return line.substring(line.lastIndexOf(' ') + 1);
        throw new AssertionError("no sms for " + phone);
    }

    // ---- the two centers ----

    @Test
    public void compactCenterOpensItsPagesAndBackReturnsToTheParent() {
        initAndLogin("player1", "xy123456");
        SdkCenterActivity a = openCompact();
        SdkCenterFragment home = page(a, SdkCenterFragment.class);
        assertEquals("player1", text(home, "tv_title"));
        // Opening messages from the compact home stacks the page; the first back hides it and
        // shows home again, and the second back, with only home left, finishes the activity.
        v(home, "ll_msg").performClick();
        SdkMessageFragment msg = page(a, SdkMessageFragment.class);
        assertEquals("购买成功", text(list(msg, 2).getChildAt(0), "tv_title"));
        a.onBackPressed();
        waitFor(msg::isHidden);
        assertFalse(home.isHidden());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void compactCenterFastTrackChainsPagesByIndex() {
        initAndLogin("player1", "xy123456");
        // The fast-track intent names its pages in order, bill then password, so the password page
        // is built on top of the bill page and back reveals the bill page under it.
        Intent intent = new Intent(game, SdkCenterActivity.class).putExtra("type", SdkCenterActivity.TYPE_FAST_TRACK)
                .putStringArrayListExtra("nextPage", new ArrayList<>(List.of(SdkCenterFragment.PAGE_BILL, SdkCenterFragment.PAGE_PWD)));
        SdkCenterActivity a = Robolectric.buildActivity(SdkCenterActivity.class, intent).setup().get();
        SdkUserChangePWDFragment pwd = page(a, SdkUserChangePWDFragment.class);
        SdkBillFragment bill = page(a, SdkBillFragment.class);
        assertEquals(2, pwd.getIndex());
        a.onBackPressed();
        waitFor(pwd::isHidden);
        assertFalse(bill.isHidden());
    }

    @Test
    public void userCenterOpensTheHomeAndTheLinksPage() {
        SdkUserCenterActivity a = open("player1", "xy123456", SdkUserCenterFragment.USE_MSG_VIEW);
        page(a, SdkUserCenterFragment.class);
        list(page(a, SdkMessageFragment.class), 2);
        // A list link holding an entry that matches no page leaves the new center with only its
        // home fragment.
        XYSDK.showUserView(game, new ArrayList<>(List.of("x")));
        FragmentActivity b = Robolectric.buildActivity(SdkUserCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        page(b, SdkUserCenterFragment.class);
        assertEquals(1, b.getSupportFragmentManager().getFragments().size());
    }

    // ---- the home page ----

    @Test
    public void homePageShowsTheAccountFromTheStandIn() throws Exception {
        SdkUserCenterFragment home = page(open("player1", "xy123456", ""), SdkUserCenterFragment.class);
        // All of these fields are awaited in one condition so the asserts below read a fully
        // filled page and do not depend on the order in which the fields fill in.
        waitFor(() -> text(home, "tv_content1").equals("1个可领取") && text(home, "tv_content2").equals("2张可用")
                && ((RecyclerView) v(home, "ll_event_banner")).getAdapter().getItemCount() == 3
                && ((RecyclerView) v(home, "rcv_event")).getChildCount() == 2 && text(home, "tv_vip1").length() > 0
                && text(home, "tv_content3").equals("2.0%返利") && v(home, "tv_recharge_event").getVisibility() == View.VISIBLE);
        assertEquals("player1 138****5678 VIP2", text(home, "tv_user_name") + " " + text(home, "tv_phone") + " " + text(home, "tv_vip"));
        // Experience 150 of 600 gives 450 still to gain for VIP3, and the bar shows 150 * 100 /
        // 600 = 25.
        assertEquals("150/600 450 晋级至VIP3", text(home, "vip_exp_1") + text(home, "vip_exp_2") + " "
                + text(home, "vip_exp_3") + " " + text(home, "vip_exp_4"));
        assertEquals(25, ((ProgressBar) v(home, "pb_exp")).getProgress());
        assertEquals("白银礼包 2", text(home, "tv_vip1") + " " + text(home, "tv_vip2"));
        // the VIP badge squared off after it was laid out: its corners are redrawn square
        XyCornerScaleRelativeLayout badge = (XyCornerScaleRelativeLayout) v(home, "tv_vip").getParent();
        // Asking for all four corners to be excluded and then idling the main looper lets the
        // layout redraw; an empty leftTopOval read through reflection shows the top-left corner is
        // no longer rounded.
        badge.setExcludeRadius(true, true, true, true);
        shadowOf(Looper.getMainLooper()).idle();
        Field corner = XyCornerScaleRelativeLayout.class.getDeclaredField("leftTopOval");
        corner.setAccessible(true);
        assertTrue(((RectF) corner.get(badge)).isEmpty());
    }

    @Test
    public void homePageOfTheTopLevelWhenTheLevelTableStartsAtVip1() {
        // Dropping the first row makes the level table begin at VIP1, and level 6 is then the top
        // row, so the page shows that level's own gift with no next level to reach.
        server.data.getAsJsonArray("levels").remove(0);
        server.account("player1").addProperty("level", "6");
        SdkUserCenterFragment home = page(open("player1", "xy123456", ""), SdkUserCenterFragment.class);
        waitFor(() -> text(home, "tv_vip1").equals("钻石礼包"));
        assertEquals("VIP6 6", text(home, "tv_vip") + " " + text(home, "tv_vip2"));
    }

    /** Holds the stand-in's one request thread with a request whose body has not come yet. */
    private Socket stall() throws Exception {
        // Sends headers that promise a one-byte body and withholds it, so the server's single
        // request thread waits on this socket and every later request queues behind it until a
        // byte is written.
        Socket socket = new Socket("127.0.0.1", new URL(server.url()).getPort());
        socket.getOutputStream().write("POST /statistics HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\n".getBytes());
        return socket;
    }

    @Test
    public void pagesClosedBeforeTheirAnswersComeLeaveTheGameRunning() throws Exception {
        // Crashes on any thread land in this list instead of ending the run; the previous handler
        // is put back in finally so later tests see the usual behaviour.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            initAndLogin("player1", "xy123456");
            // the home page, before the account's answer
            try (Socket held = stall()) {
                XYSDK.showUserView(game, "");
                // The center is destroyed while its account request is still held; the byte then
                // frees the server, and the wait ends once the account answer has been handled by
                // the closed page.
                Robolectric.buildActivity(SdkUserCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup().pause().stop().destroy();
                held.getOutputStream().write('x');
                waitFor(() -> !XYSDKAccountData.needUpdateAccount());
            }
            // the VIP page, before the level list
            XYSDK.showUserView(game, "");
            ActivityController<SdkUserCenterActivity> center = Robolectric.buildActivity(SdkUserCenterActivity.class, shadowOf(game).getNextStartedActivity()).setup();
            SdkUserCenterFragment home = page(center.get(), SdkUserCenterFragment.class);
            // The home page is awaited fully before stalling again, so only the VIP page's level
            // request is left in flight when the center is destroyed.
            waitFor(() -> ((RecyclerView) v(home, "rcv_event")).getChildCount() == 2 && text(home, "tv_content3").endsWith("返利")
                    && ((RecyclerView) v(home, "ll_event_banner")).getAdapter().getItemCount() == 3);
            try (Socket held = stall()) {
                row(center.get(), "ll_vip", SdkVipInfoFragment.class);
                center.pause().stop().destroy();
                held.getOutputStream().write('x');
            }
            // The sleep gives the freed answer time to arrive, and idling the main looper runs
            // whatever it posted for the destroyed pages; any exception would then be in crashes.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // ---- the account sub-pages ----

    @Test
    public void changePasswordChecksTheOldOneAndTheSavedPasswordFollows() {
        SdkUserCenterActivity a = open("player1", "xy123456", "");
        // The saved login is stored so that getFirstPassword afterwards shows the saved password
        // followed the change.
        AccountManage.saveAccount("player1", "xy123456");
        SdkUserChangePWDFragment pwd = row(a, "ll_change_pwd", SdkUserChangePWDFragment.class);
        // Checks run in this order: an empty old password first, then the new password's format
        // (three characters is under the six needed), and only then the server's check of the old
        // password.
        assertEquals("密码不能为空", tip(pwd, "btn_finish"));
        type(pwd, "et_password", "wrong111");
        type(pwd, "et_new_password", "abc");
        assertEquals("新密码须为6-16位字母或数字", tip(pwd, "btn_finish"));
        type(pwd, "et_new_password", "newpass99");
        assertEquals("原密码错误", tip(pwd, "btn_finish"));
        type(pwd, "et_password", "xy123456");
        assertEquals("密码修改成功", tip(pwd, "btn_finish"));
        assertEquals("newpass99", server.account("player1").get("password").getAsString());
        assertEquals("newpass99", AccountManage.getFirstPassword());
    }

    @Test
    public void realNameAuthChecksTheNumber() {
        // The newbie account is not yet verified; a 16-character number is turned down and an
        // 18-character one accepted, after which the form hides and the server marks the account
        // verified.
        SdkUserIDAuthFragment auth = row(open("newbie", "newbie888", ""), "ll_auth", SdkUserIDAuthFragment.class);
        assertEquals("请输入真实姓名", tip(auth, "btn_finish"));
        type(auth, "et_name", "张三");
        type(auth, "et_id_number", "1101051949123100");
        assertEquals("请输入正确的身份证号", tip(auth, "btn_finish"));
        type(auth, "et_id_number", "11010519491231002X");
        assertEquals("实名认证成功", tip(auth, "btn_finish"));
        assertEquals(View.GONE, v(auth, "ll_form").getVisibility());
        assertTrue(server.account("newbie").get("realname").getAsBoolean());
    }

    @Test
    public void changePhoneNeedsTheCodeSentToTheNewNumber() {
        SdkUserCenterActivity a = open("player1", "xy123456", "");
        SdkSettingsFragment settings = row(a, "ll_setting", SdkSettingsFragment.class);
        v(settings, "ll_change_phone").performClick();
        SdkUserChangePhoneFragment phone = page(a, SdkUserChangePhoneFragment.class);
        // Seven digits are refused before any code is sent; after an 11-digit number the code is
        // read from the server log, and appending a digit makes it wrong.
        type(phone, "et_phone", "1390000");
        assertEquals("请输入正确的手机号", tip(phone, "btn_auth"));
        type(phone, "et_phone", "13900001111");
        assertEquals("验证码已发送", tip(phone, "btn_auth"));
        type(phone, "et_auth", sms("13900001111") + "9");
        assertEquals("验证码错误", tip(phone, "btn_finish"));
        type(phone, "et_auth", sms("13900001111"));
        assertEquals("手机号更换成功", tip(phone, "btn_finish"));
        assertEquals("13900001111", XYSDKConfig.currPhonenumber);
        assertEquals("13900001111", server.account("player1").get("phone").getAsString());
        // the pages under it show the new number as they come back on top
        assertEquals("139****1111", text(settings, "tv_phone"));
        a.onBackPressed();
        assertEquals("139****1111", text(page(a, SdkUserCenterFragment.class), "tv_phone"));
    }

    @Test
    public void settingsRowsOpenPagesAndLogoutLogsOut() {
        SdkUserCenterActivity a = open("player1", "xy123456", "");
        SdkSettingsFragment settings = row(a, "ll_setting", SdkSettingsFragment.class);
        assertEquals("138****5678", text(settings, "tv_phone"));
        // The cancel page names the account; back returns to settings, whose logout row asks for
        // confirmation before logging out, ending the server session and finishing the center.
        v(settings, "ll_cancel_account").performClick();
        assertEquals("账号：player1", text(page(a, SdkUserCancelAccountFragment.class), "tv_account"));
        a.onBackPressed();
        v(settings, "ll_logout").performClick();
        CommonEnsureDialog dialog = (CommonEnsureDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否退出登录", dialog.getContentView().getText().toString());
        dialog.getEnsureBtn().performClick();
        waitFor(() -> logoutAction != null);
        assertFalse(XYSDKConfig.isLogin);
        assertFalse(server.sessions.contains("player1"));
        assertTrue(a.isFinishing());
    }

    /** Fills and confirms the cancel form; gives its tip (null: logged out). */
    private String cancel(View form, String ok, String password, String code) {
        type(form, "et_password", password);
        type(form, "et_auth", code);
        ShadowToast.reset();
        v(form, ok).performClick();
        if (ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        ((CommonEnsureDialog) ShadowDialog.getLatestDialog()).getEnsureBtn().performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || logoutAction != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cancelAccountPageChecksAgreementPasswordCodeAndCoins() {
        SdkUserCenterActivity a = open("player1", "xy123456", "");
        v(row(a, "ll_setting", SdkSettingsFragment.class), "ll_cancel_account").performClick();
        View form = page(a, SdkUserCancelAccountFragment.class).getView();
        // Refusals come in order: no agreement, empty code, wrong password, wrong code, then coins
        // left on the account; clearing the coins lets the same code pass, which deletes the
        // server account and logs out with SDK_LOGOUT_ACCOUNT.
        assertEquals("请阅读并同意《账号注销协议》", cancel(form, "btn_finish", "xy123456", "1"));
        ((CheckBox) v(form, "chk_agree")).setChecked(true);
        assertEquals("请填写手机验证码", cancel(form, "btn_finish", "xy123456", ""));
        assertEquals("验证码已发送", tip(form, "btn_auth"));
        String code = sms("13812345678");
        assertEquals("密码错误", cancel(form, "btn_finish", "bad", code));
        assertEquals("验证码错误", cancel(form, "btn_finish", "xy123456", code + "9"));
        assertEquals("账号内还有逍遥币，不允许注销", cancel(form, "btn_finish", "xy123456", code));
        server.account("player1").addProperty("xyb", 0);
        assertNull(cancel(form, "btn_finish", "xy123456", code));
        assertEquals(XYSDK.SDK_LOGOUT_ACCOUNT, logoutAction);
        assertNull(server.account("player1"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void compactCenterCancelDialogRemovesTheAccountAndLogsOut() {
        initAndLogin("player1", "xy123456");
        // Coins are cleared before opening so the dialog's request can succeed on the first try.
        server.account("player1").addProperty("xyb", 0);
        SdkCenterActivity a = openCompact();
        v(page(a, SdkCenterFragment.class), "ll_cancel_account").performClick();
        CancelAccountDialog dialog = (CancelAccountDialog) ShadowDialog.getLatestDialog();
        // The dialog's decor view serves as the root, so the same id helpers work inside the
        // dialog.
        View form = dialog.getWindow().getDecorView();
        ((CheckBox) v(form, "chk_agree")).setChecked(true);
        tip(form, "btn_auth");
        assertEquals("账号已注销", cancel(form, "btn_ensure", "xy123456", sms("13812345678")));
        // After the success toast the dialog stays up; idling the main looper two seconds runs its
        // delayed close, which then logs out.
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> logoutAction != null);
        assertNull(server.account("player1"));
        assertFalse(dialog.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void giftsAreClaimedThenCopied() {
        // The gift link opens the gift list directly; clicking the second row claims it, the row
        // then shows the code the server stored, and a second click copies that code to the
        // clipboard.
        SdkUserCenterActivity a = open("player1", "xy123456", SdkUserCenterFragment.USE_GIFT_VIEW);
        RecyclerView rcv = list(page(a, SdkUserGiftsFragment.class), 2);
        assertEquals("领取成功", tip(rcv.getChildAt(1), null));
        String code = server.account("player1").getAsJsonArray("gifts").get(1).getAsJsonObject().get("code").getAsString();
        waitFor(() -> text(rcv.getChildAt(1), "tv_right").equals(code));
        assertEquals("复制成功", tip(rcv.getChildAt(1), null));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void billReloadsAfterAPayAttempt() {
        SdkUserCenterActivity a = open("player1", "xy123456", "");
        SdkBillFragment bill = row(a, "ll_bill", SdkBillFragment.class);
        // One bill is shown; a copy is added on the server and the reload flag set, so coming back
        // from the message page fetches the list again and shows two rows.
        assertEquals("10元  已支付  订单号 XY20240501001", text(list(bill, 1).getChildAt(0), "tv_content"));
        server.account("player1").getAsJsonArray("bills").add(server.account("player1").getAsJsonArray("bills").get(0));
        XYSDKAccountData.setReloadBill(true);   // as a pay attempt leaves it
        row(a, "ll_msg", SdkMessageFragment.class);
        a.onBackPressed();
        list(bill, 2);
    }
}
