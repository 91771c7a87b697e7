/*
 * Robolectric tests of paying, recharging and the web page through XYSDK's entry points against
 * the local test server. openPay builds an order from a fixed PaymentInfo plus customAppId, starts
 * the pay page and waits for its final price; pay picks a mode and presses pay once the mode's
 * price request is done. Intents the pages start are caught with started and fed back as results
 * by hand, and bill reads the orders the server recorded. Each status given to the pay callback is
 * kept in statuses, so tests can check both which statuses came and in what order.
 */
package com.lorretra.xysdk.pay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.SdkTestBase;
import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.fragment.NewPayFragment;
import com.lorretra.xysdk.ui.fragment.NewPayResultFragment;
import com.lorretra.xysdk.ui.fragment.PayQRCodeFragment;
import com.lorretra.xysdk.ui.fragment.SdkUserPayFragment;
import com.lorretra.xysdk.utils.OperationUtils;
import com.lorretra.xysdk.view.PayPriceItemView;
import com.lorretra.xysdk.view.XYWebActivity;
import com.pingplusplus.android.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Recharge, pay and the web page as a game runs them, against the stand-in. */
public class PayTest extends SdkTestBase {
    /**
     * Filled by the pay callback in call order; the tests expect 204 for a pay view closed without
     * paying and 202 after a payment.
     */
    private final List<Integer> statuses = new ArrayList<>();
    /**
     * Null unless a test sets it before openPay, which copies it into the order.
     */
    private String customAppId;

