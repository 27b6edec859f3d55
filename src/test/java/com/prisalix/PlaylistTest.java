/*
 * Tests Playlist through three entry points: PlaylistExpander builds playlists, PlaylistLoader
 * saves and reads them as JSON in the app's private files, and Playlist.isExpandable decides
 * whether a track array set holds a podcast. addTracks always takes four parallel arrays (files,
 * titles, descriptions, types) and build() produces the playlist. The podcast test runs a loopback
 * JDK HttpServer so that build() really fetches and parses an RSS feed. Every test shares only the
 * Robolectric application held in context. The save test reads back in the same test the file it
 * wrote.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules AudioService and the playlist managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * For size 6 this makes files track0.mp3 to track5.mp3 and reuses the same array as the
     * titles, so each title equals its file name.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffleMode, int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_1", "Test");
        expander.shuffleMode = shuffleMode;
        return expander.addTracks(files, files, new String[0], new String[] {"asset"}).build();
    }

    @Test
    public void aShuffledOrderPlaysEveryOtherTrackOnceAfterTheCurrentOne() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, 6);
        // The current index is set while the mode is still SEQUENTIAL, so shuffle() starts its
        // order from track 3.
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        // The loop ends only when next() returns false at the end of the order. With 6 tracks
        // starting at 3, five advances are expected.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            // Set.add returns false on a repeat, so visiting any index twice fails the test.
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, played.size());
        assertFalse(played.contains(3));
        // Back through the same order to the track it started from.
        while (playlist.previous()) {
        }
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void saveAndLoadKeepThePlaylistAndItsTimestamp() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_2", "Test");
        expander.description = "Songs";
        expander.startIndex = 1;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The three types are asset, file and stream, so the reloaded items can be checked for
        // downloadability and for live streaming.
        Playlist saved = expander.addTracks(new String[] {"a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/live"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "file", "stream"}).build();
        // before and after bracket the save, so the stored timestamp must fall between the two
        // clock readings.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Test_playlist.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        // The reloaded playlist must count as the same playlist under isSamePlaylist while
        // matches() reports false, and hasSameOrder must keep the shuffled order.
        assertTrue(loaded.isSamePlaylist(saved) && !loaded.matches(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals("Test/playlist_2", loaded.folder);
        assertEquals("Songs", loaded.description);
        // startIndex 1 survives the round trip even though the playlist was built in SHUFFLE mode.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("b", loaded.getItem(1).description);
        assertTrue(loaded.getItem(1).isDownloadable());
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    @Test
    public void aMissingOrBrokenFileFailsTheLoadAndACancelledLoaderReadsNothing() throws IOException {
        // A file that was never written must throw FileNotFoundException and leave the loader in
        // its failed state.
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(context, "Nothing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        // The JSON lacks its closing brace, so parsing fails and load surfaces it as an
        // IOException.
        try (OutputStream out = context.openFileOutput("Broken_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": []".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "Broken_playlist.json");
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The loader is marked cancelled before load. The file is missing, yet load must not throw
        // because the call has no try, and the loader stays cancelled.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "Nothing_playlist.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void onlyArraysWithAPodcastFeedAreExpandable() {
        // Resource ids serve directly as indices here. Ids 0 and 1 give a types and files pair
        // with no podcast, and ids 2 and 3 give a pair with one.
        final String[][] arrays = {
                {"asset", "stream", "file"}, {"a.mp3", "http://127.0.0.1:9/live", "http://127.0.0.1:9/b.mp3"},
                {"asset", "podcast"}, {"a.mp3", "http://127.0.0.1:9/feed.xml"}};
        Context arraysContext = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                Resources base = context.getResources();
                // The Resources subclass overrides only getStringArray, so isExpandable reads the
                // arrays above without any real resource entries.
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return arrays[id];
                    }
                };
            }
        };

        assertFalse(Playlist.isExpandable(arraysContext, 0, 1));
        assertTrue(Playlist.isExpandable(arraysContext, 2, 3));
    }

    @Test
    public void aPodcastTrackExpandsIntoTheEpisodesOfItsFeed() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The feed has three items, but only the first and third carry an enclosure.
            byte[] feed = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1:9/one.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1:9/two.mp3\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_3", "Test");
            Playlist playlist = expander.addTracks(new String[] {"a.mp3", base + "/feed.xml"}, new String[] {"A", "Feed"},
                    new String[] {"a", "feed"}, new String[] {"asset", "podcast"}).build();

            // The asset track plus two episodes makes 3. The feed item without an enclosure yields
            // no track, and the podcast entry itself is replaced.
            assertEquals(3, playlist.size());
            assertEquals("a.mp3", playlist.getItemUri(0));
            assertEquals("http://127.0.0.1:9/one.mp3", playlist.getItemUri(1));
            assertEquals("One", playlist.getItem(1).title);
            assertEquals("First", playlist.getItem(1).description);
            // Episodes expanded from a feed take the FILE track type.
            assertEquals(AudioItem.TrackType.FILE, playlist.getItem(1).type);
            assertEquals("Two", playlist.getItem(2).title);

            Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Test/playlist_3", "Test");
            // No context is registered for /missing.xml, so the feed fetch fails and build() must
            // return null instead of a partial playlist.
            assertNull(failing.addTracks(new String[] {base + "/missing.xml"}, new String[] {"Feed"}, new String[] {""},
                    new String[] {"podcast"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
