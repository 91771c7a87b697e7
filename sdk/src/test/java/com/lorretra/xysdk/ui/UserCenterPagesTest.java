/*
 * Drives the SDK's user-center activity under Robolectric against the local platform server from
 * SdkTestBase, opening each page through XYSDK calls and checking what it shows and where taps
 * lead. The helpers chain: open logs in and builds the activity from the intent the SDK started,
 * list waits until a RecyclerView is bound with an expected item count and has laid out rows, and
 * row scrolls to a position until its view holder exists. Tests read and change player1's account
 * data on the server, and one stops the server.
 */
package com.lorretra.xysdk.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorretra.xysdk.PaymentInfo;
import com.lorretra.xysdk.SdkTestBase;
import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.bean.CouponBaseBean;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.fragment.*;
import com.lorretra.xysdk.view.XYWebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The user center's coupon, event, VIP, banner, web and monthly-card pages against the stand-in. */
public class UserCenterPagesTest extends SdkTestBase {

    /**
     * Logs in as player1, asks the SDK to show the user center at the given link, then builds and
     * sets up the activity from the intent started on the application. Tests that pass an empty
     * link then look up SdkUserCenterFragment.
     */
    private SdkUserCenterActivity open(String link) {
        initAndLogin("player1", "xy123456");
        XYSDK.showUserView(game, link);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(SdkUserCenterActivity.class, intent).setup().get();
    }

    /**
     * The id is a resource name resolved through MResource. A missing view or one that is not a
     * TextView throws instead of returning.
     */
    private static String text(View v, String id) {
        return ((TextView) v.findViewById(MResource.getWidgetId(v.getContext(), id))).getText().toString();
    }

    private static RecyclerView list(Fragment f, String id, int count) {
        RecyclerView rcv = view(f, id);
        // Requiring getChildCount() > 0 as well as the count means rows are laid out, not just the
        // adapter filled, so row() can find view holders afterwards.
        waitFor(() -> rcv.getAdapter() != null && rcv.getAdapter().getItemCount() == count && rcv.getChildCount() > 0);
        return rcv;
    }

