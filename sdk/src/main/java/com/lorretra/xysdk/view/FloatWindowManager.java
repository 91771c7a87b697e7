/*
 * Manages the in-game floating button and its menu, both added as views to the activity's own
 * WindowManager. Tapping one window replaces it with the other. isSystemDialogShown records that
 * the menu is open so the small window is not added back meanwhile, and createSmallWindow's checks
 * allow at most one small window at a time. A menu entry closes the menu, puts the small window
 * back and opens the user center on the page given in ENTRIES.
 */
package com.lorretra.xysdk.view;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lorretra.xysdk.XYSDK;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.fragment.SdkUserCenterFragment;

/**
 * 悬浮窗：游戏界面上的小悬浮球，点击展开大悬浮窗（菜单），菜单项打开用户中心的对应页面
 */
public class FloatWindowManager {
    /** 设置页的开关；为 false 时不显示悬浮窗 */
    public static boolean showFloating = true;
    /** 大悬浮窗展开时为 true，此时不再显示小悬浮窗 */
    public static boolean isSystemDialogShown = false;

    /**
     * Non-null exactly while the view is attached; the remove methods rely on this so that a view
     * is never removed twice.
     */
    private static View smallWindow;
    private static View bigWindow;
    /**
     * The WindowManager each view was added to, kept so that removal goes through the same one.
     */
    private static WindowManager smallWm;
    private static WindowManager bigWm;

    // 菜单项 id 与打开的用户中心页面（null 为首页）
    private static final String[][] ENTRIES = {
            {"tv_float_home", null},
            {"tv_float_gift", SdkUserCenterFragment.USE_GIFT_VIEW},
            {"tv_float_event", SdkUserCenterFragment.USE_EVENT_VIEW},
            {"tv_float_msg", SdkUserCenterFragment.USE_MSG_VIEW}};

    public static void initFloatWindowManager() {
        isSystemDialogShown = false;
        createSmallWindow(XYSDKConfig.activity);
    }

    /**
     * TYPE_APPLICATION windows attach to the activity's window, so no overlay permission is
     * needed. FLAG_NOT_FOCUSABLE leaves key input to the game. Both windows start at the left
     * edge, one third of the way down the screen.
     */
    private static WindowManager.LayoutParams params(Activity activity) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.y = activity.getResources().getDisplayMetrics().heightPixels / 3;
        return lp;
    }

    public static void createSmallWindow(final Activity activity) {
        // Each check is a reason not to show the button: the setting is off, the float service
        // flag is false, the menu is open, a small window already exists, or the activity is
        // missing or finishing.
        if (!showFloating || !XYSDKConfig.floatWindowServiceRunning || isSystemDialogShown || smallWindow != null
                || activity == null || activity.isFinishing()) {
            return;
        }
        smallWindow = LayoutInflater.from(activity).inflate(MResource.getLayId(activity, "xy_float_small_window"), null);
        smallWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSmallWindow(activity);
                createBigWindow(activity);
            }
        });
        smallWm = activity.getWindowManager();
        smallWm.addView(smallWindow, params(activity));
    }

    private static void createBigWindow(final Activity activity) {
        bigWindow = LayoutInflater.from(activity).inflate(MResource.getLayId(activity, "xy_float_big_window"), null);
        // 点击悬浮球收起菜单
        bigWindow.findViewById(MResource.getWidgetId(activity, "iv_float_icon")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeBigWindow must run first because it clears isSystemDialogShown; without
                // that, createSmallWindow would return early.
                removeBigWindow(activity);
                createSmallWindow(activity);
            }
        });
        for (final String[] entry : ENTRIES) {
            bigWindow.findViewById(MResource.getWidgetId(activity, entry[0])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 小悬浮窗即刻放回游戏界面，被用户中心盖住；用户中心不论怎样关闭（×、点外侧、返回键），它都还在
                    removeBigWindow(activity);
                    createSmallWindow(activity);
                    XYSDK.showUserView(activity, entry[1]);
                }
            });
        }
        bigWm = activity.getWindowManager();
        bigWm.addView(bigWindow, params(activity));
        isSystemDialogShown = true;
    }

    public static void removeSmallWindow(Activity activity) {
        if (smallWindow != null) {
            smallWm.removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void removeBigWindow(Activity activity) {
        if (bigWindow != null) {
            bigWm.removeView(bigWindow);
            bigWindow = null;
        }
        // Cleared even when no menu was attached, so this call also resets a stale flag.
        isSystemDialogShown = false;
    }
}
