/*
 * Tests the background tasks that read stream server status and audio tags. MetadataFetchTask runs
 * against a local HttpServer that serves a status page at /7.html, while AssetInfoTask and
 * StreamInfoTask run against tags registered with Robolectric's ShadowMediaMetadataRetriever. Both
 * listeners append every result to one shared list and assert that they run on the main looper.
 * The finish helper waits for a task's background half, checks that nothing has been delivered
 * yet, then idles the main looper so the result is posted. The server is started on a free port
 * before each test and stopped after it.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String statusPage;
    private String userAgent;
    /**
     * Entries arrive in delivery order: a TrackMetadata, a url followed by its int error code, or
     * a TrackInfo (possibly null).
     */
    private final List<Object> results = new ArrayList<>();

    private final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
        @Override
        public void onMetadataFetched(TrackMetadata metadata) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url);
            results.add(code);
        }
    };

    private final TrackInfoCallback callback = info -> {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        results.add(info);
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Overwritten by each request, so it holds the header of the last request.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // Only /7.html is served, so the successful read below shows the task fetches that page
        // from this stream address's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background work; the result comes only once the main looper runs. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        int delivered = results.size();
        task.get();
        // The count must be unchanged after get(), since results reach the listeners only when the
        // main looper runs.
        assertEquals(delivered, results.size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheServersStatusPage() throws Exception {
        // Going by the assertions, the comma fields are current 12, status 1, peak 40, max 100,
        // unique 9 and bitrate 128. Everything after the sixth comma, commas included, is the
        // title, and the HTML tags around it must not appear in it.
        statusPage = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Artist - Song, Part 2</body></html>";

        finish(new MetadataFetchTask(listener).execute(streamUrl()));

        assertEquals(1, results.size());
        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals(1, metadata.status);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Part 2", metadata.getSongTitle());
        // The task must send a User-Agent that starts with Mozilla.
        assertTrue(userAgent.startsWith("Mozilla"));
    }

    @Test
    public void metadataTaskHandsBackTheUrlOfAnUnreachableServerOrUnreadablePage() throws Exception {
        statusPage = "<html><body>Not a status page</body></html>";
        String url = streamUrl();
        finish(new MetadataFetchTask(listener).execute(url));
        // A page without the comma fields gives onError(url, -3), and then onMetadataFetched with
        // TrackMetadata.empty(), in that order.
        assertEquals(List.of(url, -3, TrackMetadata.empty()), results);

        // With the server stopped, the connection fails, which is reported as -1 instead of -3.
        server.stop(0);
        results.clear();
        finish(new MetadataFetchTask(listener).execute(url));
        assertEquals(List.of(url, -1, TrackMetadata.empty()), results);
    }

    @Test
    public void nothingComesBackAfterACancel() throws Exception {
        statusPage = "12,1,40,100,9,128,Song";
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(streamUrl());
        task.get();
        // The cancel comes after the background work is done but before the main looper runs.
        // AsyncTask then calls onCancelled instead of onPostExecute, so neither listener method
        // may fire.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void tagTasksReadTheTagsOfABundledTrackOrAFileByUrlOrPath() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio548929/playlist_29/tone_a.ogg");
        // The shadow retriever answers only for a registered DataSource, so this key is built from
        // the same descriptor, offset and length that the task is given.
        DataSource asset = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");

        finish(new AssetInfoTask(callback).execute(descriptor));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Beep", info.title);
        assertEquals("Tester", info.artist);
        assertEquals("Tones", info.genre);
        // Tags that were never registered must come back as empty strings, not null.
        assertEquals("", info.album);
        assertEquals("", info.year);

        String remote = "http://127.0.0.1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        results.clear();
        // Each finish delivers only its own task's result, so index 0 is the remote URL's info and
        // index 1 the local path's.
        finish(new StreamInfoTask(callback).execute(remote));
        finish(new StreamInfoTask(callback).execute("/sdcard/song.mp3"));
        assertEquals("Album", ((TrackInfo) results.get(0)).album);
        assertEquals("1999", ((TrackInfo) results.get(1)).year);
    }

    @Test
    public void tagTaskGivesNullForAnUnreadableFile() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not audio"));

        finish(new StreamInfoTask(callback).execute("/sdcard/broken.mp3"));

        assertEquals(1, results.size());
        // A registered exception makes the retriever throw, and the task still calls back exactly
        // once, with null.
        assertNull(results.get(0));
    }
}
