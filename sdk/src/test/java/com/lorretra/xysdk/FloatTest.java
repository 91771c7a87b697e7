/*
 * Tests the floating window the SDK places over the game, the activity popups and the QR code
 * layers. Float windows are read from Robolectric's shadow WindowManager: the small window is the
 * ImageView added there, and the big one is the view that holds tv_float_gift. Static flags on
 * XYSDKConfig, FloatWindowManager, PopupManage and DownloadQRCodePopupWindow carry over between
 * tests in one JVM, so reset() sets them before each test and removeWindows() takes off any window
 * left behind. Activities the SDK starts are taken from the application shadow and built by hand
 * with Robolectric.
 */
package com.lorretra.xysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorretra.xysdk.activity.PopupManageActivity;
import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.PopupManage;
import com.lorretra.xysdk.ui.fragment.SdkMessageFragment;
import com.lorretra.xysdk.ui.fragment.SdkUserCenterFragment;
import com.lorretra.xysdk.ui.fragment.SdkWebViewFragment;
import com.lorretra.xysdk.view.DownloadQRCodePopupWindow;
import com.lorretra.xysdk.view.FloatWindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

/** Float window, popups, QR layers. */
public class FloatTest extends SdkTestBase {

    @Before
    public void reset() {
        XYSDKConfig.floatWindowServiceRunning = false;
        FloatWindowManager.showFloating = true;
        PopupManage.hasInit = false;
        DownloadQRCodePopupWindow.lstQrInfo = null;
    }

    @After
    public void removeWindows() {
        FloatWindowManager.removeBigWindow(game);
        FloatWindowManager.removeSmallWindow(game);
    }

