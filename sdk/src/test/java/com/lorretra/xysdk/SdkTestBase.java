/*
 * A fresh PlatformServer and game Activity are made before each test, and the server is stopped
 * after it. init and initAndLogin store callback results in protected fields that the tests assert
 * on. All waiting goes through waitFor, which runs the main looper so SDK callbacks posted there
 * execute on the test thread.
 */
package com.lorretra.xysdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.AccountManage;
import com.lorretra.xysdk.tools.MResource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import platform.PlatformServer;

/**
 * Starts the stand-in server, points the SDK at it through the manifest setting and gives each
 * test a game Activity, as a game's process would have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Tests expect the server to accept this APPID and SECRET; init with any other secret gets
     * code 201.
     */
    protected static final String APPID = "10001";
    protected static final String SECRET = "d22c16b3db497be7aade5c47436b8438";

    protected PlatformServer server;
    protected Activity game;
    protected int initCode;
    protected String initMessage;
    protected int loginCode;
    protected String logoutAction;

    @Before
    public void startServer() throws Exception {
        server = PlatformServer.start();
        // Set before the game Activity is built and before any test calls the SDK.
        pointSdkAt(server.url());
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void pointSdkAt(String url) {
        // Changes the package info that the shadow PackageManager hands out, so later meta-data
        // reads see this URL. metaData is null when the manifest declares none, hence the check
        // below.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(XYSDKConfig.META_SERVER, url);
    }

    protected static GameParamInfo params(String appid, String secret) {
        GameParamInfo info = new GameParamInfo();
        info.setAppid(appid);
        info.setAppsecret(secret);
        return info;
    }

    /** XYSDK.initSDK as a game calls it; waits for the init callback. */
    protected void init(String secret) {
        // Reset so the wait below needs this call's callback. A callback with code 0 would never
        // end the wait, and the test would time out.
        initCode = 0;
        XYSDK.initSDK(game, params(APPID, secret), new InitCallbackListener() {
            @Override
            public void onSDKInitFinished(int code, String message) {
                initCode = code;
                initMessage = message;
            }
        }, new LoginCallbackListener() {
            @Override
            public void onLoginFinished(int code) {
                loginCode = code;
            }

            @Override
            public void onLogoutFinished(int code, String action) {
                logoutAction = action;
            }
        });
        waitFor(() -> initCode != 0);
    }

    /** Init with the right secret, then the login request, state and saved account a login leaves. */
    protected void initAndLogin(String username, String password) {
        init(SECRET);
        final String[] answer = new String[1];
        // accountLogin only sends the request. The login state is then set here: syncBaseInfo from
        // the reply, the isLogin flag and the saved account.
        XYSDKInterface.accountLogin(username, password, new BaseRequestListener<String>() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }
        });
        waitFor(() -> answer[0] != null);
        try {
            XYSDKConfig.syncBaseInfo(new JSONObject(answer[0]));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        XYSDKConfig.isLogin = true;
        AccountManage.saveAccount(username, password);
    }

    /** Waits until the activity shows a page of exactly this class, and gives its topmost one. */
    protected static <T extends Fragment> T page(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            // Matches the exact class, not subclasses, and skips fragments whose view is not
            // created yet. The list is refilled on each poll.
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.getClass() == type && f.getView() != null) found.add(type.cast(f));
            }
            return !found.isEmpty();
        });
        // The last match in FragmentManager order is taken as the topmost page.
        return found.get(found.size() - 1);
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V view(Fragment fragment, String id) {
        // The cast is unchecked, so a wrong V fails as a ClassCastException in the caller. The
        // fragment must already have a view.
        return (V) fragment.getView().findViewById(MResource.getWidgetId(fragment.getContext(), id));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so it passes
                    // through the catch below unwrapped.
                    fail("timed out waiting");
                }
                // idle() runs tasks posted to the main looper, and the sleep gives background
                // threads time to move on.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition end the test as an AssertionError.
            throw new AssertionError(e);
        }
        // A final idle runs what was posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
