/*
 * Hosts the user center or the payment page as a chain of PageFragments that slides in from the
 * left. The intent's type chooses the first fragment in initView. Every fragment reaches the
 * screen through onFragmentShow, which adds it, makes it topFragment and records it in fragmentMap
 * under its index. Hiding a page, by the page itself or by a back press, moves topFragment to the
 * page one index lower and refreshes it; hiding index 0 closes the activity and restores the
 * floating window.
 */
package com.lorretra.xysdk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.listener.IFragmentChangeListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.ui.fragment.NewPayFragment;
import com.lorretra.xysdk.ui.fragment.PageFragment;
import com.lorretra.xysdk.ui.fragment.SdkCenterFragment;
import com.lorretra.xysdk.utils.DevicesInfoUtils;
import com.lorretra.xysdk.view.FloatWindowManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SdkCenterActivity extends FragmentActivity implements IFragmentChangeListener {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_USER_CENTER = 0;
    public static final int TYPE_PAY_CENTER = 1;
    public static final int TYPE_FAST_TRACK = 2;

    private int type;   // 用户中心打开类型
    /**
     * Handed to SdkCenterFragment only when type is TYPE_FAST_TRACK; null when the intent has no
     * such extra.
     */
    private ArrayList<String> lstFastTrack; // 快速跳转
    private FrameLayout fragmentContainer;
    private int fragmentContainerId;

    /**
     * Pages keyed by getIndex(), which onFragmentHide uses to find the page below; a second page
     * with the same index replaces the first entry.
     */
    private final  HashMap<Integer, PageFragment> fragmentMap = new HashMap<>();
    /**
     * Page currently in front; null before any page is shown and after index 0 is hidden, in which
     * case back simply finishes.
     */
    private PageFragment topFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", TYPE_UNKNOWN);
        lstFastTrack = getIntent().getStringArrayListExtra("nextPage");

        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏顶部状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //用户中心界面布局
        setContentView(MResource.getLayId(this, "xy_main_layout"));

        initView();

        animateShow();
    }

    private void initView() {
        fragmentContainerId = MResource.getWidgetId(this, "container_left");
        fragmentContainer = (FrameLayout) findViewById(fragmentContainerId);
        LinearLayout rightPanel = (LinearLayout) findViewById(MResource.getWidgetId(this, "container_right"));
        rightPanel.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                closeCenterView();
            }
        });
        
        // The tap-to-close panel beside the page exists only in landscape; in portrait it is GONE,
        // and closing goes through back presses or the pages themselves.
        if (DevicesInfoUtils.isLandscape(this)) {
            rightPanel.setVisibility(View.VISIBLE);
        } else {
            rightPanel.setVisibility(View.GONE);
        }
        
        // TYPE_UNKNOWN, or any other value, matches no case, so the activity opens with an empty
        // container.
        switch (type) {
            case TYPE_PAY_CENTER:
                showPaymentCenter();
                break;
            case TYPE_FAST_TRACK:
                showUserCenter(lstFastTrack);
                break;
            case TYPE_USER_CENTER:
                showUserCenter(null);
                break;
        }
    }

    private void showUserCenter(ArrayList<String> nextPage) {
        PageFragment inFragment = SdkCenterFragment.newInstance(nextPage);
        inFragment.setFragmentChangeListener(this);
        onFragmentShow(inFragment);
    }

    private void showPaymentCenter() {
        PageFragment payFragment = NewPayFragment.newInstance();
        payFragment.setFragmentChangeListener(this);
        onFragmentShow(payFragment);
    }

    /**
     * 入场效果
     */
    private void animateShow() {
        // Slides the left container from one full width off-screen into place over 500 ms. It runs
        // after initView because it needs fragmentContainer.
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(500);
        fragmentContainer.startAnimation(anim);
    }

    /**
     * 主动关闭
     */
    private void closeCenterView() {
        // The small floating window is recreated after finishing, except when running inside
        // com.lorretra.market.
        finish();
        if (!"com.lorretra.market".equals(getApplicationContext().getPackageName())) {
            FloatWindowManager.createSmallWindow(XYSDKConfig.activity);
        }
    }

    @Override
    public void onBackPressed() {
        if (topFragment != null) {
            onFragmentHide(topFragment);
        } else {
            finish();
        }
    }

    /**
     * The first show of a fragment adds it with a back-stack entry; a fragment hidden earlier is
     * shown again rather than added twice.
     */
    private void switchFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!fragment.isAdded()) {
            transaction.add(fragmentContainerId, fragment);
            transaction.addToBackStack(null);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();

    }

    @Override
    public void onFragmentShow(PageFragment nextFragment) {
        switchFragment(nextFragment);
        topFragment = nextFragment;
        fragmentMap.put(nextFragment.getIndex(), nextFragment);
    }

    @Override
    public void onFragmentHide(PageFragment pageFragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(pageFragment);
        transaction.commit();

        // Index 0 is treated as the root page. Example: with pages 0, 1 and 2 shown, hiding 2
        // makes page 1 the top and calls updateData on it, while hiding page 0 closes the whole
        // center.
        int index = pageFragment.getIndex();
        if (index == 0) {
            topFragment = null;
            closeCenterView();
        } else {
            index --;
            // An index with no entry leaves topFragment null, so the next back press finishes the
            // activity.
            topFragment = fragmentMap.get(index);
            if (topFragment != null) {
                topFragment.updateData();
            }
        }
    }

    @Override
    public void onFragmentCloseAll(PageFragment pageFragment) {

    }
}
