/*
 * Horizontal RecyclerView that snaps so one item rests in the middle, and reports when that middle
 * item changes. A LinearSnapHelper does the snapping. An item decoration pads the first and last
 * items so they can reach the centre. A scroll listener reapplies the optional ScaleTransformer on
 * each scroll and calls notifyCurrentItem when scrolling stops. setOrientation must be called to
 * install the layout manager, whose smooth scroll centres its target within transitionTime.
 */
package com.lorretra.xysdk.view.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.lorretra.xysdk.view.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播列表：每次停在一项上并把它居中，停下时若当前项变了就通知 OnItemChangedListener
 */
public class DiscreteScrollView extends RecyclerView {
    /**
     * Kept in the order they were added and never removed, so adding the same listener twice calls
     * it twice.
     */
    private final List<OnItemChangedListener<ViewHolder>> listeners = new ArrayList<>();
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private ScaleTransformer transformer;
    /**
     * Milliseconds given to a smooth scroll to a position; default 150.
     */
    private int transitionTime = 150;
    /**
     * Starts at 0, so the first settle on item 0 sends no change notice.
     */
    private int currentPosition = 0;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        snapHelper.attachToRecyclerView(this);
        // 首尾两项也能居中
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int pos = parent.getChildAdapterPosition(view);
                // Half the free space beside an item, read from the layout-params width rather
                // than the measured width. With a 1080-wide list and a 600-wide item, it is 240 on
                // the left of item 0 and on the right of the last item.
                int edge = Math.max(0, (parent.getWidth() - view.getLayoutParams().width) / 2);
                outRect.set(pos == 0 ? edge : 0, 0, pos == state.getItemCount() - 1 ? edge : 0, 0);
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                applyTransformer();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    notifyCurrentItem();
                }
            }
        });
    }

    public void setOrientation(DSVOrientation orientation) {
        setLayoutManager(new LinearLayoutManager(getContext(), HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
                // 在 transitionTime 内把目标项滚到中间
                LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Moves the target's centre onto the box centre: box 0..1080 and view
                        // 700..1300 give 540 - 1000 = -460.
                        return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
                    }

                    @Override
                    protected int calculateTimeForScrolling(int dx) {
                        // dx is ignored, so each scroll segment is timed at transitionTime.
                        return transitionTime;
                    }
                };
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }
        });
    }

    public void setItemTransitionTimeMillis(int millis) {
        transitionTime = millis;
    }

    public void setItemTransformer(ScaleTransformer transformer) {
        this.transformer = transformer;
        applyTransformer();
    }

    public void addOnItemChangedListener(OnItemChangedListener<ViewHolder> listener) {
        listeners.add(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reapplied after layout so items placed without any scroll, such as on first show, are
        // scaled too.
        applyTransformer();
    }

    private void applyTransformer() {
        if (transformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child centre minus list centre. With width 1080 and a child at 540..1140 this is
            // 300, which over a child width of 600 gives position 0.5.
            float offset = (child.getLeft() + child.getRight() - getWidth()) / 2f;
            float position = child.getWidth() == 0 ? 0 : offset / child.getWidth();
            // Clamped to -1..1, so every item farther than one item width gets the end scale. A
            // zero-width child counts as centred.
            transformer.transformItem(child, Math.max(-1, Math.min(1, position)));
        }
    }

    private void notifyCurrentItem() {
        // Takes the snap helper's item nearest the centre. No child, or a child with no adapter
        // position, sends no notice.
        View view = snapHelper.findSnapView(getLayoutManager());
        int position = view == null ? NO_POSITION : getChildAdapterPosition(view);
        if (position == NO_POSITION || position == currentPosition) {
            return;
        }
        currentPosition = position;
        for (OnItemChangedListener<ViewHolder> listener : listeners) {
            listener.onCurrentItemChanged(getChildViewHolder(view), position);
        }
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }
}
