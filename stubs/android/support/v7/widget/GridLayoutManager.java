/*
 * Stand-in for the support library's android.support.v7.widget.GridLayoutManager, which no
 * reachable registry serves: rows laid out in spanCount columns. As in the library, the constructor
 * sets the span count through the overridable setSpanCount. Called members only.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    @Override
    int getColumnCount() {
        return spanCount;
    }
}
