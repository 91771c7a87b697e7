/*
 * Routes the intent type to a first page, lays out a left home container and a right sub-page
 * container for the screen orientation, and manages how pages open and close. Every page goes
 * through onFragmentShow, which calls switchFragment to attach it to the right container and then
 * files it as the user center home, the pay home or a stack entry. onFragmentHide removes a page,
 * pops the stack and refreshes whatever page is uncovered. Closing runs closeCenterView, whose
 * slide-out animation finishes the activity; it also restores the floating window and fires the
 * pay home page's payment callback.
 */
package com.lorretra.xysdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorretra.xysdk.config.XYSDKConfig;
import com.lorretra.xysdk.listener.IFragmentChangeListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.PopupManage;
import com.lorretra.xysdk.ui.fragment.NewPayFragment;
import com.lorretra.xysdk.ui.fragment.NewPayResultFragment;
import com.lorretra.xysdk.ui.fragment.PageFragment;
import com.lorretra.xysdk.ui.fragment.SdkCenterFragment;
import com.lorretra.xysdk.ui.fragment.SdkUserCenterFragment;
import com.lorretra.xysdk.utils.DevicesInfoUtils;
import com.lorretra.xysdk.view.FloatWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-panel host. The home page sits in the left container and sub-pages stack in the right one.
 * fragmentStack is that sub-page stack; the home page and the pay home page are tracked separately
 * and never pushed.
 */
public class SdkUserCenterActivity extends FragmentActivity implements IFragmentChangeListener {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_USER_CENTER = 0;
    public static final int TYPE_PAY_CENTER = 1;
    public static final int TYPE_FAST_TRACK = 2;
    public static final int TYPE_MESSAGE = 3;// 消息界面
    public static final int TYPE_EVENT = 4;// 活动界面

    private int type;   // 用户中心打开类型
    private ArrayList<String> lstFastTrack;// 快速跳转
    private FrameLayout fragmentContainer;
    private int fragmentContainerId;
    /**
     * Resource id of the right container; switchFragment adds sub-pages there, while the user
     * center home and a pay home page use fragmentContainerId.
     */
    private int fragmentContainerRightId;
    /**
     * Passed to the user center page as its "link" argument; an empty value becomes null before
     * that.
     */
    private String link = "";
    //管理fragment的栈结构 (保存 Fragment)
    private final List<PageFragment> fragmentStack = new ArrayList<>();
    /**
     * Set by onFragmentShow when a SdkUserCenterFragment is shown and cleared when the whole
     * center closes; it is refreshed whenever the sub-page stack empties.
     */
    private SdkUserCenterFragment homeFragment;
    /**
     * Pay page that owns the left container; switchFragment sets it only when no user center page
     * is attached, and it is never pushed on fragmentStack. While it is non-null, closing or
     * backing out must still call its onPayCallback.
     */
    private NewPayFragment homePayFragment;

    /**
     * Kept so animateHide can tell whether an exit animation is already running.
     */
    private TranslateAnimation reverseAnim;
    private RelativeLayout rlBg;
    private FrameLayout rightContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getIntExtra("type", TYPE_UNKNOWN);
        lstFastTrack = getIntent().getStringArrayListExtra("nextPage");
        link = getIntent().getStringExtra("link");
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏顶部状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //用户中心界面布局
        setContentView(MResource.getLayId(this, "sdk_main_layout"));

        initView();

