/*
 * Single-value orientation passed to DiscreteScrollView.setOrientation, which installs a
 * horizontal layout either way.
 */
package com.lorretra.xysdk.view.discretescrollview;

/**
 * DiscreteScrollView 的滚动方向
 */
public enum DSVOrientation {
    HORIZONTAL
}
