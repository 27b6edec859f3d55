/*
 * Adjusts a GridLayoutManager's column count on large screens so each column keeps about the width
 * it would have if the whole screen were split into the requested minimum count. The count is
 * recomputed when the manager attaches to a RecyclerView; if the view has no width yet, a one-shot
 * global layout listener recomputes it after the first layout. A weak reference to the view,
 * cleared on detach, supplies the width that calculateSpanCount measures.
 */
package com.prisalix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Last value passed to setSpanCount, used as the minimum when recomputing.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Removes itself at the first callback so it runs only once; the SDK check picks the removal
     * method available on older platforms.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < 16) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Tries counts from minSpanCount up to minSpanCount + 8, keeps the one whose column width is
     * closest to the target, and stops once the difference starts growing. Example: a screen width
     * of 1200 with minSpanCount 3 gives a target of 400; a view 1000 wide gives 333 (difference
     * 67) for 3 columns and 250 (difference 150) for 4, so the loop stops and returns 3. Small
     * screens keep minSpanCount.
     */
    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return minSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return minSpanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.isLargeScreen(context)) {
            int minDeltaWidth = Integer.MAX_VALUE;
            int columnWidth = ThemeUtils.getScreenWidth(context) / minSpanCount;
            int previousDeltaWidth = Integer.MAX_VALUE;
            int bestSpanCount = minSpanCount;
            for (int deltaSpanCount = 0; deltaSpanCount < 9; ++deltaSpanCount) {
                int spanCount = minSpanCount + deltaSpanCount;
                int deltaWidth = Math.abs(recyclerView.getWidth() / spanCount - columnWidth);
                if (deltaWidth < minDeltaWidth) {
                    minDeltaWidth = deltaWidth;
                    bestSpanCount = spanCount;
                } else if (deltaWidth > previousDeltaWidth) {
                    break;
                }
                previousDeltaWidth = deltaWidth;
            }
            return bestSpanCount;
        }
        recyclerView.getWidth();
        return minSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        this.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The count is recorded so later recalculations start from it.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