        animateShow();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    private void initView() {
        fragmentContainerId = MResource.getWidgetId(this, "container_left");
        fragmentContainer = (FrameLayout) findViewById(fragmentContainerId);
        fragmentContainerRightId = MResource.getWidgetId(this, "container_right");
        rightContainer = (FrameLayout) findViewById(MResource.getWidgetId(this, "container_right"));
        rlBg = (RelativeLayout) findViewById(MResource.getWidgetId(this, "rl_bg"));
        rlBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCenterView();
            }
        });

        // In landscape the right container sits beside the left one, and both get fixed widths
        // from dimension resources.
        if (DevicesInfoUtils.isLandscape(this)) {
            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightContainer.getLayoutParams();
            rightParams.addRule(RelativeLayout.RIGHT_OF, fragmentContainer.getId());
            rightParams.width = getResources().getDimensionPixelSize(MResource.getDimenId(this, "xy_new1600_user_center_home_width_big"));
            rightContainer.setLayoutParams(rightParams);
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            leftParams.width = getResources().getDimensionPixelSize(MResource.getDimenId(this, "xy_new1600_user_center_home_width_small"));
            fragmentContainer.setLayoutParams(leftParams);
        } else {
            // In portrait the RIGHT_OF rule is dropped and both containers get 80% of the screen
            // width; for example, a 1080 px wide screen gives 864 px, with the int cast dropping
            // any fraction.
            double scaleWidth = 0.8;
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            double pageWidth = displayWidth * scaleWidth;
            RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightContainer.getLayoutParams();
            rightParams.removeRule(RelativeLayout.RIGHT_OF);
            rightParams.width = (int) pageWidth;
            rightContainer.setLayoutParams(rightParams);
            RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            leftParams.width = (int) pageWidth;
            fragmentContainer.setLayoutParams(leftParams);
        }

        // TYPE_MESSAGE, TYPE_EVENT, TYPE_UNKNOWN and TYPE_FAST_TRACK all fall to the user center
        // branch; only TYPE_PAY_CENTER opens the pay page directly.
        switch (type) {
            case TYPE_PAY_CENTER:
                showPaymentCenter();
                break;
            case TYPE_FAST_TRACK:
            case TYPE_USER_CENTER:
            default:
                if (TextUtils.isEmpty(link)) {
                    showUserCenter(null);
                } else {
                    showUserCenter(link);
                }
                break;
        }

    }

    /**
     * Null when the pay page was opened over the user center, since it then sits in the right
     * container as a stack entry, and also after the center closes.
     */
    public NewPayFragment getHomePayFragment() {
        return homePayFragment;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the same extras as onCreate and shows a fresh first page alongside whatever is
        // already attached; layout and entry animation are not redone.
        type = intent.getIntExtra("type", TYPE_UNKNOWN);
        lstFastTrack = intent.getStringArrayListExtra("nextPage");
        link = intent.getStringExtra("link");
        switch (type) {
            case TYPE_PAY_CENTER:
                showPaymentCenter();
                break;
            case TYPE_FAST_TRACK:
            case TYPE_USER_CENTER:
            default:
                if (TextUtils.isEmpty(link)) {
                    showUserCenter(null);
                } else {
                    showUserCenter(link);
                }
                break;
        }

    }

    private void showUserCenter(String link) {
        PopupManage pm = PopupManage.getInstance();
        // Lets the popup manager reload its data before the user center page is created.
        if (pm.shouldRefreshData()) {
            pm.refreshData();
        }

        // 用户中心Fragment
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        // This is a local variable, not the field; the field is set when onFragmentShow receives
        // this SdkUserCenterFragment.
        SdkUserCenterFragment homeFragment = new SdkUserCenterFragment();
        homeFragment.setArguments(bundle);
        homeFragment.setFragmentChangeListener(this);
        onFragmentShow(homeFragment);
    }

    private void showPaymentCenter() {

        NewPayFragment payFragment = NewPayFragment.newInstance();
        payFragment.setFragmentChangeListener(this);
        onFragmentShow(payFragment);
    }

    /**
     * 入场效果
     */
    private void animateShow() {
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
     * 主动关闭：播放退出动画并显示悬浮窗
     */
    private void closeCenterView() {
        // The activity is not finished here; animateHide finishes it when the slide-out ends, so
        // the floating window is created while the page is still leaving.
        animateHide();
        if (!"com.lorretra.market".equals(getApplicationContext().getPackageName())) {
            FloatWindowManager.createSmallWindow(XYSDKConfig.activity);

        }
        // Clearing the field after the callback keeps a second close, or onBackPressed, from
        // calling onPayCallback again for the same page.
        if (homePayFragment != null) {
            homePayFragment.onPayCallback();
            homePayFragment = null;
        }

    }

    private void animateHide() {
        // Repeated close taps during the 500 ms slide-out return here, so only one animation and
        // one finish run.
        if (reverseAnim != null && reverseAnim.hasStarted() && !reverseAnim.hasEnded()) {
            return;
        }
        reverseAnim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        reverseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        reverseAnim.setDuration(500);
        fragmentContainer.startAnimation(reverseAnim);
        reverseAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fragmentContainer.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // With no sub-pages open, back finishes at once, with no exit animation or floating
        // window, after giving a pay home page its callback.
        if (fragmentStack.isEmpty()) {
            if (homePayFragment != null) {
                homePayFragment.onPayCallback();
            }
            finish();
        } else {
            // onFragmentHide pops the top entry itself. If entries remain, the new top is shown
            // again; if none remain and no home page exists, nothing is left to show, so the
            // activity finishes.
            onFragmentHide(fragmentStack.get(fragmentStack.size() - 1));
            if (!fragmentStack.isEmpty()) {
                PageFragment fragment = fragmentStack.get(fragmentStack.size() - 1);
                onFragmentShow(fragment);
            } else if (homeFragment == null && homePayFragment == null) {
                finish();
            }
        }
    }

    private void switchFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (!fragment.isAdded()) {
            // A pay page becomes the left-side pay home unless a user center page is already
            // attached; in that case it is added on the right and treated as an ordinary stack
            // page.
            if (fragment instanceof NewPayFragment) {
                int containerId = fragmentContainerId;
                homePayFragment = (NewPayFragment) fragment;
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    // 用户中心已打开时，支付页放在右侧容器
                    for (Fragment added : fragments) {
                        if (added instanceof SdkUserCenterFragment) {
                            containerId = fragmentContainerRightId;
                            homePayFragment = null;
                            break;
                        }
                    }
                }
                transaction.add(containerId, fragment);
            } else if (fragment instanceof NewPayResultFragment) {
                int containerId = fragmentContainerId;
                if (homePayFragment == null) {
                    containerId = fragmentContainerRightId;
                }
                transaction.add(containerId, fragment);
            } else {
                // The user center home always goes left, and every other page goes right.
                transaction.add(fragment instanceof SdkUserCenterFragment ? fragmentContainerId : fragmentContainerRightId, fragment);
            }
            // Each newly added page gets a back-stack entry, but the activity tracks its own stack
            // in fragmentStack and handles back itself.
            transaction.addToBackStack(null);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();

    }

    @Override
    public void onFragmentShow(PageFragment nextFragment) {
        switchFragment(nextFragment);
        if (nextFragment instanceof SdkUserCenterFragment) {
            homeFragment = (SdkUserCenterFragment) nextFragment;
        } else {
            // The pay home is displayed by switchFragment but kept out of fragmentStack.
            if (homePayFragment == nextFragment) {//支付首页，
                return;
            }
            // Showing a page that is already in the stack pops everything above it. Example: with
            // stack [A, B, C], showing A again hides and removes C and then B, leaving [A].
            if (fragmentStack.contains(nextFragment)) {//如果存在，说明不是新页面，而是兄弟关系的跳转
                while (fragmentStack.size() != 0 && !fragmentStack.get(fragmentStack.size() - 1).equals(nextFragment)) {
                    onFragmentHide(fragmentStack.get(fragmentStack.size() - 1));
                }
            } else {
                // A new sub-page goes on top, and the right container is made visible for it.
                fragmentStack.add(nextFragment);
                if (fragmentStack.size() >= 1) {
                    rightContainer.setVisibility(View.VISIBLE);
                }
            }
         }
    }

    @Override
    public void onFragmentHide(PageFragment pageFragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(pageFragment);
        transaction.commit();

        // Pops the last stack entry, not necessarily pageFragment, so callers pass the top page.
        // An empty stack or an SdkCenterFragment takes the else branch and closes the whole
        // center.
        if (!fragmentStack.isEmpty() && !(pageFragment instanceof SdkCenterFragment)) {
            PageFragment fragmentHide = fragmentStack.get(fragmentStack.size() - 1);
            fragmentStack.remove(fragmentHide);
            // A pay page opened as a sub-page gets its payment callback when it is popped, since
            // no pay home exists to report it later.
            if (fragmentHide instanceof NewPayFragment) {
                if (homePayFragment == null) {
                    ((NewPayFragment) fragmentHide).onPayCallback();
                }
            }

            // When the last sub-page is gone, the right container is hidden and the uncovered home
            // pages reload their data; otherwise the page underneath reloads.
            if (fragmentStack.size() == 0) {
                rightContainer.setVisibility(View.GONE);
                if (homeFragment != null) {
                    homeFragment.updateData();
                }
                if (homePayFragment != null) {
                    homePayFragment.updateData();
                }
            } else {
                PageFragment fragment = fragmentStack.get(fragmentStack.size() - 1);
                fragment.updateData();
            }
        } else {
            // Hiding a page with the stack empty ends in a full close, which reports the pay
            // result first and forgets both home pages.
            if (homePayFragment != null) {
                homePayFragment.onPayCallback();
            }
            homeFragment = null;
            homePayFragment = null;
            closeCenterView();
        }
    }

    @Override
    public void onFragmentCloseAll(PageFragment pageFragment) {
        // Closing all pages goes straight to the animated full close and leaves fragmentStack as
        // it is.
        closeCenterView();
    }


}
