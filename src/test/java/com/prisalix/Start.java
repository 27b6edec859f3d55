/*
 * Builds the screen's class name, opens that activity through a Host held in try-with-resources so
 * the host is closed once the output is printed, and writes one block of text: the title, one line
 * per row view now in the list, and a last line for the player controls. There are no assertions,
 * so the printed text is the only result.
 */
package com.prisalix;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens a screen (-Dscreen=Audio548935; the launcher, the first of activity_000_classes,
 * by default) with the host's part done, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        // An empty property means no screen was named. A given value is taken as a simple class
        // name in com.prisalix, so -Dscreen=Audio548935 loads com.prisalix.Audio548935.
        String name = screen.isEmpty()
                ? RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)[0]
                : "com.prisalix." + screen;
        try (Host host = new Host()) {
            Activity activity = host.open(Class.forName(name).asSubclass(Activity.class));
            StringBuilder out = new StringBuilder(activity.getTitle() + "\n");
            RecyclerView list = ScreenTest.list(activity);
            // getChildCount counts only the row views the RecyclerView currently holds as
            // children, so this prints the laid-out rows rather than every item.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                out.append("  ").append(ScreenTest.text(row, R.id.row_title)).append(" | ")
                        .append(ScreenTest.text(row, R.id.row_description)).append(" | ")
                        .append(ScreenTest.text(row, R.id.row_status)).append('\n');
            }
            View controls = activity.findViewById(R.id.music_controls);
            // A visible play button is read as stopped, giving [play]; any other visibility gives
            // [pause].
            out.append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[play] " : "[pause] ")
                    .append(ScreenTest.text(controls, R.id.time_current)).append(" / ")
                    .append(ScreenTest.text(controls, R.id.time_total)).append("  ")
                    .append(ScreenTest.text(controls, R.id.track_title));
            System.out.println(out);
        }
    }
}
