/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file and
 * check its age, expand intents rebuild the current playlist with tracks from string-array
 * resources, and save intents write the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static helpers can
 * report progress to other components through any ContextWrapper. Results go out as local
 * broadcasts whose action names share one prefix, and each loaded or expanded playlist is kept in
 * a static field. A cancel intent is caught in onStartCommand on the main thread, which sets flags
 * that the worker checks around loading and expanding.
 */
package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in the background.
 */
public class Audio548935_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.prisalix.Audio548935.PlaylistManager.";

    /**
     * Action and broadcast names are built from this prefix, so receivers can use it to match the
     * same strings.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * setStatus stores each status under this key in this preferences file, and readStatus reads
     * it back from there.
     */
    private static final String PREFS_NAME = "com.prisalix.Audio548935.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; the handler replaces it after a successful
     * load or expansion, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both touch these fields.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    public Audio548935_PlaylistManager() {
        super("Audio548935_PlaylistManager");
        // Each new instance starts at UNKNOWN in memory only; the stored value keeps its last
        // written status until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent which, when executed, launches an instance of
     * this service to load a playlist from a local file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it always starts this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548935_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; the one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS,
                0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file or I/O error; status is set for each case except
     * cancel reported by the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Each load replaces the field, so a cancel from onStartCommand or onDestroy reaches the
        // loader that is running now.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            Playlist playlist = null;
            PlaylistStatus errorStatus;

            try {
                // Time is read before the load, so the age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a timestamp 2 hours old gives age 7,200,000 ms, within a one-day
                    // limit of 86,400,000 ms, so the playlist is FRESH; a timestamp 25 hours old,
                    // or one later than currentTime (negative age), gives STALE.
                    long age = currentTime - playlistLoader.timestamp;
                    if (maxAgeMilliseconds <= 0L ||
                            age >= 0 && age <= maxAgeMilliseconds) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here; the static current playlist is
                        // set later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorStatus);
        }

        return null;
    }
    /**
     * Reads the most recent status of the Audio548935_PlaylistManager from preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // The stored string must match a PlaylistStatus constant name exactly, or valueOf
            // throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, status.name()));
        }

        return status;
    }

    /**
     * Sets the most recent playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast, without
        // touching the loader.
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wrapping the playlist in a loader routes the save through the same class used for
        // loading; onDestroy leaves this loader alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }


    /**
     * Sets the status of the Audio548935_PlaylistManager in the preferences
     * and in the local field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because sendErrorBroadcast reads it to report the status.
        status = newStatus;
        saveStatus(PREFS_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String label, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;

        if (prefs != null) {
            prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(label, value.name());
                // commit writes synchronously, so a readStatus call right after it sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers set the failure status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or playlist id is left out of the intent rather than added as an empty
        // extra.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the most recent playlist, which was either loaded from a
     * file or expanded in the Audio548935_PlaylistManager service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates whether the Audio548935_PlaylistManager is active (loading or expanding).
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status, so components outside the service can check it without binding
        // to the service.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the Audio548935_PlaylistManager is active (saving or expanding).
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any work that is still running
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles requests for background playlist loading, expanding and saving.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms (one day), used only when the
                // intent carries no max age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                        24 * 60 * 60 * 1000L);
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // If the load has been cancelled, don't send the
                // broadcast for loaded playlists (just the cancelled one).
                // Likewise if the expansion has been cancelled, don't
                // send the broadcast for expanded playlists.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on the current playlist; with none, the branch at the end
                // reports ERROR_EXPANDING with no id.
                Playlist source = getCurrentPlaylist();

                if (source != null) {
                    String playlistId = source.id;
                    // Any resource id missing from the intent defaults to 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving, but a null filename passes this test;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before this point skips expansion and ends handling of
                    // the intent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The new expander starts from the source's id and title.
                                expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                    // Copying these settings keeps the source's description, start
                                    // index, shuffle mode and repeat mode in the expanded
                                    // playlist.
                                    expander.description = source.description;
                                    expander.startIndex = source.startIndex;
                                    expander.shuffleMode = source.shuffleMode;
                                    expander.repeatMode = source.repeatMode;
                                    // The four arrays go in the order files, titles, descriptions,
                                    // track types, and build returns the new playlist.
                                    playlist = expander.addTracks(
                                            filenames,
                                            titles,
                                            descriptions,
                                            trackTypes
                                    ).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives while the tracks are being added is caught here,
                    // before any broadcast or save.
                    if (expander != null && expander.isCancelled()) {
                        // Send a broadcast message, but don't do any saving or
                        // expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist, which also becomes the
                        // current playlist below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast for the same reason
                            // as in the load branch.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist was most recently loaded or expanded.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action, if invoked, then passes the intent on
     * as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent is delivered, so it can flag work
            // that onHandleIntent is doing for an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

}
