/*
 * Drives the SDK's public calls against the platform server that SdkTestBase starts, and covers
 * init, status queries, exit and the game-list requests. Each test calls an XYSDK method on the
 * game Activity, then waits on the main looper until a callback, the server's log or the server's
 * stored data shows the effect. Answer collects one game-list reply. Tests change server.data
 * before a call to steer what the server sends back.
 */
package com.lorretra.xysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.download.DownloadService;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.view.HintDialog;
import com.lorretra.xysdk.view.common.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Init, status, exit, game lists, install history. */
public class CoreTest extends SdkTestBase {

    /** What a game-list listener got: the answer's JSON, or the failure code. */
    private static class Answer extends BaseRequestListener<String> {
        /**
         * Set from the SDK's callback and read by the polling test thread, hence volatile. A
         * failure code of 0 counts as "no answer yet" in await().
         */
        volatile JSONObject json;
        volatile int failure;

        @Override
        public void onSuccess(String response) {
            try {
                // A reply that is not a JSON object becomes an IllegalStateException thrown from
                // the callback, instead of leaving json null until the wait times out.
                json = new JSONObject(response);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onFailure(int code, String message) {
            failure = code;
        }

        /**
         * Returns this so a test can chain await() with a read of json, ids() or failure.
         */
        Answer await() {
            waitFor(() -> json != null || failure != 0);
            return this;
        }

        /**
         * Joins the "orgid" of each element of the reply's "list" array with commas, in list
         * order. For example, entries g100 then g101 give "g100,g101", and an empty list gives "".
         * json must already be set, so call this only after a successful await().
         */
        String ids() throws Exception {
            StringBuilder ids = new StringBuilder();
            JSONArray list = json.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                ids.append(i > 0 ? "," : "").append(list.getJSONObject(i).getString("orgid"));
            }
            return ids.toString();
        }
    }

    @Test
    public void initWithTheRightSecretAuthenticatesTheGame() {
        // Empties the pay channel list so that the wait below can only pass once init has filled
        // it again.
        Constant.list = new com.lorretra.xysdk.bean.PayItem[0];
        init(SECRET);

        assertEquals(200, initCode);
        assertTrue(XYSDKConfig.isInit);
        assertEquals("逍遥示例游戏", XYSDKConfig.gameName);
        // The pay list arrives after the init callback, so the test waits for it rather than
        // reading it at once.
        waitFor(() -> Constant.list.length == 3);
        assertEquals("微信扫码支付", Constant.list[2].name);
        waitFor(() -> server.log.contains("statistics login init_complete type=1"));
        // Init also starts DownloadService from the game's Activity.
        Intent service = shadowOf(game).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

        // the game's activity is recreated and inits again: the wait dialog shows over the new one
        game = Robolectric.buildActivity(Activity.class).setup().get();
        init(SECRET);
        // reduce((a, b) -> b) keeps the last HintDialog shown, which is the one raised by the
        // second init.
        Dialog hint = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof HintDialog).reduce((a, b) -> b).get();
        // The dialog's context wraps an Activity, so its base context is compared with the new
        // game Activity and not the old one.
        assertSame(game, ((ContextWrapper) hint.getContext()).getBaseContext());
    }

    @Test
    public void initFailsWithAWrongSecretOrWithoutTheServer() {
        init("wrong-secret");
        assertEquals(201, initCode);
        assertTrue(initMessage.contains("appid和appsecret"));
        assertFalse(XYSDKConfig.isInit);

        // With the server stopped the request cannot connect. That gives the same code 201 as a
        // wrong secret, but a different message.
        server.stop();
        init(SECRET);
        assertEquals(201, initCode);
        assertTrue(initMessage.contains("请检查网络"));
    }

    @Test
    public void anEmptyPayChannelListGivesTheDefaultList() {
        // An empty "paylist" from the server must still leave the SDK with channels to offer.
        server.data.add("paylist", new JsonArray());
        Constant.list = new com.lorretra.xysdk.bean.PayItem[0];
        init(SECRET);
        waitFor(() -> Constant.list.length > 0);
        assertEquals("支付宝", Constant.list[0].name);
    }

    @Test
    public void statusTellsWhatInitAndLoginSet() {
        init(SECRET);
        assertFalse(XYSDK.checkLoginStatus());
        assertEquals("", XYSDK.getUserName());
        assertTrue(XYSDK.checkReChargeOpen());
        assertEquals(576, XYSDK.getVersion());

        initAndLogin("player1", "xy123456");
        assertTrue(XYSDK.checkLoginStatus());
        assertEquals("player1", XYSDK.getUserName());
        assertEquals("13812345678", XYSDK.getPhoneNumber());
    }

