/*
 * Draws a horizontal fade across the view's full bounds, from startColor with its alpha cleared on
 * one side to the full startColor on the other. The setters store the new choice and trigger a
 * redraw.
 */
package com.lorretra.xysdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向渐变遮罩：leftToRight 时从左边的透明渐变到右边的 startColor（右缘），否则反过来（左缘）
 */
public class GradientView extends View {
    private final Paint paint = new Paint();
    private boolean leftToRight = true;
    private int startColor = Color.WHITE;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
        invalidate();
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        // Masking with 0x00FFFFFF keeps the RGB bits and zeroes the alpha, so only opacity changes
        // across the fade: 0xFFFFFFFF becomes 0x00FFFFFF.
        int transparent = startColor & 0x00FFFFFF;
        paint.setShader(new LinearGradient(0, 0, w, 0, leftToRight ? transparent : startColor,
                leftToRight ? startColor : transparent, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, getHeight(), paint);
    }
}
