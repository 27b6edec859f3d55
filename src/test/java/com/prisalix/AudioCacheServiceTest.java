/*
 * Drives AudioCacheService only through its action intents and checks the outcome by its local
 * broadcasts, the files on disk and its getters. A local HTTP server serves fixed bytes and counts
 * requests per path. runUntil stands in for the Android host: it idles the main looper and builds
 * and starts each service the cache starts, until the awaited broadcast arrives or the time runs
 * out. One test drives AudioCacheMap directly to check that the entry used longest ago is dropped
 * along with its file.
 */
package com.prisalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The audio cache through AudioCacheService's intents, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Any bytes will do; stored files are compared with these exactly.
     */
    private static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes();
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Requests per path, so a test can prove a stored file was not fetched again.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Started intents for no service of the cache (the autoplay intent). */
    private final List<Intent> otherStarts = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // .mp3 paths get SONG as audio/mpeg, other paths an HTML page as text/html, and paths
            // starting with /missing get a 404, which gives one success and two kinds of failure.
            byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every cache broadcast the tests wait for; the filter also holds the default category,
        // since a filter must hold every category an intent carries.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.prisalix.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but not started; each test starts it through send or withIntent.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The registry outlives a test, as it outlives a service.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each call is a fresh onStartCommand with flags 0 and start id 1.
     */
    private void send(String action, String uri) {
        Intent intent = new Intent("com.prisalix.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.prisalix.extra.FROM_URI", uri);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Looks at every broadcast since the last clear, so a test that waits twice on one action
     * clears the list first.
     */
    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.prisalix.AudioCache.broadcast." + action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The host's part: services the cache starts are built and started here, and the main looper
     * runs, until the condition holds.
     */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        runUntil(condition, 10000);
    }

    /**
     * The timeout fails the test instead of hanging it; a test that waits on a slow error passes a
     * longer one.
     */
    private void runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Delivers what waits on the main thread, such as local broadcasts and results posted
            // from worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> service = serviceClass(started);
                // No component means an implicit intent, like the one inside the autoplay
                // PendingIntent, which is recorded rather than run.
                if (service == null) {
                    otherStarts.add(started);
                } else if (service != AudioCacheService.class) {
                    Robolectric.buildService(service, started).create().startCommand(0, 1);
                }
            }
            // Gives worker threads and the HTTP server time to progress before the next check.
            Thread.sleep(10);
        }
        // One more pass, so work posted together with the awaited broadcast also runs before the
        // test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return intent.getComponent() == null ? null
                    : (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component naming an unknown class fails the test at once.
            throw new AssertionError(e);
        }
    }

    private String download(String uri) throws InterruptedException {
        send("DOWNLOAD", uri);
        runUntil(() -> received("DOWNLOADED"));
        // The path the cache gives the uri, returned for later checks on the file.
        return controller.get().getFilePath(uri);
    }

    @Test
    public void downloadStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("/song.mp3");
        Intent play = new Intent("com.prisalix.test.PLAY").setPackage(app.getPackageName());
        Intent intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("com.prisalix.extra.FROM_URI", uri);
        intent.putExtra("com.prisalix.extra.AUTOPLAY", true);
        // The wrapped intent has only a package set, so when fired it reaches runUntil with no
        // component and lands in otherStarts.
        intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);

        runUntil(() -> received("DOWNLOADED"));

        AudioCacheService service = controller.get();
        String path = service.getFilePath(uri);
        // The stored file lies inside the cache's directory and keeps the uri's .mp3 extension.
        assertTrue(path.startsWith(service.getDirectory()) && path.endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isStored(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // A screen checks the file through the item's file name.
        assertEquals(path, service.getFilePath(service.getItem(uri).fileName));
        // Exactly one autoplay start, so the pending intent was fired once for the download.
        assertEquals(1, otherStarts.size());
        assertEquals("com.prisalix.test.PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void aStoredFileIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        send("DOWNLOAD", uri);
        runUntil(() -> received("ALREADY_IN_CACHE"));
        // Still one hit from the first download, so the second request was answered from the
        // cache.
        assertEquals(1, hits.get("/song.mp3").get());
        // No download runs, so the download notification is gone again.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        send("DELETE", uri);
        runUntil(() -> received("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(controller.get().isStored(uri));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillRemovesTheFile() throws Exception {
        String uri = url("/song.mp3");
        String path = download(uri);

        send("DELETE", uri);
        // Destroyed straight after the request, so the delete has to finish with no live service.
        controller.destroy();
        runUntil(() -> received("DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void theCacheMapSurvivesARestartOfTheService() throws Exception {
        // A screen selects the shared cache file once it is bound.
        controller.get().selectFile(CACHE_FILE);
        String uri = url("/song.mp3");
        download(uri);
        // The end of the last download saves the map.
        runUntil(() -> received("SAVED"));
        controller.destroy();
        // As after the process ends: the map is only in its file.
        AudioCacheService.registerCache(CACHE_FILE, null);
        // Broadcasts from the first service would otherwise satisfy the wait below at once.
        broadcasts.clear();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().selectFile(CACHE_FILE);
        runUntil(() -> received("LOADED"));

        // The new service can know the uri only from the map file that selectFile read back.
        assertTrue(controller.get().isStored(uri));
        assertTrue(new File(controller.get().getFilePath(uri)).exists());
    }

    @Test
    public void anHttpErrorOrAnHtmlPageEndsInTheErrorBroadcast() throws Exception {
        // A 404 and a 200 HTML page, each under its own uri so the states do not mix.
        for (String path : new String[]{"/missing.mp3", "/page"}) {
            broadcasts.clear();
            String uri = url(path);
            send("DOWNLOAD", uri);
            runUntil(() -> received("ERROR"));

            assertEquals(CacheItem.CacheState.ERROR, controller.get().getItem(uri).state);
            assertFalse(controller.get().isStored(uri));
            // No file, whole or partial, is left at the path the uri would have.
            assertFalse(new File(controller.get().getFilePath(uri)).exists());
        }
    }

    @Test
    public void aServerThatNeverAnswersEndsInTheErrorBroadcast() throws Exception {
        // It takes the connection and sends nothing.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The connection completes in the socket's backlog though accept is never called, so
            // no byte ever comes and only a read timeout ends the download.
            String uri = "http://127.0.0.1:" + silent.getLocalPort() + "/song.mp3";
            send("DOWNLOAD", uri);
            // 40 s, because FileDownloader waits 15 s on reads, beyond the default 10 s wait.
            runUntil(() -> received("ERROR"), 40000);

            assertEquals(CacheItem.CacheState.ERROR, controller.get().getItem(uri).state);
        }
    }

    @Test
    public void theEntryUsedLongestAgoIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records each dropped key with " failed" added when success is false, so the
        // expected list also proves the file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            String key = url("/" + i + ".mp3");
            // The directory and an empty file are made here so the map has a real file to delete.
            files[i] = new File(map.createFilePath(key));
            files[i].getParentFile().mkdirs();
            assertTrue(files[i].createNewFile());
            map.setPath(key, files[i].getPath());
            // Reading /0.mp3 after /1.mp3 is added makes /1.mp3 the entry used longest ago, so
            // adding /2.mp3 drops it rather than /0.mp3.
            if (i == 1) {
                map.getItem(url("/0.mp3"));
            }
        }

        // Only one key was dropped, so the map made with 2 keeps two entries after the third is
        // added.
        assertEquals(List.of(url("/1.mp3")), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.hasEntry(url("/0.mp3")));
    }
}
