/*
 * Tests two pieces used outside the screens, each on a bare Activity: the span count
 * ColumnGridLayoutManager picks for a measured RecyclerView, and the title view of a
 * CustomCheckboxPreference row.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * At mdpi one dp is one pixel, so the w1200dp qualifier makes the screen 1200px wide.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void columnGridPicksTheSpanCountClosestToTheFullScreenColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        // 1200px screen at 3 spans: 400px columns; a 2000px wide view is closest with 5 spans.
        root.addView(recyclerView, new FrameLayout.LayoutParams(2000, 500));
        activity.setContentView(root);
        // The view is measured and laid out before the layout manager is attached, so it already
        // has its 2000px width when the span count is worked out.
        root.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 2000, 500);

        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);

        assertEquals(5, layoutManager.spanCount);
    }

    @Test
    public void customCheckboxPreferenceLetsALongTitleWrap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that does not fit on one line of the preference screen");
        ViewGroup parent = new ListView(activity);

        // With no view to reuse, getView builds a fresh row whose title TextView is checked.
        // MAX_VALUE max lines means no limit, so the long title can wrap.
        View row = preference.getView(null, parent);

        TextView title = (TextView) row.findViewById(android.R.id.title);
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