    /**
     * All root views added through the game Activity's window manager.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
    }

    private List<View> small() {
        // Counts ImageView roots, so a duplicate small window would show up as a size of 2.
        return windows().stream().filter(v -> v instanceof ImageView).collect(Collectors.toList());
    }

    private View big() {
        // Returns null when no big window is open.
        return windows().stream().filter(v -> v.findViewById(id("tv_float_gift")) != null).findFirst().orElse(null);
    }

    private int id(String name) {
        // Widget ids are looked up by name at run time, not through R fields.
        return MResource.getWidgetId(game, name);
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void floatWindowOpensTheCenterAndComesBackWhenItCloses() {
        initAndLogin("player1", "xy123456");
        XYSDK.createFloatWindow(game);
        assertEquals(1, small().size());
        small().get(0).performClick();
        // Tapping the small window replaces it with the big one.
        assertTrue(small().isEmpty());
        big().findViewById(id("tv_float_msg")).performClick();
        // Tapping a row closes the big window and starts the center with the message view as its
        // link.
        assertNull(big());
        Intent center = nextStarted();
        assertEquals(SdkUserCenterActivity.class.getName(), center.getComponent().getClassName());
        assertEquals(SdkUserCenterFragment.USE_MSG_VIEW, center.getStringExtra("link"));
        // closing the center, by Back (the page, then the center) or by a tap outside, leaves the small window
        SdkUserCenterActivity activity = Robolectric.buildActivity(SdkUserCenterActivity.class, center).setup().get();
        // Waits until the message page shows, so the first Back closes that page and the second
        // closes the center.
        page(activity, SdkMessageFragment.class);
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, small().size());
        small().get(0).performClick();
        big().findViewById(id("tv_float_gift")).performClick();
        activity = Robolectric.buildActivity(SdkUserCenterActivity.class, nextStarted()).setup().get();
        // rl_bg is the area outside the center's content; tapping it closes the center.
        activity.findViewById(id("rl_bg")).performClick();
        assertEquals(1, small().size());
        XYSDK.hideFloatWindow(game);
        assertTrue(small().isEmpty());
        XYSDK.showFloatWindow(game);
        assertEquals(1, small().size());
        XYSDK.cancelFloatWindow(game);
        // After cancel, neither kind of float window is left.
        assertTrue(windows().stream().noneMatch(v -> v instanceof ImageView || v.findViewById(id("tv_float_gift")) != null));
    }

    @Test
    public void floatWindowRules() {
        init(SECRET);
        XYSDK.createFloatWindow(game);          // not logged in
        // Without a login, create adds nothing.
        assertTrue(small().isEmpty());
        initAndLogin("player1", "xy123456");
        XYSDK.showFloatWindow(game);            // not created yet
        assertTrue(small().isEmpty());
        XYSDK.createFloatWindow(game);
        // A second create does not add another window.
        XYSDK.createFloatWindow(game);
        assertEquals(1, small().size());
        // the big window is open: no small window over it; its ball folds it back
        small().get(0).performClick();
        XYSDK.showFloatWindow(game);
        // While the big window is open, show does not put a small one over it.
        assertTrue(small().isEmpty());
        big().findViewById(id("iv_float_icon")).performClick();
        assertNull(big());
        assertEquals(1, small().size());
        // cancelled: a center closing does not bring it back
        XYSDK.cancelFloatWindow(game);
        // Calls the same method that brings the small window back when the center closes. After
        // cancel it must add nothing.
        FloatWindowManager.createSmallWindow(XYSDKConfig.activity);
        assertTrue(small().isEmpty());
    }

    @Test
    public void settingsToggle() {
        initAndLogin("player1", "xy123456");
        XYSDK.createFloatWindow(game);
        // The String cast picks the overload that takes a link; with null the center opens on its
        // default page.
        XYSDK.showUserView(game, (String) null);
        SdkUserCenterActivity center = Robolectric.buildActivity(SdkUserCenterActivity.class, nextStarted()).setup().get();
        // The center's rows appear only after its page has loaded.
        waitFor(() -> center.findViewById(id("ll_setting")) != null);
        center.findViewById(id("ll_setting")).performClick();
        waitFor(() -> center.findViewById(id("toggle_switch")) != null);
        View toggle = center.findViewById(id("toggle_switch"));
        toggle.performClick();                      // off: asks first
        // Turning the window off asks first; btn_ensure confirms, and the window goes.
        ShadowDialog.getLatestDialog().findViewById(id("btn_ensure")).performClick();
        assertTrue(small().isEmpty());
        XYSDK.showFloatWindow(game);                // stays off
        assertTrue(small().isEmpty());
        toggle.performClick();                      // on again
        assertEquals(1, small().size());
    }

    private void setPopups(int count) {
        // Replaces the server's popups with pages p1 to pN, titled and filled by number; 2 gives
        // p1 and p2.
        server.data.add("popups", new com.google.gson.JsonArray());
        for (int i = 1; i <= count; i++) {
            JsonObject page = new JsonObject();
            page.addProperty("id", "p" + i);
            page.addProperty("title", "活动" + i);
            page.addProperty("text", "内容" + i);
            server.data.getAsJsonArray("popups").add(page);
        }
    }

    private String shownUrl(PopupManageActivity popup) {
        WebView web = popup.findViewById(id("web_view"));
        // The URL most recently loaded into the popup's web view.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void popupsShowOneAtATime() {
        initAndLogin("player1", "xy123456");
        setPopups(2);
        XYSDK.showUserView(game, (String) null);
        Robolectric.buildActivity(SdkUserCenterActivity.class, nextStarted()).setup();
        // Opening the center makes the SDK start the popup activity, so the test waits until a
        // start is queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        PopupManageActivity popup = Robolectric.buildActivity(PopupManageActivity.class, nextStarted()).setup().get();
        waitFor(() -> shownUrl(popup) != null);
        // The first page shown is p1, loaded from the server's popup path.
        assertEquals(server.url() + "/popup/page?id=p1", shownUrl(popup));
        popup.onBackPressed();
        // Back moves on to the next page, and Back on the last page finishes the activity.
        waitFor(() -> shownUrl(popup).endsWith("id=p2"));
        popup.onBackPressed();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void popupsOncePerLoginAndRetryAfterFailure() {
        init(SECRET);
        // The login flag is set without a server session, so the popup request gets rc 4.
        XYSDKConfig.isLogin = true;                 // the server has no session: rc 4
        XYSDKConfig.currUsername = "player1";
        PopupManage pm = PopupManage.getInstance();
        pm.refreshData();
        // After the failed request shouldRefreshData turns true, so the next refresh asks again.
        waitFor(pm::shouldRefreshData);
        // none: nothing starts, and not asked again in this login
        initAndLogin("player1", "xy123456");
        // A page added by hand, to show the list is cleared when the new answer is handled.
        pm.getLstFragments().add(SdkWebViewFragment.newInstance("stale")); // cleared when the answer is shown
        pm.refreshData();
        // With no popups from the server the list ends up empty and no activity starts.
        waitFor(() -> pm.getLstFragments().isEmpty());
        assertNull(nextStarted());
        // After an answer the flag stays false, so this login does not ask again.
        assertFalse(pm.shouldRefreshData());
    }

    private String decode(ImageView view) throws Exception {
        // Reads the bitmap's ARGB pixels for ZXing's RGBLuminanceSource. This throws if the
        // drawable is not a BitmapDrawable or no QR code is found.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void qrLayerShowsAtInitWhenTheServerAsks() throws Exception {
        init(SECRET);                                   // not asked for: no layer
        // Init loads the QR info even when the layer is not to be shown.
        waitFor(() -> DownloadQRCodePopupWindow.lstQrInfo != null);
        assertNull(latestPopup());
        // show set to 1 makes the next init display the layer.
        server.data.getAsJsonObject("qr").addProperty("show", 1);
        init(SECRET);
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        View layer = latestPopup().getContentView();
        assertEquals("扫码下载逍遥游戏中心", ((TextView) layer.findViewById(id("tv_qr_title"))).getText().toString());
        assertEquals("https://example.com/xy/download", decode(layer.findViewById(id("iv_qr_code"))));
        layer.findViewById(id("tv_close")).performClick();
        assertFalse(latestPopup().isShowing());
    }

    @Test
    public void userCenterRowsShowTheirQrCodes() throws Exception {
        initAndLogin("player1", "xy123456");
        waitFor(() -> DownloadQRCodePopupWindow.lstQrInfo != null);
        XYSDK.showUserView(game, (String) null);
        SdkUserCenterActivity center = Robolectric.buildActivity(SdkUserCenterActivity.class, nextStarted()).setup().get();
        waitFor(() -> center.findViewById(id("rl_download")) != null);
        center.findViewById(id("rl_download")).performClick();
        // The download row shows the download code from the info that init loaded.
        assertEquals("https://example.com/xy/download", decode(latestPopup().getContentView().findViewById(id("iv_qr_code"))));
        // without the info from init the layer fetches it itself
        DownloadQRCodePopupWindow.lstQrInfo = null;
        center.findViewById(id("rl_service")).performClick();
        View layer = latestPopup().getContentView();
        waitFor(() -> ((ImageView) layer.findViewById(id("iv_qr_code"))).getDrawable() != null);
        assertEquals("扫码联系客服", ((TextView) layer.findViewById(id("tv_qr_title"))).getText().toString());
        assertEquals("https://example.com/xy/service", decode(layer.findViewById(id("iv_qr_code"))));
    }
}
