/*
 * Runs one test per screen in Screens and drives each screen only through ScreenTest's helpers and
 * the Host it starts. The host serves /podcast.xml and counts its hits. A screen whose types array
 * contains "podcast" must show the feed's two episodes at the end of its list. A restart must
 * reuse the saved playlist without fetching, and the refresh option must fetch once more. Screens
 * without a podcast show no refresh item. When the feed is missing, a podcast screen shows an
 * empty list and a toast.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Job 8 of every screen: a playlist with a podcast track is expanded (the feed's episodes take the
 * track's place), saved through the screen's playlist manager and reloaded on restart; refresh
 * expands it again. A screen with no podcast track offers no refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RefreshTest extends ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The screen class is the only parameter and its name labels each run.
        return Screens.parameters();
    }

    public RefreshTest(Class<? extends Activity> type) {
        super(type);
    }

    /**
     * Reads the screen's own types array through tracks(), so it works only after open() has
     * created the screen.
     */
    private boolean expandable() {
        return Arrays.asList(tracks("types")).contains("podcast");
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(row(i, R.id.row_title));
        }
        return titles;
    }

    private int feedFetches() {
        // hits has no entry for the feed path until the first request, which counts here as 0.
        return host.hits.containsKey("/podcast.xml") ? host.hits.get("/podcast.xml").get() : 0;
    }

    @Test
    public void aPodcastIsExpandedSavedReloadedOnRestartAndRefreshed() {
        open();
        if (!expandable()) {
            assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            return;
        }
        List<String> titles = titles();
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), titles.subList(titles.size() - 2, titles.size()));
        assertEquals(1, feedFetches());

        host.restart();
        // The titles are unchanged while the fetch count stays at 1, so the list after restart
        // comes from the saved playlist.
        assertEquals(titles, titles());
        assertEquals(1, feedFetches());

        option(R.id.refresh);
        assertEquals(titles, titles());
        assertEquals(2, feedFetches());
    }

    @Test
    public void withoutItsFeedAPodcastPlaylistIsNotThere() {
        // The path must be marked missing before open(), so the very first expansion already
        // fails.
        host.missing.add("/podcast.xml");
        open();
        if (!expandable()) {
            // A screen with no podcast is unaffected by the missing feed. Its first row
            // (Screens.ASSET is 0) still shows the first track title.
            assertEquals(track("titles", Screens.ASSET), row(Screens.ASSET, R.id.row_title));
            return;
        }
        assertEquals(0, list(screen).getChildCount());
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