    private static String text(Fragment f, String id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /** The next activity of this class that activity was asked to start. */
    private static Intent started(Activity activity, Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so intents for other classes are
        // dropped while waiting and do not turn up in a later call.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The pay page for this order once it shows its final price (after the rebate and the best coupon). */
    private NewPayFragment openPay(int amount, String price) {
        // The amount is in hundredths: 2000 is ￥20.00 before discounts, and with the 9.0 coupon
        // 2000 * 0.9 = 1800 gives the expected ￥18.00.
        PaymentInfo info = new PaymentInfo();
        info.setProductName("元宝");
        info.setProductBody("100元宝");
        info.setRoleName("剑客");
        info.setAmount(amount);
        info.setCustomAppId(customAppId);
        XYSDK.showPayView(game, info, statuses::add);
        SdkUserCenterActivity a = Robolectric.buildActivity(SdkUserCenterActivity.class,
                started(game, SdkUserCenterActivity.class)).setup().get();
        NewPayFragment pay = page(a, NewPayFragment.class);
        waitFor(() -> text(pay, "tv_pay_value").equals(price) && view(pay, "loading_view").getVisibility() == View.GONE);
        return pay;
    }

    private void pay(NewPayFragment pay, String mode) {
        view(pay, mode).performClick();
        // Without this idle the loading view might not be shown yet, and the wait below could end
        // before the mode's price request had started.
        shadowOf(Looper.getMainLooper()).idle();   // shows the spinner the mode's price request posts
        waitFor(() -> view(pay, "btn_pay").isEnabled() && view(pay, "loading_view").getVisibility() == View.GONE);
        view(pay, "btn_pay").performClick();
    }

    /** The account's order with this charge id, or its last one. */
    private JsonObject bill(String chargeId) {
        // A null charge id matches no order, so the loop falls through to the last order, the
        // newest one placed; an account with no bills gives null.
        JsonObject last = null;
        for (JsonElement b : server.account("player1").getAsJsonArray("bills")) {
            last = b.getAsJsonObject();
            if (last.get("chargeid").getAsString().equals(chargeId)) return last;
        }
        return last;
    }

    @Test
    public void payViewPricesTheBestCouponAndACancelledChargeReports204() {
        initAndLogin("player1", "xy123456");
        NewPayFragment pay = openPay(2000, "￥18.00");
        assertEquals("138****5678", text(pay, "tv_account"));
        assertEquals("元宝", text(pay, "tv_product_name"));
        // 9.0 gives 2000 * 0.9 = 1800 and 满10减2 gives 2000 - 200 = 1800, so both yield ￥18.00.
        assertEquals("已使用9.0折券", text(pay, "tv_coupon_info"));   // a tie with 满10减2 keeps the first
        assertEquals(View.VISIBLE, view(pay, "pay_action_xyb").getVisibility());

        pay(pay, "pay_action_ali");
        // The ali charge starts the payment activity, and by then the order on the server already
        // carries coupon 101.
        Intent charge = started(pay.getActivity(), PaymentActivity.class);
        assertEquals("101", bill(null).get("couponid").getAsString());
        ActivityController<PaymentActivity> page = Robolectric.buildActivity(PaymentActivity.class, charge).setup();
        // Backing out of the payment activity yields its cancel result, which is handed to the pay
        // page by hand; the page then drops the coupon and shows the full ￥20.00 again.
        page.get().onBackPressed();
        shadowOf(pay.getActivity()).receiveResult(charge, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        waitFor(() -> text(pay, "tv_pay_value").equals("￥20.00"));
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals("不使用优惠券", text(pay, "tv_coupon_info"));
        pay.getActivity().onBackPressed();
        assertEquals(List.of(204), statuses);
    }

    @Test
    public void rechargeShowsThePriceGridAndPaysACustomAmountThroughThePayView() {
        initAndLogin("player1", "xy123456");
        // The recharge intent is taken from the application's shadow because showRecharge starts
        // its activity from there rather than from the game.
        XYSDK.showRecharge(game);
        ActivityController<SdkUserCenterActivity> center = Robolectric.buildActivity(SdkUserCenterActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        SdkUserPayFragment recharge = page(center.get(), SdkUserPayFragment.class);
        waitFor(() -> view(recharge, "scroll_view").getVisibility() == View.VISIBLE);
        GridLayout grid = view(recharge, "grid_layout");
        // The grid holds six items, and the last one is the free-entry price field used below.
        assertEquals(6, grid.getChildCount());
        PayPriceItemView first = (PayPriceItemView) grid.getChildAt(0);
        assertTrue(first.isChecked() && first.isFirstPaid());
        // festival rebate: the coin tab by stages, then the month tab by the VIP rate
        assertTrue(text(recharge, "tv_tips").startsWith("充值越多"));
        assertEquals("返6.4逍遥币", ((TextView) grid.getChildAt(3).findViewById(MResource.getWidgetId(game, "tv_rebate"))).getText().toString());
        // Switching to the month tab changes the rebate shown for the same item, from the coin
        // tab's staged rebate to the player's VIP rate.
        view(recharge, "tv_tab_month").performClick();
        assertEquals("您当前等级是VIP2，可享受+2%充值返利", text(recharge, "tv_tips"));
        assertEquals("返2.56逍遥币", ((TextView) grid.getChildAt(3).findViewById(MResource.getWidgetId(game, "tv_rebate"))).getText().toString());

        PayPriceItemView input = (PayPriceItemView) grid.getChildAt(5);
        ((EditText) input.findViewById(MResource.getWidgetId(game, "et_price"))).setText("15");
        assertTrue(input.isChecked());
        assertFalse(first.isChecked());
        view(recharge, "tv_ensure").performClick();
        // The ensure button starts the center again, and the intent is delivered to the running
        // activity through newIntent, which then shows the pay page for ￥15.00.
        center.newIntent(started(center.get(), SdkUserCenterActivity.class));
        NewPayFragment pay = page(center.get(), NewPayFragment.class);
        waitFor(() -> text(pay, "tv_pay_value").equals("￥15.00"));
        assertEquals("15逍遥币", text(pay, "tv_product_name"));
        // A recharge is not payable in coins, so the coin option is gone and the coupon row
        // hidden.
        assertNull(view(pay, "pay_action_xyb"));   // removed: no coins for a recharge
        assertEquals(View.GONE, view(pay, "ll_coupon_reduce").getVisibility());
        view(pay, "btn_back").performClick();
        assertEquals("订单未生成，取消支付", ShadowToast.getTextOfLatestToast());

        // the rebate can't be fetched: a tip, not a blank page
        server.stop();
        XYSDK.showRecharge(game);
        Robolectric.buildActivity(SdkUserCenterActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webPageLoadsItsUrlWithItsTitleAndReturnsTheCode() {
        // Only init is needed for the protocol page; the login type loads /protocol?type=login
        // under its title.
        init(SECRET);
        OperationUtils.openXYProtocolWeb(game, "login");
        ActivityController<XYWebActivity> web = Robolectric.buildActivity(XYWebActivity.class, started(game, XYWebActivity.class)).setup();
        WebView webView = web.get().findViewById(MResource.getWidgetId(game, "xysdk_common_webview"));
        assertEquals(server.url() + "/protocol?type=login", shadowOf(webView).getLastLoadedUrl());
        assertEquals("用户协议", ((TextView) web.get().findViewById(MResource.getWidgetId(game, "xyTitleTextView"))).getText().toString());
        // a link followed, then back from another app: the page followed stays
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/protocol?type=privacy");
        // After a followed link, a pause, stop and resume keeps the followed address instead of
        // reloading the first.
        web.pause().stop().resume();
        assertEquals(server.url() + "/protocol?type=privacy", shadowOf(webView).getLastLoadedUrl());
        // A callback address with a code and state ends the page with result 2 and the code as an
        // extra.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://auth.example/cb?code=A7&state=xyaz");
        assertEquals(2, shadowOf(web.get()).getResultCode());
        assertEquals("A7", shadowOf(web.get()).getResultIntent().getStringExtra("code"));
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void customAppOrderIsUnpaidOnTheH5AndQrPagesUntilTheTestPaysIt() {
        initAndLogin("player1", "xy123456");
        // Set before openPay so the order, and the result query, use this app id.
        customAppId = "20002";   // its result query carries this appid, signed with the game's secret
        NewPayFragment pay = openPay(600, "￥6.00");
        pay(pay, "pay_action_wx_h5");
        Intent h5 = started(pay.getActivity(), XYWebActivity.class);
        ActivityController<XYWebActivity> web = Robolectric.buildActivity(XYWebActivity.class, h5).setup();
        // The H5 page loads the newest order's charge id; pressing back while unpaid answers fail,
        // and handing that result to the pay page shows the failure toast.
        String h5Charge = bill(null).get("chargeid").getAsString();
        assertEquals(server.url() + "/pay/h5?chargeid=" + h5Charge,
                shadowOf((WebView) web.get().findViewById(MResource.getWidgetId(game, "xysdk_common_webview"))).getLastLoadedUrl());
        assertEquals("fail", back(web.get()));
        shadowOf(pay.getActivity()).receiveResult(h5, shadowOf(web.get()).getResultCode(), shadowOf(web.get()).getResultIntent());
        assertEquals("支付失败，请重新尝试", ShadowToast.getTextOfLatestToast());
        // once paid the same page answers success, but not to a query signed with a wrong secret
        bill(h5Charge).addProperty("status", 1);   // paid: only a test does this
        // A new page built from the same intent answers success once the order is marked paid,
        // while a result query with the wrong secret gets rc -1.
        assertEquals("success", back(Robolectric.buildActivity(XYWebActivity.class, h5).setup().get()));
        assertEquals(-1, XYSDKInterface.postAs("/pay/result", customAppId, "wrong-secret", "chargeid", h5Charge).optInt("rc"));

        pay(pay, "pay_action_qr");
        waitFor(() -> pay.getFragmentManager().findFragmentByTag("pay_qr_code") instanceof PayQRCodeFragment);
        String chargeId = bill(null).get("chargeid").getAsString();
        // Waiting for the server to log one unpaid poll first means the QR page has seen the order
        // unpaid before it is marked paid.
        waitFor(() -> server.log.contains("payresult " + chargeId + " paid=0"));
        bill(chargeId).addProperty("status", 1);   // paid: only a test does this
        NewPayResultFragment result = page(pay.getActivity(), NewPayResultFragment.class);
        assertEquals("微信扫码支付", text(result, "tv_pay_mode"));
        // Finishing from the result page reports 202 exactly once.
        view(result, "btn_finish").performClick();
        assertEquals(List.of(202), statuses);
    }

    /** Back on the H5 pay page: what it answers. */
    private static String back(XYWebActivity web) {
        // The back key on the H5 pay page checks the order, finishes the page and puts the answer
        // in the pay_result extra.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(web::isFinishing);
        return shadowOf(web).getResultIntent().getStringExtra("pay_result");
    }

    @Test
    public void coinsPayFromTheBalanceAndTooFewOfferTheRecharge() {
        initAndLogin("player1", "xy123456");
        NewPayFragment pay = openPay(2000, "￥18.00");
        view(pay, "pay_action_xyb").performClick();
        // At ￥18.00 the coin balance is not enough, so pay is disabled and the recharge button,
        // which opens the center with a link, is offered instead.
        assertEquals(View.VISIBLE, view(pay, "btn_recharge").getVisibility());
        assertFalse(view(pay, "btn_pay").isEnabled());
        view(pay, "btn_recharge").performClick();
        assertNotNull(started(game, SdkUserCenterActivity.class).getStringExtra("link"));
        // Closing this unpaid order gives 204.
        pay.getActivity().onBackPressed();

        // 600 * 0.9 = 540, so the second order shows ￥5.40; paying it in coins shows ￥6.00 on the
        // result page and leaves 400 coins, and closing adds 202.
        pay = openPay(600, "￥5.40");
        pay(pay, "pay_action_xyb");
        NewPayResultFragment result = page(pay.getActivity(), NewPayResultFragment.class);
        assertEquals("￥6.00", text(result, "tv_amount"));
        assertEquals(400, server.account("player1").get("xyb").getAsInt());
        result.getActivity().onBackPressed();
        assertEquals(List.of(204, 202), statuses);
    }

    @Test
    public void priceTakesTheRebateFirstAndJudgesCouponThresholdsAfterIt() {
        initAndLogin("player1", "xy123456");
        server.account("player1").addProperty("internalrebate", 95);
        // 1050 * 0.95 = 997.5 rounds to 997; the 9.0 coupon then gives 997 * 0.9 = 897.3, shown as
        // ￥8.97. The reductions are 1050 - 997 = 53 (￥0.53) and 997 - 897 = 100 (￥1.00), for ￥1.53
        // in all.
        NewPayFragment pay = openPay(1050, "￥8.97");   // 997 after the rebate: 满10减2 no longer applies
        assertEquals("已使用9.0折券", text(pay, "tv_coupon_info"));
        assertEquals("-￥0.53", text(pay, "tv_internal_reduce"));
        assertEquals("-￥1.00", text(pay, "tv_coupon_reduce"));
        assertEquals("-￥1.53", text(pay, "tv_reduce"));
    }

    @Test
    public void nothingOpensBeforeInitOrLogin() {
        // exitSDK leaves the SDK uninitialised, so the first call meets no init and the second an
        // init with no login; neither starts an activity or reports a status.
        XYSDK.exitSDK(game);
        XYSDK.showPayView(game, new PaymentInfo(), statuses::add);
        init(SECRET);
        XYSDK.showPayView(game, new PaymentInfo(), statuses::add);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(statuses.isEmpty());
    }
}
