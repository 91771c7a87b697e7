/*
 * Scales and shifts one list item according to its position relative to the centre, configured
 * through Builder. Scale runs linearly from maxScale at 0 to minScale at ±1, around a horizontal
 * centre pivot and the chosen vertical pivot. The translation pulls side items toward the centre
 * by closeToCenter of their width.
 */
package com.lorretra.xysdk.view.discretescrollview.transform;

import android.view.View;

/**
 * 按离中心的距离缩放列表项：position 为项中心离列表中心的距离（以项宽计，限制在 -1..1），
 * 中心项为 maxScale，相邻项为 minScale；closeToCenter 把两侧的项向中心拉近项宽的这一比例
 */
public class ScaleTransformer {
    private Pivot.Y pivotY = Pivot.Y.CENTER;
    private float minScale = 0.8f;
    private float maxScale = 1f;
    private float closeToCenter = 0f;

    public void transformItem(View item, float position) {
        float closeness = 1 - Math.abs(position);
        // With 0.8 and 1, position 0.5 gives 0.9.
        float scale = minScale + (maxScale - minScale) * closeness;
        pivotY.setOn(item);
        item.setPivotX(item.getWidth() / 2f);
        item.setScaleX(scale);
        item.setScaleY(scale);
        // Position 1, width 600 and 0.2 give -120, moving a right-hand item left.
        item.setTranslationX(-position * item.getWidth() * closeToCenter);
    }

    public static class Builder {
        private final ScaleTransformer transformer = new ScaleTransformer();

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            transformer.maxScale = scale;
            return this;
        }

        public Builder setCloseToCenter(float fraction) {
            transformer.closeToCenter = fraction;
            return this;
        }

        public Builder setPivotY(Pivot.Y pivot) {
            transformer.pivotY = pivot;
            return this;
        }

        /**
         * Returns the same instance the setters change, so calling setters after build still
         * changes the returned transformer.
         */
        public ScaleTransformer build() {
            return transformer;
        }
    }
}
