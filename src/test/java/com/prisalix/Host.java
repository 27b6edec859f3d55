package com.prisalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's part, what a device does for the app and Robolectric does not: an HTTP server on
 * localhost:18080 (the tracks' remote files, the live stream and its /7.html status page, the podcast
 * feed), mounted external storage, a media player told the tracks' lengths, bound services connected
 * to the real service objects, started services handed their intents, and the main looper and the
 * background work run until all is quiet. Start and the screen tests drive the screens through it.
 */
final class Host implements AutoCloseable {
    /** The shipped tones last one second; every track the server serves is one of them. */
    private static final int TRACK_MILLIS = 1000;
    /** Listeners 3 (5 unique, peak 10, max 100), stream up, 128 kbit/s, and the song playing. */
    private static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Song, with a comma</body></html>";
    /**
     * This port must be the one bind() takes.
     */
    private static final String BASE = "http://localhost:18080";
    private static final String TONE = "Audio548929/playlist_29/tone_a.ogg";

    final Application app = RuntimeEnvironment.getApplication();
    /** Requests served, by path. */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** Paths the server answers with 404. */
    final Set<String> missing = ConcurrentHashMap.newKeySet();
    /** Paths whose body the server holds back after its first bytes, until release(). */
    final Set<String> held = ConcurrentHashMap.newKeySet();
    /**
     * There is one latch for all held bodies. Once it is counted down, held paths served after
     * that are sent in full at once.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;
    /**
     * Counts handlers writing a body. settle() treats any above zero as busy.
     */
    private final AtomicInteger serving = new AtomicInteger();
    /**
     * AsyncTask work runs here, so busy() can read its active and queued counts.
     */
    private final ThreadPoolExecutor tasks = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> screens = new HashSet<>();
    /** Robolectric lists bound intents with the started ones; the screens bind with these and start with none. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private ActivityController<? extends Activity> controller;
    private int startId;

    Host() throws IOException {
        byte[] audio;
        try (InputStream tone = app.getAssets().open(TONE)) {
            audio = tone.readAllBytes();
        }
        String feed = "<rss version=\"2.0\"><channel><title>Podcast</title>"
                + episode(1) + episode(2) + "</channel></rss>";
        server = bind();
        server.createContext("/", exchange -> {
            serving.incrementAndGet();
            try (OutputStream out = exchange.getResponseBody()) {
                String path = exchange.getRequestURI().getPath();
                // Every request is counted, the ones answered with 404 included.
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                boolean isAudio = path.endsWith(".ogg") || path.equals("/stream");
                // /7.html gets the status page and /podcast.xml the feed. Any .ogg path or /stream
                // gets the same tone bytes. Anything else gets 404.
                byte[] body = path.equals("/7.html") ? STATUS_PAGE.getBytes()
                        : path.equals("/podcast.xml") ? feed.getBytes() : isAudio ? audio : null;
                if (body == null || missing.contains(path)) {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", isAudio ? "audio/ogg" : "text/xml");
                    // The full length is announced even for a held body, so the client waits for
                    // the rest.
                    exchange.sendResponseHeaders(200, body.length);
                    // A held path sends a quarter first. For example, a 4000-byte tone sends 1000
                    // bytes, then 3000 after release.
                    int first = held.contains(path) ? body.length / 4 : body.length;
                    out.write(body, 0, first);
                    out.flush();
                    if (first < body.length) {
                        // A handler waiting on the latch does not count as busy. Otherwise
                        // settle() could never finish while a body is held.
                        serving.decrementAndGet();
                        released.await();
                        serving.incrementAndGet();
                        out.write(body, first, body.length - first);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                serving.decrementAndGet();
            }
        });
        server.start();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Bound services get the real service: the player by default, the cache for its own intent.
        Intent start = new Intent("com.prisalix.audio.action.START", null, app, AudioService.class);
        // Binding to the player with any intent gets the player's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).get().onBind(start));
        Intent cache = new Intent(app, AudioCacheService.class);
        // Bind intents are noted so busy() does not deliver them as starts.
        binds.add(new Intent.FilterComparison(start));
        binds.add(new Intent.FilterComparison(cache));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).get().onBind(cache));
    }

    /** The tracks name port 18080: another run on the machine that holds it is waited for. */
    private static HttpServer bind() throws IOException {
        // There are up to 1200 retries 100 ms apart, about two minutes, before the bind error is
        // thrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            } catch (BindException e) {
                if (attempt == 1200) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
    }

    private static String episode(int n) {
        return "<item><title>Episode " + n + "</title><description>Episode " + n + " of the feed</description>"
                + "<enclosure url=\"" + BASE + "/podcast/episode" + n + ".ogg\" type=\"audio/ogg\"/></item>";
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> ServiceController<S> service(Class<S> type) {
        // There is one controller per class, created once and reused by both binding and started
        // intents.
        return (ServiceController<S>) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Builds, starts and shows the screen, then runs until quiet. */
    <A extends Activity> A open(Class<A> screen) {
        return open(screen, new Intent(app, screen));
    }

    /** The same, launched with the given intent. */
    <A extends Activity> A open(Class<A> screen, Intent intent) {
        // A screen built on another keeps that one's cache file.
        for (Class<?> owner = screen; owner != AndromoActivity.class; owner = owner.getSuperclass()) {
            screens.add(owner.getSimpleName());
        }
        ActivityController<A> built = Robolectric.buildActivity(screen, intent).setup();
        controller = built;
        settle();
        return built.get();
    }

    /** The device turns: the screen is built again from its saved state. */
    Activity rotate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    /** The user leaves the screen and comes back to it. */
    void restart() {
        // Settling between the halves lets work started by pause and stop finish before the screen
        // returns.
        controller.pause().stop();
        settle();
        controller.restart().resume();
        settle();
    }

    /** The server sends the held bodies in full. */
    void release() {
        released.countDown();
    }

    /** Runs the main looper, started services and background work until nothing has moved for a while. */
    void settle() {
        // The app is quiet after 20 passes in a row with no work, at least 100 ms. Any busy pass
        // starts the count again. The run fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 20; quiet = busy() ? 0 : quiet + 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean busy() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean busy = !main.isIdle();
        // Pending main-looper work is run here, and its presence counts as busy.
        main.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            // Every other started intent is handed to its service's onStartCommand.
            if (!binds.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // An IntentService's thread, with work queued or in hand.
            busy |= looper != Looper.getMainLooper()
                    && (!shadowOf(looper).isIdle() || looper.getThread().getState() == Thread.State.RUNNABLE);
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Executors' worker threads (the downloader's) run only while they have work; one that
            // waits on the server counts through the server's own count.
            StackTraceElement[] stack = thread.getValue();
            // Executors name their default threads "pool-…". A thread blocked in socket I/O still
            // reports RUNNABLE, hence the sun.nio.ch frame check.
            busy |= thread.getKey().getName().startsWith("pool-") && thread.getKey().getState() == Thread.State.RUNNABLE
                    && !(stack.length > 0 && stack[0].getClassName().startsWith("sun.nio.ch."));
        }
        return busy || serving.get() > 0 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        try {
            // A component that names no class on the classpath fails the test.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        // Releasing first lets held handlers return before the server stops. The stop does not
        // wait for them.
        release();
        server.stop(0);
        tasks.shutdownNow();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The cache registry outlives the services, as it outlives them in a process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        for (String screen : screens) {
            AudioCacheService.registerCache(screen + "_cache.dat", null);
        }
    }
}
