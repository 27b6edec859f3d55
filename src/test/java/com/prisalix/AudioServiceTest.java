/*
 * Drives AudioService under Robolectric with the start intents the screens send and checks its
 * local broadcasts. setUp gives the shadow media player a fixed duration for each test URL and
 * records each broadcast as "ACTION extra" in events. It then creates the service and takes it
 * from the ServiceBinder its onBind returns. send calls onStartCommand directly and idles the main
 * looper, so any work the service posts has run before the assertions. Tests that loop over every
 * repeat mode reuse the same service, stopping it at the end of each pass.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService driven by the intents the screens send, watched through its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Each registered track lasts 10000 ms in the shadow player; the end-of-track test idles 100
     * ms past this.
     */
    private static final int TRACK_MILLIS = 10000;
    private static final String[] URLS = {"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.mp3"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Strips the shared prefix, leaving e.g. "STATE_CHANGED"; the first present of the
            // three extras is appended, giving e.g. "STATE_CHANGED Playing".
            String action = intent.getAction().substring("com.prisalix.broadcast.".length());
            String extra = intent.getStringExtra("com.prisalix.extra.STATE");
            if (extra == null) extra = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
            if (extra == null) extra = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
            events.add(extra == null ? action : action + " " + extra);
        }
    };

    @Before
    public void setUp() {
        for (String url : URLS) {
            // Registering a media info lets the shadow player accept the URL with this duration
            // and a zero preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
        filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
        filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
        filter.addAction("com.prisalix.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // The screens bind with START and take the service from the binder.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("com.prisalix.audio.action.START", null, context, AudioService.class);
        // The controller keeps the service alive, so the weak reference in the binder still
        // resolves after this line.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start.putExtra("com.prisalix.extra.PLAYER_TYPE", 0))).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Destroys the service so that no playback or registration outlives the test.
        controller.destroy();
    }

    private static Playlist playlist(String id, Playlist.RepeatMode repeatMode, String[] files, String... types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        expander.repeatMode = repeatMode;
        // Titles are matched to files by position, so a one-file playlist's track is titled "A",
        // as the error test expects.
        return expander.addTracks(files, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, types).build();
    }

    private static Playlist remotePlaylist(Playlist.RepeatMode repeatMode) {
        return playlist("Test/playlist_1", repeatMode, URLS, "file", "file", "file");
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // A negative index sends no TRACK_INDEX extra, as pause, stop, next and previous need.
        if (trackIndex >= 0) {
            intent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Playlist playlist, int trackIndex) {
        service.setPlaylist(playlist);
        // Clears the retry count and auto-play left by an earlier pass, so each play starts from
        // the same state.
        service.retryCount = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), trackIndex);
    }

    @Test
    public void playingATrackBroadcastsItsTitleAndThePreparingAndPlayingStates() {
        Playlist playlist = remotePlaylist(Playlist.RepeatMode.OFF);
        play(playlist, 1);

        // The track change comes first, then the now-playing title, then the two state changes.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals(true, service.isStreaming());
    }

    @Test
    public void pauseHoldsTheTrackWhichPlayGoesOnWithAndStopEnds() {
        Playlist playlist = remotePlaylist(Playlist.RepeatMode.OFF);
        play(playlist, 0);
        events.clear();

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), playlist.getCurrentIndex());
        send(service.getStopAction(), -1);

        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), events);
        // After a stop the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapAroundOnlyWhenRepeatingAllTracks() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            Playlist playlist = remotePlaylist(mode);
            play(playlist, 0);

            send(service.getPreviousAction(), -1);
            // Previous from the first track wraps to the last one only under ALL_TRACKS; any other
            // mode stays on track 0.
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());

            play(playlist, 1);
            send(service.getNextAction(), -1);
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
            send(service.getNextAction(), -1);
            // Next from the last track: ALL_TRACKS wraps to 0, while the other modes stay on 2 and
            // keep playing.
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());
            assertSame(mode.name(), playlist.getCurrentItem(), service.getCurrentItem());
            assertEquals(mode.name(), AudioService.PlaybackState.Playing, service.getState());
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void atTheEndOfTheLastTrackPlaybackStopsRepeatsTheTrackOrStartsAgain() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = remotePlaylist(mode);
            play(playlist, 2);
            events.clear();

            // Runs the clock past the end of the 10000 ms track, so the completion handling takes
            // place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));

            if (mode == Playlist.RepeatMode.OFF) {
                assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
                assertEquals(2, playlist.getCurrentIndex());
            } else {
                // ONE_TRACK plays track C again; ALL_TRACKS starts over with track A.
                String title = mode == Playlist.RepeatMode.ONE_TRACK ? "C" : "A";
                assertEquals(mode.name(), Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + title,
                        "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
                assertEquals(mode.name(), title, service.getCurrentItem().title);
            }
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnErrorAfterItsRetries() {
        // An asset that is not there fails at once.
        play(playlist("Test/playlist_2", Playlist.RepeatMode.OFF, new String[] {"missing.mp3"}, "asset"), 0);
        // Skips the three events that start the play, leaving the stop and the error.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play A"), events.subList(3, events.size()));

        // A remote file is tried again a few times first.
        String url = "http://127.0.0.1:9/unreachable.mp3";
        // The shadow player now throws this IOException when this URL is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        events.clear();
        play(playlist("Test/playlist_3", Playlist.RepeatMode.OFF, new String[] {url}, "file"), 0);
        // Sixty seconds of idle time let every delayed retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals(3, service.retryCount);
        // The first try plus three retries gives four Preparing states.
        assertEquals(4, events.stream().filter(event -> event.equals("STATE_CHANGED Preparing")).count());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play A"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndPlaysWhenTheManagerHandsItOver() {
        // The service gets this PendingIntent and must start it to load a playlist it does not
        // hold.
        Intent load = new Intent("com.prisalix.Test.PlaylistManager.action.LOAD").setClassName(context, "com.prisalix.Test_PlaylistManager");
        Intent play = new Intent("com.prisalix.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.prisalix.extra.TRACK_INDEX", 2)
                .putExtra("com.prisalix.extra.PLAYLIST_ID", "Test/playlist_4")
                .putExtra("com.prisalix.extra.TITLE", "C")
                .putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        // Until the playlist arrives, the service has only started the load and broadcast the
        // requested title.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED C"), events);

        Playlist loaded = playlist("Test/playlist_4", Playlist.RepeatMode.OFF, URLS, "file", "file", "file");
        // Hands the loaded playlist to the running service, which then plays the track index the
        // PLAY intent asked for.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(2), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // A reloaded copy of the playlist being played takes its place, the playing track kept current.
        Playlist reloaded = playlist("Test/playlist_4", Playlist.RepeatMode.OFF, URLS, "file", "file", "file");
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());
        // The reloaded copy takes over the current index and the Playing state of the copy it
        // replaces.
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playerState);
    }
}