    private static View row(RecyclerView rcv, int pos) {
        // scrollToPosition only requests the move; the holder for pos exists only after a layout
        // pass, hence the wait. A position outside the adapter never satisfies it.
        rcv.scrollToPosition(pos);
        waitFor(() -> rcv.findViewHolderForAdapterPosition(pos) != null);
        return rcv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static List<Integer> couponIds(RecyclerView rcv) {
        List<Integer> ids = new ArrayList<>();
        // Reads the adapter's data rather than the rows on screen, so the order checked includes
        // rows not laid out.
        for (CouponBaseBean c : ((com.lorretra.xysdk.ui.adapter.RcvCouponsAdapter) rcv.getAdapter()).getLstData()) {
            ids.add(c.getId());
        }
        return ids;
    }

    @Test
    public void couponsPageListsTheValidCoupons() {
        SdkUserCenterActivity a = open(SdkUserCenterFragment.USE_COUNPONS_VIEW);
        SdkUserCouponsFragment coupons = page(a, SdkUserCouponsFragment.class);
        // Expects coupons 101 then 102; row 1 is therefore 102, whose condition is checked below
        // and reused by the select-mode test.
        RecyclerView rcv = list(coupons, "rcv_coupons", 2);
        assertEquals(List.of(101, 102), couponIds(rcv));
        assertEquals("优惠券", text(coupons.getView(), "tv_title"));
        // The confirm button is not shown on the plain coupons page; the select-mode tests tap it.
        assertEquals(View.GONE, view(coupons, "tv_ensure").getVisibility());
        assertEquals("满10元可用", text(row(rcv, 1), "tv_condition"));
        // reloaded while the server can't be reached: the error view, not an endless spinner
        server.stop();
        coupons.updateData();
        View error = view(coupons, "view_network_error");
        // isShown needs the view and every ancestor visible, so an error view inside a hidden
        // container would fail this wait.
        waitFor(() -> error.isShown());
    }

    @Test
    public void payPagePicksAnotherCouponInSelectMode() {
        initAndLogin("player1", "xy123456");
        PaymentInfo info = new PaymentInfo();
        info.setProductName("元宝");
        info.setProductBody("100元宝");
        info.setAmount(1000);
        XYSDK.showPayView(game, info, status -> { });
        SdkUserCenterActivity a = Robolectric.buildActivity(SdkUserCenterActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        NewPayFragment pay = page(a, NewPayFragment.class);
        TextView couponInfo = view(pay, "tv_coupon_info");
        // Row 1 of the list below is coupon 102, so the pay page starts with 102, whose label is
        // 满10减2.
        waitFor(() -> couponInfo.getText().toString().equals("已使用满10减2"));
        // Tapping the reduce row replaces the pay page with the coupons page inside the same
        // activity, in select mode.
        view(pay, "ll_coupon_reduce").performClick();
        SdkUserCouponsFragment coupons = page(a, SdkUserCouponsFragment.class);
        RecyclerView rcv = list(coupons, "rcv_coupons", 2);
        assertEquals("已选择", text(row(rcv, 1), "tv_state"));
        // Picking row 0 (coupon 101) and confirming returns to the pay page, whose label switches
        // to 101's 9.0折 discount.
        row(rcv, 0).performClick();
        view(coupons, "tv_ensure").performClick();
        waitFor(() -> couponInfo.getText().toString().equals("已使用9.0折券"));
    }

    @Test
    public void selectModeSortsAndMarksCouponsByWhetherTheyCanBeUsed() {
        SdkUserCenterActivity a = open("");
        page(a, SdkUserCenterFragment.class);
        // Seconds since the epoch. 201 is locked until now + 7200 and 202 until now + 3600, so by
        // unlock time 202 comes first in the expected order.
        long now = System.currentTimeMillis() / 1000;
        for (long[] locked : new long[][]{{201, now + 7200}, {202, now + 3600}}) {
            JsonObject c = new JsonObject();
            c.addProperty("id", locked[0]);
            c.addProperty("category", "coupon");
            c.addProperty("locktime", locked[1]);
            c.addProperty("status", 1);
            // Added to the server data after login, so only the coupons page's own fetch sees four
            // coupons. Status 1 is the one /user/coupons keeps when no status is asked for.
            server.account("player1").getAsJsonArray("coupons").add(c);
        }
        // Starts as a non-null marker, so assertNull below shows the listener ran and passed null,
        // not that it never ran.
        Object[] picked = {"none"};
        // Per the comments below, 102 is the preselected coupon and 600 the price the coupons are
        // judged against.
        SdkUserCouponsFragment coupons = new SdkUserCouponsFragment(102, 600);
        coupons.setSelectListener(c -> picked[0] = c);
        coupons.setFragmentChangeListener(a);
        a.onFragmentShow(coupons);
        RecyclerView rcv = list(page(a, SdkUserCouponsFragment.class), "rcv_coupons", 4);
        // usable first, then locked ones by unlock time, then those over the price (10 元 > 6 元)
        assertEquals(List.of(101, 202, 201, 102), couponIds(rcv));
        assertEquals("", text(row(rcv, 0), "tv_state"));   // preselected 102 is not usable at this price
        assertTrue(text(row(rcv, 1), "tv_state").endsWith("后可用"));
        assertEquals("未满足使用条件", text(row(rcv, 3), "tv_state"));
        // Rows 3 and 1 are tapped before row 0; after row 0 is tapped, row 0 shows 已选择.
        row(rcv, 3).performClick();
        row(rcv, 1).performClick();
        row(rcv, 0).performClick();
        assertEquals("已选择", text(row(rcv, 0), "tv_state"));
        row(rcv, 0).performClick();   // a second tap drops it
        assertEquals("", text(row(rcv, 0), "tv_state"));
        view(coupons, "tv_ensure").performClick();
        assertNull(picked[0]);   // handed over: no coupon
        // Confirming closes the coupons page, so its view goes to null.
        waitFor(() -> coupons.getView() == null);
    }

    @Test
    public void eventsPageOpensTheActivityPageAndTheCoupons() {
        SdkUserCenterActivity a = open(SdkUserCenterFragment.USE_EVENT_VIEW);
        SdkUserEventsFragment events = page(a, SdkUserEventsFragment.class);
        RecyclerView rcv = list(events, "rcv_coupons", 2);   // the third event is another game's
        row(rcv, 0).performClick();
        SdkActivityFragment web = page(a, SdkActivityFragment.class);
        assertEquals("新服冲级赛", text(web.getView(), "tv_title"));
        // The event's activityUrl is made absolute with server.url() by /events, and /page serves
        // e1's HTML at that address.
        assertEquals(server.url() + "/page?id=e1", shadowOf((WebView) view(web, "web_view")).getLastLoadedUrl());
        view(web, "btn_back").performClick();
        // On the second event, the tv_right view leads to the coupons list rather than an event
        // page.
        row(rcv, 1).findViewById(MResource.getWidgetId(a, "tv_right")).performClick();
        list(page(a, SdkUserCouponsFragment.class), "rcv_coupons", 2);
    }

    @Test
    public void vipPageShowsTheAccountsLevelGroupPointsAndRules() {
        SdkUserCenterActivity a = open(SdkUserCenterFragment.USE_VIP_VIEW);
        SdkVipInfoFragment vip = page(a, SdkVipInfoFragment.class);
        list(vip, "rcv", 4);
        RecyclerView tags = view(vip, "rcv_feature");
        // the carousel moves to player1's group (VIP1-2): its three privileges and two coupons
        waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms so delayed messages posted
            // there, such as the carousel's moves, can run. Without it the count could never
            // change during the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return tags.getAdapter().getItemCount() == 3;
        });
        assertEquals(2, ((RecyclerView) view(vip, "rcv_coupons")).getAdapter().getItemCount());
        // The title's colour is the xy_vip_text_1 resource.
        assertEquals(a.getResources().getColor(MResource.getColorId(a, "xy_vip_text_1")),
                ((TextView) view(vip, "tv_title")).getCurrentTextColor());
        view(vip, "tv_rule").performClick();
        RecyclerView rules = list(page(a, SdkVipRuleFragment.class), "rcv_vip_rules", 8);
        assertEquals("VIP2", text(row(rules, 3), "tv_level"));
        // Leaves the rules page so the VIP page's views can be tapped again.
        a.onBackPressed();
        view(vip, "ll_points").performClick();
        SdkUserPointsFragment points = page(a, SdkUserPointsFragment.class);
        list(points, "rcv_list", 2);
        // The title joins 我的积分 with the account's points as served by /user/points, 30 here.
        assertEquals("我的积分 30", text(points.getView(), "tv_title"));
    }

