/*
 * Covers a content area with one of three states: a spinning loading indicator, a network-error
 * panel, or a no-data panel with an optional icon and text. The child layout is inflated in
 * onFinishInflate and added as a child, so its views exist only after this view has been inflated
 * from XML; dismiss and every show method depend on them. The state-changing methods post their
 * work to the view's queue, so they can be called from any thread and take effect in call order.
 * Each one makes the whole view visible and shows only its own panel.
 */
package com.lorretra.xysdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.utils.StringUtils;

public class LoadingView extends RelativeLayout {

    /**
     * Kept for the inflater and resource lookups, which run after construction.
     */
    private final Context mContext;

    private LinearLayout loadView;

    private LinearLayout networkErrorView;

    private LinearLayout noDataView;

    private ImageView loadingImage;

    private ImageView noDataImage;

    private TextView noDataText;


    private View rlBg;

    /**
     * Loaded on the first showLoading and reused on later calls.
     */
    private Animation animation;

    public LoadingView(Context context) {
        super(context);
        mContext = context;
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated with a null parent and then attached with addView, so the inflater does not
        // apply the inflated root's layout parameters.
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(MResource.getLayId(mContext, "xy_view_loading"), null);


        loadView = (LinearLayout) view.findViewById(MResource.getWidgetId(mContext, "view_load_data"));

        networkErrorView = (LinearLayout) view.findViewById(MResource.getWidgetId(mContext, "view_network_error"));

        noDataView = (LinearLayout) view.findViewById(MResource.getWidgetId(mContext, "view_no_data"));

        loadingImage = (ImageView) view.findViewById(MResource.getWidgetId(mContext, "iv_loading"));

        noDataImage = (ImageView) view.findViewById(MResource.getWidgetId(mContext, "iv_no_data"));

        noDataText = (TextView) view.findViewById(MResource.getWidgetId(mContext, "tv_no_data"));

        rlBg = view.findViewById(MResource.getWidgetId(mContext, "rl_bg"));

        addView(view);
    }

    // 拦截背景点击，防止穿透
    public void setBgClick() {
        // Not posted, so it must be called on the UI thread after inflation.
        rlBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void dismiss() {
        // Hides the whole view and stops the spinner. Because the work is posted, a dismiss called
        // right after a show still leaves the view hidden.
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                loadingImage.clearAnimation();
            }
        });

    }


    /**
     * 显示正在加载界面
     */
    public void showLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                networkErrorView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                loadView.setVisibility(View.VISIBLE);
                // The animation is loaded once and then restarted on the same instance each time
                // the view is shown again.
                if (null == animation) {
                    animation = AnimationUtils.loadAnimation(mContext, MResource.getAnimId(mContext, "xy_loading_animation"));
                }
                loadingImage.startAnimation(animation);
            }
        });
    }

    /**
     * 显示网络错误界面
     */
    public void showError() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                // Clears the spinner's animation, which would otherwise stay attached to the image
                // while its panel is hidden.
                loadingImage.clearAnimation();
                loadView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                networkErrorView.setVisibility(View.VISIBLE);
            }
        });
    }



    public void removeNoDataViewBg() {
        // Runs directly instead of being posted, so callers must already be on the UI thread.
        noDataView.setBackground(null);
    }

    /**
     * 显示暂无数据的界面
     */
    public void showNoData(final String text, final String imageName) {
        // text and imageName are resource names, not literal text, for example "xy_tips_no_data".
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
                loadingImage.clearAnimation();
                loadView.setVisibility(View.GONE);
                networkErrorView.setVisibility(View.GONE);

                // imageName 为空时不显示图标
                if (TextUtils.isEmpty(imageName)) {
                    noDataImage.setVisibility(GONE);
                } else {
                    // A non-empty imageName is resolved as a drawable resource name, and the icon
                    // is shown.
                    noDataImage.setVisibility(VISIBLE);
                    Resources resources = noDataImage.getResources();
                    Drawable drawable = resources.getDrawable(MResource.getDrawableId(mContext, imageName));
                    noDataImage.setImageDrawable(drawable);
                }
                // text is resolved the same way, as a string resource name.
                noDataText.setText(StringUtils.getString(mContext, text));
                noDataView.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * 显示暂无数据的界面
     */
    public void showNoData() {
        // Uses the default text xy_tips_no_data and the default icon xy_list_empty_bg.
        showNoData("xy_tips_no_data", "xy_list_empty_bg");
    }

    public void showNoData(String text) {
        // Keeps the default icon and changes only the text resource.
        showNoData(text, "xy_list_empty_bg");
    }
}
