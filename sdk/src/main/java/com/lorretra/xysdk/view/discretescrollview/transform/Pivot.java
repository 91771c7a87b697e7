package com.lorretra.xysdk.view.discretescrollview.transform;

import android.view.View;

/**
 * 缩放的支点
 */
public class Pivot {

    /**
     * 纵向支点：顶部、中间、底部
     */
    public enum Y {
        TOP, CENTER, BOTTOM;

        void setOn(View view) {
            view.setPivotY(this == TOP ? 0 : this == CENTER ? view.getHeight() / 2f : view.getHeight());
        }
    }
}
