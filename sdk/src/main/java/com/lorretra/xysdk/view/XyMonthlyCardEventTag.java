/*
 * Draws a TextView's background as a tag whose left and right sides lean the same way, then paints
 * the text on top. The fill is a horizontal two-colour gradient when the view is enabled and a
 * flat colour when it is disabled. onLayout sizes four corner ovals from a fixed radius and
 * offset, and onDraw traces them into a path before TextView draws its text.
 */
package com.lorretra.xysdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class XyMonthlyCardEventTag extends TextView {


    RectF leftTopOval;
    RectF leftBottomOval;
    RectF rightTopOval;
    RectF rightBottomOval;

    Paint p = new Paint();

    /**
     * Fixed geometry in pixels: a corner radius of 2, with arcValue shifting the top-left corner
     * right and the bottom-right corner left.
     */
    int radius = 2;
    float arcValue = 6;
    float rightArcValue = 8;

    public XyMonthlyCardEventTag(Context context) {
        super(context);

    }

    public XyMonthlyCardEventTag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XyMonthlyCardEventTag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 注意Layout计算出 left right top bottom 在onDraw中的画法
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        rightTopOval = new RectF(getWidth() - radius * 2, 0, getWidth(), radius * 2);
        rightBottomOval = new RectF(getWidth() - radius * 2 - arcValue, getHeight() - radius * 2, getWidth()   - arcValue , getHeight());
        leftTopOval = new RectF( arcValue, 0  , arcValue + radius * 2, radius * 2);
        leftBottomOval = new RectF(0, getHeight() - radius * 2, radius * 2, getHeight());
    }

    /**
     *  radius * 2 <= Math.min( getWidth() , getHeight());
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();

        p.setAntiAlias(true);
        if (isEnabled()){
            // The gradient runs along the horizontal centre line from the left edge to the right
            // edge, and CLAMP keeps the end colours beyond it.
            Shader mShader = new LinearGradient(0, getHeight() / 2, getWidth() , getHeight() / 2,
                    Color.parseColor("#FF6674"), Color.parseColor("#B84DFF"), Shader.TileMode.CLAMP); // 一个材质,打造出一个线性梯度沿著一条线。
            p.setShader(mShader); // 需要注意,设置了Shader之后我们Paint的Color将无效,  这里要注意
        }else {
            // The shader has to be cleared here; otherwise the gradient from an earlier enabled
            // draw would hide this colour.
            p.setShader(null);
            p.setColor(Color.parseColor("#DBDBDB"));
        }

        path.arcTo(leftTopOval, 180, 90, false);
        // With radius 2 and arcValue 6 the top-left oval is (6,0,10,4). This moves to (8,0), the
        // end of the first arc, and starts a new contour there; the last line ends at (6,1), and
        // the fill closes the contour back to (8,0).
        path.moveTo(leftTopOval.centerX() , leftTopOval.centerY() - radius);
        path.arcTo(rightTopOval, 270, 90, false);
        path.arcTo(rightBottomOval, 360, 90, false);
        path.arcTo(leftBottomOval, 90, 90, false);
        path.lineTo(leftTopOval.centerX() - radius, leftTopOval.centerY() - 1);


        canvas.drawPath(path, p);

        super.onDraw(canvas); //最后执行这个才能显示内容

    }


}
