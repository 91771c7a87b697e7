/*
 * Vertical pivot choices for ScaleTransformer. CENTER puts the pivot at half the view's current
 * height.
 */
package com.lorretra.xysdk.view.discretescrollview.transform;

import android.view.View;

/**
 * 缩放的支点
 */
public class Pivot {

    /**
     * 纵向支点
     */
    public enum Y {
        CENTER;

        void setOn(View view) {
            view.setPivotY(view.getHeight() / 2f);
        }
    }
}