    @Test
    public void exitClearsTheStateAndDoesNothingBeforeInit() {
        initAndLogin("player1", "xy123456");
        XYSDK.exitSDK(game);
        assertFalse(XYSDKConfig.isInit);
        assertFalse(XYSDK.checkLoginStatus());
        assertEquals(null, XYSDKConfig.gameParamInfo);

        // Set by hand after the exit, to show that a second exit before any init leaves the state
        // untouched.
        XYSDKConfig.currUsername = "still";
        XYSDK.exitSDK(game);
        assertEquals("still", XYSDK.getUserName());
    }

    @Test
    public void gameListsAnswerForTheirInput() throws Exception {
        initAndLogin("player1", "xy123456");
        GameParamInfo params = params(APPID, SECRET);

        Answer booked = new Answer();
        XYSDK.getGameBookStatus(game, params, "g101", "player1", "role1", booked);
        assertTrue(booked.await().json.getBoolean("booked"));

        Answer played = new Answer();
        XYSDK.getUserGames(game, "player1", played);
        assertEquals("g103", played.await().ids());

        Answer firstPage = new Answer();
        // A page size of 2, page 1 and no keyword give the first two of the three booking games,
        // while "total" still counts all three.
        XYSDK.getBookingList(game, params, 2, 1, "", firstPage);
        assertEquals("g100,g101", firstPage.await().ids());
        assertEquals(3, firstPage.json.getInt("total"));

        Answer auto = new Answer();
        // The keyword narrows the auto-download list to a single game.
        XYSDK.getAutoDownloadList(game, params, "仙剑", auto);
        assertEquals("g102", auto.await().ids());
    }

    @Test
    public void gameListsWorkWithoutInit() throws Exception {
        // Clearing the server address is how this test makes it look as if initSDK never ran. The
        // calls below still get answers, so they find the server without it.
        XYSDKConfig.serverAddr = "";                    // a fresh process: no initSDK
        Answer booked = new Answer();
        XYSDK.getGameBookStatus(game, params(APPID, SECRET), "g101", "player1", "", booked);
        assertTrue(booked.await().json.getBoolean("booked"));
        Answer played = new Answer();
        XYSDK.getUserGames(game, "player1", played);
        assertEquals("g103", played.await().ids());
    }

    @Test
    public void aBookingIsRecordedAndListed() throws Exception {
        initAndLogin("player1", "xy123456");
        Answer book = new Answer();
        XYSDK.bookGame("g100", book);
        assertTrue(book.await().json.getBoolean("booked"));

        Answer booked = new Answer();
        XYSDK.getUserBooked(game, "player1", booked);
        // The new booking g100 is listed after g101, which was already booked for this player.
        assertEquals("g101,g100", booked.await().ids());

        Answer unknown = new Answer();
        XYSDK.bookGame("nope", unknown);
        // An unknown game id ends in failure code -2, not in a success reply.
        assertEquals(-2, unknown.await().failure);
    }

    @Test
    public void bookingListPagesAreCachedUntilRemoved() throws Exception {
        init(SECRET);
        GameParamInfo params = params(APPID, SECRET);
        Answer first = new Answer();
        XYSDK.getBookingList(game, params, 10, 1, "racing", first);
        assertEquals("", first.await().ids());

        // The game at index 3 of the server's list becomes a booking game, and the next request
        // without a refresh must not see it.
        server.data.getAsJsonArray("games").get(3).getAsJsonObject().addProperty("status", "booking");
        Answer cached = new Answer();
        XYSDK.getBookingList(game, params, 10, 1, "racing", cached);
        assertEquals("", cached.await().ids());
        Answer fresh = new Answer();
        // The extra true argument skips the cached page and asks the server again.
        XYSDK.getBookingList(game, params, 10, 1, "racing", fresh, true);
        assertEquals("g103", fresh.await().ids());
    }

    @Test
    public void installHistoryIsRecordedByTheServer() {
        initAndLogin("player1", "xy123456");
        XYSDK.recordInstalledApp("仙侠奇缘", "com.example.xianxia");
        // The record call takes no listener, so the test waits on the account the server has
        // stored.
        waitFor(() -> server.account("player1").has("history"));
        assertTrue(server.account("player1").getAsJsonArray("history").toString().contains("com.example.xianxia"));
    }
}
