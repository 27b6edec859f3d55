package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Collection;
import java.util.HashMap;

/** Jobs 4 and 5 of every screen: track info and the sound settings, from a row's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackMenuTest extends ScreenTest {

    /**
     * Each run is named after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Screens.parameters();
    }

    public TrackMenuTest(Class<? extends Activity> type) {
        super(type);
    }

    /** Track info of row i: the progress dialog, then the info dialog once the task is done. */
    private Dialog trackInfo(int row) {
        contextItem(row, R.string.audio_context_menu_track_info);
        // The progress dialog was shown at some point; by now settle has finished the task, so the
        // latest dialog is the info.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String shown(Dialog dialog, int id) {
        // null stands for a hidden view, so the asserts below check hidden and text at once.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE ? text(dialog.getWindow().getDecorView(), id) : null;
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() {
        open();
        // Keyed by the remote track's URL with an empty header map, as the screen's retriever
        // opens it.
        DataSource remote = DataSource.toDataSource(track("files", Screens.REMOTE), new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");

        Dialog info = trackInfo(Screens.REMOTE);

        // The title comes from the track's own array, not from the title tag set above.
        assertEquals(track("titles", Screens.REMOTE), shown(info, R.id.title_text));
        assertEquals("Tester", shown(info, R.id.artist_text));
        // The year's place holds the year, or on a screen whose helpers read the genre or the title tag, that tag.
        String heading = shown(info, R.id.year_heading);
        assertEquals(heading.equals(screen.getString(R.string.label_genre)) ? "Folk"
                : heading.equals(screen.getString(R.string.label_title)) ? "Tagged title" : "2024", shown(info, R.id.year_text));
        // A file shows neither an album nor a server status.
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals(track("descriptions", Screens.REMOTE), shown(info, R.id.description_text));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadShowsItsOwnTitleAndDescription() {
        open();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track("files", Screens.REMOTE), new HashMap<>()),
                new IllegalArgumentException("not audio"));

        Dialog info = trackInfo(Screens.REMOTE);

        assertEquals(track("titles", Screens.REMOTE), shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.artist_text));
        assertEquals(track("descriptions", Screens.REMOTE), shown(info, R.id.description_text));
    }

    @Test
    public void aBundledFileThatCannotBeOpenedShowsItsInfoOrTheFailure() {
        open();
        click(R.id.play);
        // The screen and the player share the playlist; its folder no longer holds the file.
        host.service(AudioService.class).get().getPlaylist().folder = "missing";

        contextItem(Screens.ASSET, R.string.audio_context_menu_track_info);

        // Either outcome passes: a toast that the info could not be had, or a dialog with the
        // track's own title and description.
        if (!screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())) {
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(track("titles", Screens.ASSET), shown(info, R.id.title_text));
            assertEquals(track("descriptions", Screens.ASSET), shown(info, R.id.description_text));
        }
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        open();
        String newLine = System.getProperty("line.separator");
        Dialog info = trackInfo(Screens.STREAM);
        // The stream's title, a blank line, then the song title from the host's status page, comma
        // kept.
        assertEquals(track("titles", Screens.STREAM) + newLine + newLine + "Song, with a comma", shown(info, R.id.title_text));
        // The status lines appear in this order, each on its own line.
        assertEquals(String.join(newLine, screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 3, 5), screen.getString(R.string.metadata_peak_listeners, 10),
                screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)),
                shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamServerThatFailedIsNotAskedAgain() {
        open();
        // The host now fails requests for the status page.
        host.missing.add("/7.html");
        Dialog info = trackInfo(Screens.STREAM);
        assertEquals(track("titles", Screens.STREAM), shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it makes it, so the dialog shown again
        // keeps what it showed; what counts is that the server is not asked.
        info.cancel();
        trackInfo(Screens.STREAM);
        // Two track-info requests over the stream, yet the server was asked only once.
        assertEquals(1, host.hits.get("/7.html").get());
    }

    @Test
    public void aProgressDialogWithNoTrackPendingTellsTheInfoCouldNotBeHad() {
        open();
        // The progress dialog shown again with no track pending, as after a restore that lost it.
        screen.showDialog(3);
        host.settle();
        // Audio548929, the one screen with no track-info helpers, only removes the dialog.
        assertEquals(type == Audio548929.class ? null : screen.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundSettingsAreOfferedOnlyWhereTheScreenAllowsThem() {
        open();
        // Every screen is built with ringtone, notification and alarm sounds turned off.
        assertFalse(contextLabels(Screens.ASSET).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        assertFalse(contextLabels(Screens.ASSET).contains(screen.getString(R.string.audio_context_menu_notification_sound)));
        assertFalse(contextLabels(Screens.ASSET).contains(screen.getString(R.string.audio_context_menu_alarm_sound)));
    }
}
