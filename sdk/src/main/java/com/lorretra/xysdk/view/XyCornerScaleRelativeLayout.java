/*
 * Paints a filled background for a RelativeLayout shaped as a rectangle with rounded corners and
 * one slanted side. When isAngleOnLeft is set the top-left corner is moved right by arcValue;
 * otherwise the bottom-right corner is moved left by it. Settings come from XML attributes, read
 * by plain name in initAttrs, or from the setters. onLayout turns them into four corner ovals, and
 * onDraw joins a quarter arc of each into one path, optionally mirrored horizontally. getCutPath
 * builds the same right-slanted outline for a given size without needing an instance.
 */
package com.lorretra.xysdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorretra.xysdk.tools.MResource;

/**
 * 注意在xml 文件内引用本类需要带上包名
 */
public class XyCornerScaleRelativeLayout extends RelativeLayout{


    /**
     * Fill colour; it defaults to a colour resource and can be replaced through bg_color or setBg.
     */
    int bgColor ;

    /**
     * Corner ovals rebuilt on every onLayout; onDraw reads them, so drawing needs a prior layout
     * pass.
     */
    RectF leftTopOval;
    RectF leftBottomOval;
    RectF rightTopOval;
    RectF rightBottomOval;

    /**
     * An excluded corner gets a zero-size oval, so its arc shrinks to a point and that corner
     * stays sharp.
     */
    private boolean excludeTopLeftRadius = false;
    private boolean excludeTopRightRadius = false;
    private boolean excludeBottomLeftRadius = false;
    private boolean excludeBottomRightRadius = false;

    Paint p = new Paint();

    /**
     * Corner radius and slant offset in canvas pixels; each corner oval is radius*2 wide and tall.
     */
    float radius = 2.5f;
    float arcValue = 7;
    boolean reverseView = false;
    boolean isAngleOnLeft = false;


    public XyCornerScaleRelativeLayout(Context context) {
        super(context);
        initAttrs(context, null);
        // ViewGroups skip onDraw by default. Clearing this flag lets the shape be painted, and it
        // sits beneath the children because they are drawn after onDraw.
        setWillNotDraw(false);

    }

