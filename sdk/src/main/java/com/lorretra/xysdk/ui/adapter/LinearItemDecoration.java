/*
 * Adds a fixed gap after each list item except the last: below items for a vertical list, to the
 * right otherwise. The space is taken as pixels exactly as passed in.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 线性列表的项间距：orientation 为 LinearLayoutManager.VERTICAL(1) 时在项下方，否则在项右侧，最后一项不加
 */
public class LinearItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final int orientation;

    public LinearItemDecoration(Context context, int space, int orientation) {
        this.space = space;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Comparing with the adapter's current item count leaves the final item flush with the end
        // of the list.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.bottom = space;
        } else {
            outRect.right = space;
        }
    }
}
