/*
 * Process-wide singleton that fetches the popup list once per login and opens PopupManageActivity
 * when there is something to show. Callers check shouldRefreshData and then call refreshData. The
 * hasInit flag is set before the request and cleared again on failure, so a later open retries.
 * Each popup URL in the reply becomes a web-view fragment in lstFragments, which getLstFragments
 * exposes.
 */
package com.lorretra.xysdk.tools;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorretra.xysdk.activity.PopupManageActivity;
import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.ui.fragment.PageFragment;
import com.lorretra.xysdk.ui.fragment.SdkWebViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 弹窗管理：每次登录后第一次打开用户中心或支付页时取一次弹窗页面，有页面时由 PopupManageActivity 逐个显示
 */
public class PopupManage {
    /** 本次登录是否已取过弹窗；注销时置为 false */
    public static boolean hasInit = false;
    private static PopupManage instance;
    /**
     * Shared list, rebuilt on the main thread each time a fetch succeeds.
     */
    private final ArrayList<PageFragment> lstFragments = new ArrayList<PageFragment>();

    public static synchronized PopupManage getInstance() {
        if (instance == null) {
            instance = new PopupManage();
        }
        return instance;
    }

    public boolean shouldRefreshData() {
        return !hasInit && XYSDKConfig.isLogin;
    }

    public void refreshData() {
        // Set before the request goes out, so a second call while it is in flight finds
        // shouldRefreshData returning false.
        hasInit = true;
        XYSDKInterface.getPopupList(new BaseRequestListener<String>() {
            @Override
            public void onSuccess(final String response) {
                // The listener may be called off the main thread; posting to the main Looper lets
                // show build fragments and start an activity on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        show(response);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // 下次打开时再取
                hasInit = false;
            }
        });
    }

    private void show(String response) {
        // A malformed reply or entry stops parsing at that point, but fragments already built from
        // earlier entries are still shown.
        lstFragments.clear();
        try {
            JSONArray popups = new JSONObject(response).getJSONArray("popups");
            for (int i = 0; i < popups.length(); i++) {
                lstFragments.add(SdkWebViewFragment.newInstance(popups.getJSONObject(i).getString("url")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No activity starts when the list is empty or when XYSDKConfig holds no current activity.
        if (!lstFragments.isEmpty() && XYSDKConfig.activity != null) {
            Intent intent = new Intent(XYSDKConfig.activity, PopupManageActivity.class);
            XYSDKConfig.activity.startActivity(intent);
        }
    }

    public ArrayList<PageFragment> getLstFragments() {
        return lstFragments;
    }
}
