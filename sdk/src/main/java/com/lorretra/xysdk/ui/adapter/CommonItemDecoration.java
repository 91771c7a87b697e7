/*
 * Adds equal gaps between grid cells without padding the grid's outer edges. It requires the
 * RecyclerView to use a GridLayoutManager and treats every item as one span wide.
 */
package com.lorretra.xysdk.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格列表的间距：列间 hDimenId、行间 vDimenId（尺寸资源 id），外缘不留
 */
public class CommonItemDecoration extends RecyclerView.ItemDecoration {
    private final int hSpace;
    private final int vSpace;

    public CommonItemDecoration(Context context, int hDimenId, int vDimenId) {
        hSpace = context.getResources().getDimensionPixelSize(hDimenId);
        vSpace = context.getResources().getDimensionPixelSize(vDimenId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int span = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int pos = parent.getChildAdapterPosition(view);
        // The left and right insets of every column sum to hSpace*(span-1)/span. With span 3 and
        // hSpace 30, columns 0, 1 and 2 get left/right of 0/20, 10/10 and 20/0, so every column
        // loses 20 pixels.
        int column = pos % span;
        // 每列分摊同样的宽度，各列等宽
        outRect.left = column * hSpace / span;
        outRect.right = hSpace - (column + 1) * hSpace / span;
        // Only rows after the first get a top inset, so rows are separated by vSpace with nothing
        // above the first row.
        outRect.top = pos >= span ? vSpace : 0;
    }
}
