/*
 * Drives the example game from start to finish under Robolectric against a local platform server.
 * It starts the server, puts the server's address into the host package's meta-data under
 * XYSDK_SERVER, builds GameActivity, then calls the game's SDK actions in order. The SDK only asks
 * Android to start its screens. So the test takes each started intent, builds that activity
 * itself, taps views found by resource name and passes results back. waitFor pumps the main looper
 * until the replies land.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretra.xysdk.activity.SdkCenterActivity;
import com.lorretra.xysdk.activity.SdkUserCenterActivity;
import com.lorretra.xysdk.ui.fragment.NewPayFragment;
import com.lorretra.xysdk.ui.fragment.NewPayResultFragment;
import com.lorretra.xysdk.ui.fragment.SdkUserPayFragment;
import com.lorretra.xysdk.view.LoginDialog;
import com.lorretra.xysdk.view.PayPriceItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

import platform.PlatformServer;

/**
 * Runs the example game under Robolectric, its host: starts the stand-in platform server, points
 * the SDK at it through the XYSDK_SERVER manifest setting, and does what Android and the player do
 * (starts the screens the SDK asks for, taps through them). The game prints what each call gave back.
 * Run: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void play() throws Exception {
        PlatformServer server = PlatformServer.start();
        // The meta-data must go on the package info held by the shadow package manager. It must be
        // set before the activity is built, because building it runs onCreate and with it initSDK.
        PackageInfo host = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        host.applicationInfo.metaData = new Bundle();
        host.applicationInfo.metaData.putString("XYSDK_SERVER", server.url());

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // initCode stays 0 until the init callback fires, so waiting here keeps the login step
        // from starting before init has finished.
        waitFor(() -> game.initCode != 0);

        // login through the login screen: agree to the protocol, type the account, tap login
        game.login();
        IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        LoginDialog login = Robolectric.buildActivity(LoginDialog.class, request.intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(id(game, "btn_sure")).performClick();
        ((TextView) login.findViewById(id(game, "et_name"))).setText("player1");
        ((TextView) login.findViewById(id(game, "et_password"))).setText("xy123456");
        login.findViewById(id(game, "btn_login")).performClick();
        // The screen finishes only after the login reply is handled, so the test waits for
        // isFinishing instead of checking right after the click.
        waitFor(() -> login.isFinishing());
        // Robolectric does not deliver results on its own; handing the login screen's code and
        // intent to the game runs its onActivityResult.
        shadowOf(game).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        game.openUserCenter();
        SdkCenterActivity center = Robolectric.buildActivity(SdkCenterActivity.class, started(game)).setup().get();
        waitFor(() -> center.findViewById(id(game, "tv_title")) != null);
        GameActivity.print("user center", "home of " + ((TextView) center.findViewById(id(game, "tv_title"))).getText());
        center.finish();

        game.recharge();
        SdkUserCenterActivity recharge = Robolectric.buildActivity(SdkUserCenterActivity.class, started(game)).setup().get();
        Fragment rechargePage = page(recharge, SdkUserPayFragment.class);
        ViewGroup grid = rechargePage.getView().findViewById(id(game, "grid_layout"));
        waitFor(() -> grid.getChildCount() > 1);
        StringBuilder prices = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            float price = ((PayPriceItemView) grid.getChildAt(i)).getPrice();
            // A price of zero or less marks the custom amount cell; other prices are cut to whole
            // yuan, so 6.0 prints as 6元.
            prices.append(price > 0 ? (int) price + "元 " : "custom amount");
        }
        GameActivity.print("recharge", "price grid " + prices);
        recharge.finish();

        // pay 6 yuan with the account's coins
        game.pay();
        SdkUserCenterActivity payCenter = Robolectric.buildActivity(SdkUserCenterActivity.class, started(game)).setup().get();
        Fragment payPage = page(payCenter, NewPayFragment.class);
        View payButton = payPage.getView().findViewById(id(game, "btn_pay"));
        payPage.getView().findViewById(id(game, "pay_action_xyb")).performClick();
        // The pay button is enabled some time after the coin channel is picked, so the price is
        // read and the button tapped only once it is enabled.
        waitFor(() -> payButton.isEnabled());
        GameActivity.print("pay page", "price " + ((TextView) payPage.getView().findViewById(id(game, "tv_pay_value"))).getText());
        payButton.performClick();
        page(payCenter, NewPayResultFragment.class);
        payCenter.onBackPressed();

        game.showFloatWindow();
        boolean shown = false;
        // The float window goes to the window manager, not into an activity layout, so the views
        // added there are scanned; shown turns true if any of them is an ImageView.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            shown |= window instanceof ImageView;
        }
        GameActivity.print("float window", "small window over the game: " + shown);

        game.logout();
        waitFor(() -> game.logoutAction != null);
        server.stop();
    }

    private static int id(Activity activity, String name) {
        // SDK ids are looked up by name in the game's package; getIdentifier returns 0 when no
        // such id exists.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The activity the game asked Android to start. */
    private static Intent started(Activity game) {
        Intent[] intent = new Intent[1];
        // Each poll takes the next started intent off the shadow's queue; the one-element array
        // lets the lambda hand that intent out.
        waitFor(() -> (intent[0] = shadowOf(game).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The shown page of this type, once its view exists. */
    private static Fragment page(FragmentActivity activity, Class<? extends Fragment> type) {
        Fragment[] page = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Fragments without a view yet are skipped so the caller can use getView() at
                // once; if several match, the last one in the list wins.
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    page[0] = fragment;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /** Lets the main looper run until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) {
        // Ten seconds of wall time; each round runs what is queued on the main looper, then sleeps
        // 10 ms so background threads can post their replies.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the example waited in vain");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
