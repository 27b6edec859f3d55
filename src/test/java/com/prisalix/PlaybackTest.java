/*
 * Runs once per screen and drives it as a user would: opening, the play, pause, seek, next,
 * previous and stop controls, the blinking time while paused, shuffle and repeat set from buttons
 * and menu, and sharing. Service work and the main looper are run through the host's settle(), and
 * the helpers inherited from ScreenTest do the clicks and reads.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collection;

/** Jobs 1, 2, 3 and 6 of every screen: open, the player controls, shuffle and repeat, share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest extends ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.parameters();
    }

    public PlaybackTest(Class<? extends Activity> type) {
        super(type);
    }

    private String title(int i) {
        return row(i, R.id.row_title);
    }

    @Test
    public void opensWithItsTitleRowsAndControls() {
        open();
        // The title string is found by name: the screen class's simple name plus _activity_title.
        // A screen without one gets id 0, and getString throws.
        int titleId = screen.getResources().getIdentifier(type.getSimpleName() + "_activity_title", "string", "com.prisalix");
        assertEquals(screen.getString(titleId), screen.getTitle().toString());
        assertEquals(track("titles", Screens.STREAM), title(Screens.STREAM));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        open();
        // With nothing chosen, play starts the first row.
        click(R.id.play);
        assertEquals(title(0), text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        // The host's media player reports every track as 1000 ms, which is shown as 0:01.
        assertEquals("0:01", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(shows(R.id.pause));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek goes through the listener with fromUser true. settle() lets it reach the
        // service, whose position then reads 500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.settle();
        assertEquals(500, host.service(AudioService.class).get().getCurrentPosition());

        click(R.id.next);
        assertEquals(title(1), text(R.id.track_title));
        // Moving to the next track moves the current marker to row 1's status.
        assertEquals(PlaylistAdapter.CURRENT_MARKER, text(list(screen).getChildAt(1), R.id.row_status));
        click(R.id.prev);
        assertEquals(title(0), text(R.id.track_title));

        option(R.id.stop);
        assertTrue(shows(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTrackTheLaunchAsksForPlaysOnceAndNotAgainAfterARotation() {
        // The AutoPlayTrack extra asks for row 1 at launch. After stopping, the rebuilt screen
        // keeps its saved state and must not start that track again, so the service stays stopped.
        screen = host.open(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("AutoPlayTrack", 1));
        assertEquals(title(1), text(R.id.track_title));
        option(R.id.stop);

        screen = host.rotate();
        assertTrue(host.service(AudioService.class).get().isStopped());
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() {
        open();
        click(R.id.play);
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        boolean hidden = false;
        for (int tick = 0; tick < 2; tick++) {
            // Each idleFor advances the main looper's clock by 500 ms and runs whatever falls due.
            // A blink shows as at least one of the two samples being hidden.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);

        click(R.id.play);
        // Once playing again, the time stays visible after another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetByButtonAndMenuAndKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat-all is set from the menu, after the button has already set repeat-current.
        option(R.id.repeat_mode_all);

        // A new screen reads the modes back.
        screen = host.open(type);
        // onPrepareOptionsMenu is called directly, so the check marks come from the modes the new
        // screen read back.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From repeat-all, one press of the button turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        option(R.id.shuffle_mode_off);
        // Once turned off from the menu, shuffle comes back on with a single press.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowTheCurrentRowOrTheTrackPlaying() {
        open();
        contextItem(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is listening_to formatted with the row's title.
        assertEquals(screen.getString(R.string.listening_to, title(1)), shared.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.next);
        // The share option uses the current track, which is row 1 after next.
        option(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, title(1)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A remote track playing is shared with its address.
        list(screen).getChildAt(Screens.REMOTE).performClick();
        host.settle();
        option(R.id.share);
        // For a remote track, the file address follows the title after one space.
        assertEquals(screen.getString(R.string.listening_to, title(Screens.REMOTE)) + " " + track("files", Screens.REMOTE),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
