/*
 * Finds every PlaylistManager source file, loads each class and drives it through its intents as
 * the screens send them. Each intent is handled by calling onHandleIntent reflectively on a
 * service built by Robolectric. The main looper is then idled so local broadcasts reach the
 * receiver registered in setUp. The test compares the broadcast actions in order and reads the
 * status and current playlist back through static methods found by signature.
 */
package com.prisalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every playlist manager driven through its intents, as the screens send them: expand, save and
 * load, then the error paths, with the broadcasts each sends and the status it leaves behind.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share one prefix in every copy, while actions and broadcasts carry the screen's
     * own prefix.
     */
    private static final String EXTRA = "com.prisalix.PlaylistManager.extra.";
    // A framework string array stands in for the four track arrays; its entries parse as asset tracks.
    private static final int TRACKS = android.R.array.emailAddressTypes;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The path resolves against the working directory, so the tests must run from the module
        // root. Sorting fixes the run order, since list() promises none.
        File dir = new File("src/main/java/com/prisalix");
        String[] names = dir.list((d, name) -> name.endsWith("PlaylistManager.java"));
        Arrays.sort(names);
        List<Object[]> result = new ArrayList<>();
        for (String name : names) {
            // Each parameter is the bare class name: Foo_PlaylistManager.java gives
            // Foo_PlaylistManager.
            result.add(new Object[] {name.substring(0, name.length() - ".java".length())});
        }
        return result;
    }

    private final String className;
    private Class<?> manager;
    private String prefix;
    private Application app;
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String className) {
        this.className = className;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName("com.prisalix." + className);
        // One copy is named apart from its screen and is mapped to it here. The rest drop the
        // _PlaylistManager suffix, so Foo_PlaylistManager gives the prefix
        // com.prisalix.Foo.PlaylistManager.
        String screen = className.equals("AudioplayerPlaylistManager") ? "Audioplayer_1613031267_80922e5372"
                : className.substring(0, className.length() - "_PlaylistManager".length());
        prefix = "com.prisalix." + screen + ".PlaylistManager.";
        app = RuntimeEnvironment.getApplication();
        // An intent filter rejects any category it does not list, so the default category is added
        // in case the broadcasts carry it.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // LocalBroadcastManager delivers through the main looper, so received fills only when that
        // looper is idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is static and outlives a test.
        setCurrentPlaylist(null);
    }

    @Test
    public void expandSavesAndAFreshLoadGivesTheSameTracks() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = "Test/playlist_1";
        // Empty arrays give a named playlist with no tracks for the expand to fill.
        setCurrentPlaylist(builder.addTracks(new String[0], new String[0], new String[0], new String[0]).build());
        // The player holds the playlist as it was before expanding.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The player is handed the current playlist before the expand and is checked afterwards to
        // hold the expanded tracks.
        player.get().setPlaylist(getCurrentPlaylist());

        // With SAVE_AFTER_EXPANDING set, one intent gives two broadcasts, expanded then saved, in
        // that order.
        handle(expand(true));
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("Test/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertStatus(PlaylistStatus.SAVED);
        List<String> tracks = uris(getCurrentPlaylist());
        // All four resource extras name one array, so the uris are that array's entries.
        assertEquals(Arrays.asList(app.getResources().getStringArray(TRACKS)), tracks);
        assertEquals(tracks, uris(player.get().getPlaylist()));
        player.destroy();

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertBroadcasts("PLAYLIST_SAVED");
        assertStatus(PlaylistStatus.SAVED);

        setCurrentPlaylist(null);
        // Loading with no current playlist restores the saved name and tracks and leaves the
        // status FRESH.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals("Test/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertStatus(PlaylistStatus.FRESH);
        assertEquals(tracks, uris(getCurrentPlaylist()));
    }

    @Test
    public void errorPathsBroadcastAndLeaveTheirStatus() throws Exception {
        // EXPAND with no resource ids and no current playlist fails.
        handle(action("EXPAND"));
        assertBroadcasts("ERROR");
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.ERROR_EXPANDING);

        // Saving fails while there is no current playlist.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertBroadcasts("ERROR");
        assertStatus(PlaylistStatus.ERROR_SAVING);

        // An empty filename is an error. A name with no file behind it is instead a not-loaded
        // NOT_FOUND.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertBroadcasts("ERROR");
        assertStatus(PlaylistStatus.ERROR_LOADING);

        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.NOT_FOUND);

        // A file older than the max age is stale.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.name = "Test/playlist_2";
        setCurrentPlaylist(builder.addTracks(new String[0], new String[0], new String[0], new String[0]).build());
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        assertBroadcasts("PLAYLIST_SAVED");
        setCurrentPlaylist(null);
        // The 10 ms pause makes the file older than the 5 ms max age given below. The load
        // therefore reports STALE and sets no playlist.
        Thread.sleep(10);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.STALE);
        assertNull(getCurrentPlaylist());

        // CANCEL is acted on in onStartCommand; the load that follows on the same instance reports it.
        IntentService service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class))
                .create().get();
        // The same instance must see CANCEL and then LOAD, so onStartCommand and onHandleIntent
        // are called on it directly. handle() would build a new service each time.
        service.onStartCommand(action("CANCEL"), 0, 1);
        onHandleIntent(service, action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.CANCELLED_LOADING);
        assertNull(getCurrentPlaylist());

        // An expand on that instance is cancelled too, and reported once.
        setCurrentPlaylist(builder.addTracks(new String[0], new String[0], new String[0], new String[0]).build());
        // expand(false) asks for no save, so the only broadcast is the cancellation.
        onHandleIntent(service, expand(false));
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING);
    }

    private Intent expand(boolean save) {
        Intent expand = action("EXPAND").putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (String res : new String[] {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"}) {
            expand.putExtra(EXTRA + res, TRACKS);
        }
        return expand;
    }

    private Intent action(String name) {
        return new Intent(prefix + "action." + name, null, app, manager);
    }

    /**
     * Builds a fresh service per call, so no cancel state carries from one intent to the next.
     */
    private void handle(Intent intent) throws Exception {
        onHandleIntent((IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class))
                .create().get(), intent);
    }

    /**
     * Clearing first means the assertions see only this intent's broadcasts. onHandleIntent is
     * protected, hence setAccessible, and here it runs on the test thread rather than a worker.
     */
    private void onHandleIntent(IntentService service, Intent intent) throws Exception {
        received.clear();
        Method method = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Strips the screen's broadcast prefix and compares names and order exactly, so an extra or
     * missing broadcast fails.
     */
    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    /** The manager's own static status reader (readStatus, getStatus... by file). */
    private void assertStatus(PlaylistStatus expected) throws Exception {
        // The status reader is the static that takes a ContextWrapper and returns PlaylistStatus.
        // The Application passes as a ContextWrapper.
        assertEquals(expected, staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
    }

    private Playlist getCurrentPlaylist() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    // The static members that the screens call have other names in each copy; they are found by signature.
    private Method staticMethod(Class<?> returnType, Class<?>... parameterTypes) {
        // The first declared static with exactly these return and parameter types is taken and
        // made accessible. If none matches, the AssertionError names the class and the signature.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returnType
                    && Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(className + " has no static " + returnType + Arrays.toString(parameterTypes));
    }

    /**
     * Collects each item's uri by index, in playlist order.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            result.add(playlist.getItem(i).uri);
        }
        return result;
    }
}