    @Test
    public void homeBannersOpenTheirPages() {
        SdkUserCenterActivity a = open("");
        SdkUserCenterFragment home = page(a, SdkUserCenterFragment.class);
        RecyclerView banners = list(home, "ll_event_banner", 3);
        row(banners, 0).performClick();
        WebView web = view(page(a, SdkWebViewFragment.class), "web_view");
        // b1's linkurl, made absolute by /banners.
        assertEquals(server.url() + "/page?id=b1", shadowOf(web).getLastLoadedUrl());
        row(banners, 1).performClick();
        WebView card = view(page(a, SdkWebViewMonthlyCardFragment.class), "web_view");
        // The second banner opens the same monthly-card address that the last test loads.
        assertEquals(server.url() + "/monthlycard?appid=20002", shadowOf(card).getLastLoadedUrl());
        row(banners, 2).performClick();   // an activity banner opens the web activity only
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(XYWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(server.url() + "/page?id=b3", started.getStringExtra(XYWebActivity.KEY_URL));
        // The same WebView is still found, so the activity banner did not rebuild the web page
        // already open.
        assertSame(web, view(page(a, SdkWebViewFragment.class), "web_view"));
    }

    @Test
    public void monthlyCardPageBuysThroughTheJsBridge() throws Exception {
        SdkUserCenterActivity a = open(SdkUserCenterFragment.USE_MONTHLY_CARD_VIEW);
        SdkWebViewMonthlyCardFragment card = page(a, SdkWebViewMonthlyCardFragment.class);
        WebView web = view(card, "web_view");
        String url = server.url() + "/monthlycard?appid=20002";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the client's onPageStarted is called by hand
        // before the bridge is used.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // "function" is the name under which the page's script reaches the bridge,
        // window['function'].
        SdkWebViewFragment.WebAppInterface js = (SdkWebViewFragment.WebAppInterface) shadowOf(web).getJavascriptInterface("function");
        JSONObject user = new JSONObject(js.getUserInfo());
        assertEquals("player1", user.getString("username"));
        assertEquals("", user.getString("password"));   // the account's password is not handed to web pages
        // the page's own buy button
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes the JSON argument of openPayPanel out of the page's buy() script, so the call
        // carries the order the page itself would send. If the pattern finds no such call,
        // replaceAll leaves the whole HTML unchanged.
        js.openPayPanel(html.replaceAll("(?s).*openPayPanel\\('([^']*)'\\).*", "$1"));
        shadowOf(Looper.getMainLooper()).idle();
        // The pay panel opens as a new SdkUserCenterActivity whose "type" extra is
        // TYPE_PAY_CENTER.
        assertEquals(SdkUserCenterActivity.TYPE_PAY_CENTER, shadowOf(a).getNextStartedActivity().getIntExtra("type", SdkUserCenterActivity.TYPE_UNKNOWN));
        // The static payment info is filled from the order JSON the page built: 月卡, 3000 and app
        // 20002.
        assertEquals("月卡", XYSDKConfig.paymentInfo.getProductName());
        assertEquals(3000, XYSDKConfig.paymentInfo.getAmount());
        assertEquals("20002", XYSDKConfig.paymentInfo.getCustomAppId());
        js.userLogin();
        shadowOf(Looper.getMainLooper()).idle();
        // With a user already logged in, userLogin reloads the page exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        js.closePage();
        waitFor(() -> card.getView() == null);
    }
}