    public XyCornerScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        setWillNotDraw(false);
    }

    public XyCornerScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        setWillNotDraw(false);
    }

    public void setExcludeRadius(boolean topLeft , boolean topRight ,boolean bottomLeft , boolean bottomRight ){
        this.excludeTopLeftRadius = topLeft;
        this.excludeTopRightRadius = topRight;
        this.excludeBottomLeftRadius = bottomLeft;
        this.excludeBottomRightRadius = bottomRight;
        // requestLayout is needed because the ovals are recomputed only in onLayout; invalidate
        // alone would redraw the old corners.
        requestLayout();
        invalidate();
    }
    public void setBg( int  bg){
        this.bgColor = bg;
        invalidate();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        //此处为了让这几个属性存在默认值,所以精心设计了一下哦
        bgColor = context.getResources().getColor(MResource.getColorId(context , "xy_common_orange"));
        // Defaults are set again on every construction, so any attribute missing from the XML
        // keeps these values.
        arcValue = 7;
        radius = 2.5f;
        isAngleOnLeft = false;
        excludeTopLeftRadius = false;
        excludeTopRightRadius = false;
        excludeBottomLeftRadius = false;
        excludeBottomRightRadius = false;
        reverseView = false;


        if (attrs == null) {
            return;
        }
        // Attributes are matched by name only, and unknown names are ignored. A value that fails
        // to parse is logged and skipped, which leaves the earlier value in place.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            try {
                switch (name) {
                    case "bg_color":
                        // A value starting with "#" is parsed as a colour literal, and one
                        // starting with "@" is looked up as a colour resource by the name after
                        // the "@". Any other form leaves the colour unchanged.
                        if (value.startsWith("#")) {
                            bgColor = Color.parseColor(value);
                        } else if (value.startsWith("@")) {
                            bgColor = context.getResources().getColor(MResource.getColorId(context, value.substring(1)));
                        }
                        break;
                    case "arc":
                        // Values ending in dp or px go through MResource.parseDimension, while a
                        // bare number such as "7" is used directly in canvas pixels.
                        if (value.endsWith("dp")||value.endsWith("px")){
                            arcValue = MResource.parseDimension(context, value);
                        }else {
                            arcValue = Float.parseFloat(value);
                        }
                        break;
                    case "radius":
                        if (value.endsWith("dp")||value.endsWith("px")){
                            radius = MResource.parseDimension(context, value);
                        }else {
                            radius = Float.parseFloat(value);
                        }
                        break;
                    case "angle_on_left":
                        isAngleOnLeft = Boolean.parseBoolean(value);
                        break;
                    case "excludeTopLeftRadius":
                        excludeTopLeftRadius = Boolean.parseBoolean(value);
                        break;
                    case "excludeTopRightRadius":
                        excludeTopRightRadius = Boolean.parseBoolean(value);
                        break;
                    case "excludeBottomLeftRadius":
                        excludeBottomLeftRadius = Boolean.parseBoolean(value);
                        break;
                    case "excludeBottomRightRadius":
                        excludeBottomRightRadius = Boolean.parseBoolean(value);
                        break;
                    case "reverseView":
                        reverseView = Boolean.parseBoolean(value);
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setReverseView( boolean reverseView){
        this.reverseView = reverseView;
        invalidate();
    }

    /**
     * 注意Layout计算出 left right top bottom 在onDraw中的画法
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (isAngleOnLeft) {  //尖角在左上角
            // Slant on the left: the top-left oval starts at x = arcValue while the bottom-left
            // one stays at x = 0, so the left edge runs diagonally.
            leftTopOval = new RectF(arcValue, 0, arcValue + (excludeTopLeftRadius ? 0 : radius * 2), excludeTopLeftRadius ? 0 : radius * 2);
            leftBottomOval = new RectF(0, getHeight() - (excludeBottomLeftRadius ? 0 : radius * 2), excludeBottomLeftRadius ? 0 : radius * 2, getHeight());
            rightTopOval = new RectF(getWidth() - (excludeTopRightRadius ? 0 : radius * 2), 0, getWidth(), excludeTopRightRadius ? 0 : radius * 2);
            rightBottomOval = new RectF(getWidth() - (excludeBottomRightRadius ? 0 : radius * 2), getHeight() - (excludeBottomRightRadius ? 0 : radius * 2), getWidth(), getHeight());
        } else {
            leftTopOval = new RectF(0, 0, excludeTopLeftRadius ? 0 : radius * 2, excludeTopLeftRadius ? 0 : radius * 2);
            leftBottomOval = new RectF(0, getHeight() - (excludeBottomLeftRadius ? 0 : radius * 2), excludeBottomLeftRadius ? 0 : radius * 2, getHeight());
            rightTopOval = new RectF(getWidth() - (excludeTopRightRadius ? 0 : radius * 2), 0, getWidth(), excludeTopRightRadius ? 0 : radius * 2);
            // Slant on the right. For example, width 100, height 40, radius 2.5 and arcValue 7
            // give a bottom-right oval of (88, 35, 93, 40), so the bottom edge ends 7 px short of
            // the top edge.
            rightBottomOval = new RectF(getWidth() - (excludeBottomRightRadius ? 0 : radius * 2) - arcValue, getHeight() - (excludeBottomRightRadius ? 0 : radius * 2), getWidth() - arcValue, getHeight());
        }
    }

    /**
     * radius * 2 <= Math.min( getWidth() , getHeight());
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();

        p.setAntiAlias(true);
        p.setColor(bgColor);

        // Each arcTo joins the previous end point with a straight line because forceMoveTo is
        // false. The path goes clockwise from left-top through right-top, right-bottom and
        // left-bottom, and the fill closes the last side back to the start.
        path.arcTo(leftTopOval, 180, 90, false);
        path.arcTo(rightTopOval, 270, 90, false);
        path.arcTo(rightBottomOval, 360, 90, false);
        path.arcTo(leftBottomOval, 90, 90, false);

        // Reverse mode paints into an offscreen bitmap and then draws a horizontally mirrored
        // copy, which moves the slant to the opposite side.
        if (reverseView){
            //代表翻转
            Bitmap reverse = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);

            // 得到画布
            Canvas canvasTemp = new Canvas(reverse);
            canvasTemp.drawPath(path, p);

            // 扭转画布
            canvasTemp.scale(-1, 1, reverse.getWidth() / 2, reverse.getHeight() / 2);
            // 扭转画布上绘制好的内容
            Matrix mx = new Matrix();
            // createBitmap with this matrix yields a mirrored copy of the same size, so it can be
            // drawn at 0,0.
            mx.postScale(-1, 1); // 水平镜像翻转

            Bitmap revert = Bitmap.createBitmap(reverse , 0,0, reverse.getWidth(),reverse.getHeight(),mx,true);
            canvas.drawBitmap(revert, 0, 0, p);
        }else {
            canvas.drawPath(path, p);
        }

    }

    /**
     * 需要传入宽度，高度，圆角半径，右下角的水平偏移
     */
    public static Path getCutPath(int width, int height, float radius, float offset) {
        // Same geometry as the right-slanted outline in onDraw, but all four corners are always
        // rounded and the path is not closed explicitly; for example, getCutPath(100, 40, 2.5f, 7)
        // puts the bottom-right oval at (88, 35, 93, 40).
        RectF leftTopOval = new RectF(0, 0, radius * 2, radius * 2); // 左上角
        RectF leftBottomOval = new RectF(0, height - radius * 2, radius * 2, height); // 左下角
        RectF rightTopOval = new RectF(width - radius * 2, 0, width, radius * 2); // 右上角
        RectF rightBottomOval = new RectF(width - radius * 2 - offset, height - radius * 2, width - offset, height); // 右下角
        Path path = new Path();
        path.arcTo(leftTopOval, 180, 90, false);
        path.arcTo(rightTopOval, 270, 90, false);
        path.arcTo(rightBottomOval, 360, 90, false);
        path.arcTo(leftBottomOval, 90, 90, false);
        return path;
    }

}
