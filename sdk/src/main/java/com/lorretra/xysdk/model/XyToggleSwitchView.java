/*
 * Custom-drawn on/off switch with a rounded track in the checked or unchecked color and a circular
 * thumb placed by thumbPosition, 0 at the left and 1 at the right. Every state change goes through
 * the private setChecked, which either animates thumbPosition over 180 ms or sets it at once, then
 * calls the listener unless broadcasting is turned off. Clicks toggle with animation, and XML
 * attributes set the initial state, colors and padding. The track color changes as soon as the
 * state changes, while the thumb slides.
 */
package com.lorretra.xysdk.model;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorretra.xysdk.R;

/**
 * SDK 内自绘的开关控件。
 */
public class XyToggleSwitchView extends View {

    /**
     * Sizes used by onMeasure when the parent's measure spec leaves the choice to the view.
     */
    private static final int DEFAULT_WIDTH_DP = 50;
    private static final int DEFAULT_HEIGHT_DP = 30;
    private static final int DEFAULT_PADDING_DP = 2;
    private static final long DEFAULT_ANIM_DURATION = 180L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();

    private int checkedColor = Color.parseColor("#00C8B5");
    private int uncheckedColor = Color.parseColor("#E8EEF4");
    private int thumbColor = Color.WHITE;
    /**
     * Gap between the thumb and the track edge; the thumb radius is half the height minus this.
     */
    private float thumbPadding;
    private boolean checked = false;
    /**
     * Fraction of the thumb's travel, 0 for off and 1 for on, moved by the animator.
     */
    private float thumbPosition = 0f;
    private boolean broadcastChange = true;
    private ValueAnimator positionAnimator;
    private OnCheckedChangeListener onCheckedChangeListener;

    public interface OnCheckedChangeListener {
        /**
         * 回调最新开关状态。
         *
         * @param toggleView 当前开关视图
         * @param isChecked 当前是否处于开启状态
         */
        void onCheckedChanged(XyToggleSwitchView toggleView, boolean isChecked);
    }

    public XyToggleSwitchView(Context context) {
        super(context);
        init(context, null);
    }

    public XyToggleSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public XyToggleSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        thumbPadding = dp2px(context, DEFAULT_PADDING_DP);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.XyToggleSwitchView);
            checked = array.getBoolean(R.styleable.XyToggleSwitchView_xyToggleChecked, false);
            checkedColor = array.getColor(R.styleable.XyToggleSwitchView_xyToggleCheckedColor, checkedColor);
            uncheckedColor = array.getColor(R.styleable.XyToggleSwitchView_xyToggleUncheckedColor, uncheckedColor);
            thumbColor = array.getColor(R.styleable.XyToggleSwitchView_xyToggleThumbColor, thumbColor);
            thumbPadding = array.getDimension(R.styleable.XyToggleSwitchView_xyTogglePadding, thumbPadding);
            // The TypedArray must be recycled after reading so it can be reused by the framework.
            array.recycle();
        }

        thumbPaint.setColor(thumbColor);
        setClickable(true);
        // The thumb starts at the position that matches the initial state, without animation.
        thumbPosition = checked ? 1f : 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = dp2px(getContext(), DEFAULT_WIDTH_DP);
        int defaultHeight = dp2px(getContext(), DEFAULT_HEIGHT_DP);
        // resolveSize keeps the default unless the spec is exact or its limit is smaller; at
        // density 2 the default is 100 × 60 px.
        int measuredWidth = resolveSize(defaultWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(defaultHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;

        trackPaint.setColor(checked ? checkedColor : uncheckedColor);
        trackRect.set(0, 0, width, height);
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);

        float thumbRadius = radius - thumbPadding;
        // The thumb centre moves from radius to width minus radius; for a 100 × 60 view with 4 px
        // padding, radius 30, travel 40, centre 30 when off and 70 when on, thumb radius 26.
        float travel = width - height;
        // If the padding reaches half the height, only the track is drawn.
        if (thumbRadius <= 0) {
            return;
        }
        float thumbCenterX = radius + travel * thumbPosition;
        thumbPaint.setColor(thumbColor);
        canvas.drawCircle(thumbCenterX, radius, thumbRadius, thumbPaint);
    }

    @Override
    public boolean performClick() {
        // super.performClick runs any click listener and accessibility event; the toggle then
        // happens and true is always returned.
        super.performClick();
        toggle();
        return true;
    }

    public void toggle() {
        setChecked(!checked, true);
    }

    public void setChecked(boolean newChecked) {
        setChecked(newChecked, true);
    }

    /**
     * Moves the thumb without animation; the listener is still called unless broadcasting is off.
     */
    public void setCheckedImmediately(boolean newChecked) {
        setChecked(newChecked, false);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
        invalidate();
    }

    public void setUncheckedColor(int uncheckedColor) {
        this.uncheckedColor = uncheckedColor;
        invalidate();
    }

    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
        thumbPaint.setColor(thumbColor);
        invalidate();
    }

    public void setThumbPadding(float thumbPadding) {
        this.thumbPadding = thumbPadding;
        invalidate();
    }

    private void setChecked(boolean newChecked, boolean animate) {
        // Setting the current state again does nothing and does not call the listener.
        if (checked == newChecked) {
            return;
        }
        checked = newChecked;
        float target = checked ? 1f : 0f;
        if (animate) {
            // The animation starts from the current thumbPosition, so reversing mid-slide
            // continues from where the thumb is.
            animateThumb(target);
        } else {
            cancelAnimator();
            thumbPosition = target;
            invalidate();
        }
        // The listener runs at once, before the animation has finished.
        if (broadcastChange && onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops updates so the animator no longer invalidates a view that has left the window.
        cancelAnimator();
        super.onDetachedFromWindow();
    }

    private void animateThumb(float target) {
        // Only one animator writes thumbPosition at a time; a cancelled one leaves the thumb where
        // it was.
        cancelAnimator();
        positionAnimator = ValueAnimator.ofFloat(thumbPosition, target);
        positionAnimator.setDuration(DEFAULT_ANIM_DURATION);
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Object animatedValue = animation.getAnimatedValue();
                if (animatedValue instanceof Float) {
                    thumbPosition = (Float) animatedValue;
                    invalidate();
                }
            }
        });
        positionAnimator.start();
    }

    private void cancelAnimator() {
        if (positionAnimator != null) {
            positionAnimator.cancel();
            positionAnimator = null;
        }
    }

    /**
     * 设置状态变更时是否回调监听器，默认回调。
     *
     * @param broadcastChange true 表示状态变化时调用监听器
     */
    public void setBroadcastChange(boolean broadcastChange) {
        this.broadcastChange = broadcastChange;
    }

    private static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 50 dp at density 2.625 is 131.25, giving 131.
        float value = dp * context.getResources().getDisplayMetrics().density;
        return (int) (value + 0.5f);
    }
}
