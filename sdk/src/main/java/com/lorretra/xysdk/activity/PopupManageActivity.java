/*
 * Shows a queue of popup pages one at a time in a single full-screen container. onCreate takes the
 * page list from the PopupManage singleton and calls showNext, which takes the head page,
 * registers as its listener and swaps it into the container. When the page hides itself or back is
 * pressed, showNext runs again, and the activity finishes once the list is empty.
 */
package com.lorretra.xysdk.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.lorretra.xysdk.listener.IFragmentChangeListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.tools.PopupManage;
import com.lorretra.xysdk.ui.fragment.PageFragment;

import java.util.ArrayList;

public class PopupManageActivity extends FragmentActivity implements IFragmentChangeListener {
    private FrameLayout fragmentContainer;
    private int fragmentContainerId;
    private ArrayList<PageFragment> lstFragments = new ArrayList<PageFragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏顶部状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //弹窗界面布局
        setContentView(MResource.getLayId(this, "xy_popup_layout"));

        initView();

        animateShow();

        // Replaces the empty initial list with the one PopupManage returns, and showNext removes
        // from it, so pages are consumed from that list as they are shown.
        lstFragments = PopupManage.getInstance().getLstFragments();
        showNext();
    }

    private void initView() {
        fragmentContainerId = MResource.getWidgetId(this, "container");
        fragmentContainer = (FrameLayout) findViewById(fragmentContainerId);
    }

    /**
     * 入场效果
     */
    private void animateShow() {
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(200);
        fragmentContainer.startAnimation(anim);
    }

    private void showNext() {
        // An empty list, whether on entry or after the last page, finishes the activity, so a
        // popup with no pages closes right away.
        if (lstFragments.isEmpty()) {
            finish();
            return;
        }
        // Taking index 0 each time shows pages in list order.
        PageFragment nextPage = lstFragments.remove(0);
        nextPage.setFragmentChangeListener(this);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace keeps only one page attached, and nothing goes on the back stack, so back
        // presses are handled by onBackPressed rather than by popping fragments.
        transaction.replace(fragmentContainerId, nextPage);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        showNext();
    }

    @Override
    public void onFragmentShow(PageFragment nextFragment) {

    }

    @Override
    public void onFragmentHide(PageFragment pageFragment) {
        showNext();
    }

    @Override
    public void onFragmentCloseAll(PageFragment topFragment) {

    }
}
