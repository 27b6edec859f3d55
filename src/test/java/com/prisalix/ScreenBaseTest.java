/*
 * Checks the base screen behaviour the app's screens inherit from AndromoActivity, plus
 * TimeFormatter. Screen records when each hook runs: the setContentView() hook, the end of its own
 * onCreate, the toolbar swatch callback and the delayed ad load. The tests then assert the order
 * of those hooks. The static parents array is shared by every Screen instance and each test sets
 * it before building one. Up navigation is checked with two parent orders.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

    /** A screen as the app's screens are made: its views come from the setContentView() hook. */
    public static class Screen extends AndromoActivity {
        /**
         * Static because getParentClassNamesArray reads it during the activity's life. It must
         * therefore be assigned before buildActivity, and each test overwrites it.
         */
        static String[] parents;
        FrameLayout content;
        boolean contentSetBeforeOwnCreate;
        boolean ownCreateDone;
        int swatch;
        boolean swatchAfterOwnCreate;
        boolean adLoaded;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // This is true only if the setContentView() hook already ran inside super.onCreate and
            // attached content to the window.
            contentSetBeforeOwnCreate = content != null && content.getParent() != null;
            ownCreateDone = true;
        }

        @Override
        protected void setContentView() {
            content = new FrameLayout(this);
            setContentView(content);
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            swatch = toolbarColor;
            // Records whether the swatch callback came only after this class's onCreate had
            // finished.
            swatchAfterOwnCreate = ownCreateDone;
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoaded = true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
    }

    public static class ParentScreen extends Activity {
    }

    @Test
    public void aScreenGetsItsContentFirstThenTheToolbarColourThenItsAdLoad() {
        Screen.parents = new String[]{ParentScreen.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(screen.contentSetBeforeOwnCreate);
        assertTrue(screen.swatchAfterOwnCreate);
        // The toolbar colour delivered is the theme's colorPrimary.
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), screen.swatch);
        // The ad load has not run once setup completes. It runs only after the main looper is
        // idled forward by two seconds.
        assertFalse(screen.adLoaded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.adLoaded);
    }

    @Test
    public void upGoesToTheFirstListedScreenWhichHasNoUpItself() {
        // ParentScreen is listed first, so Up must start it and finish this screen.
        Screen.parents = new String[]{ParentScreen.class.getName(), Screen.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParentScreen.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The screen's own class is listed first. Up is then not handled: nothing is started and
        // the screen stays open.
        Screen.parents = new String[]{Screen.class.getName(), ParentScreen.class.getName()};
        Screen root = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(root.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(root).getNextStartedActivity());
        assertFalse(root.isFinishing());
    }

    @Test
    public void timesShowAsMinutesAndSecondsAndHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65_999 ms is 65 whole seconds, since the leftover milliseconds are dropped, which gives
        // 1:05.
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        // 3_725_000 ms is 3725 s, or 1 h 2 min 5 s, so hours appear and the minutes get two
        // digits.
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }
}
