/*
 * A RecyclerView with no added behaviour. Only the attribute constructor exists, so it is meant to
 * be inflated from a layout.
 */
package com.lorretra.xysdk.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 列表页使用的 RecyclerView
 */
public class LoadRecyclerView extends RecyclerView {

    public LoadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
