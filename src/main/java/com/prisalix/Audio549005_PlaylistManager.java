/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through LocalBroadcastManager broadcasts. Every step records
 * a PlaylistStatus both in a field and in SharedPreferences, so the static isExpanding-style
 * helpers can read progress from other components without a reference to the service. A loaded or
 * expanded playlist is stored in the static currentPlaylist, and an expand request builds its
 * tracks on top of that stored playlist, so expanding relies on an earlier load or
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, because
 * onHandleIntent would only reach them after the running job finishes.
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

/*
 * Loads, saves, and expands playlists asynchronously.
 */
public class Audio549005_PlaylistManager extends IntentService {
    // Playlist loading status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loading task
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expansion task
    private volatile Playlist.PlaylistExpander expander;

    // Set when a cancel action is received
    private volatile boolean cancelled;

    // For sending local broadcasts
    private LocalBroadcastManager broadcastManager;

    // The current playlist
    private static Playlist currentPlaylist;

    // Preference filename
    private static final String PREFERENCE_FILE = "com.prisalix.Audio549005.PlaylistManager";

    // Key for the preference to store the current status
    private static final String STATUS = "STATUS";

    // Action prefix
    private static final String ACTION_PREFIX = "com.prisalix.Audio549005.PlaylistManager";

    // Package name for extras
    private static final String EXTRA_PREFIX = "com.prisalix.PlaylistManager";

    // Intent actions
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    /**
     * The broadcast actions below are sent only through the local broadcast manager, always with
     * CATEGORY_DEFAULT, so receivers must register with LocalBroadcastManager rather than the
     * system.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    // Intent extras
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * Extras use EXTRA_PREFIX, not ACTION_PREFIX; EXTRA_FILENAME is read from load and save
     * requests and also echoed back in the result broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Read as a long; a value of zero or below makes loadPlaylist accept a cached playlist of any
     * age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * These four extras are string-array resource ids for an expand request; when one is absent
     * getIntExtra yields 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // Default max age of a cached playlist, in milliseconds
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio549005_PlaylistManager() {
        super("Audio549005_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper and
     * reflects the last value committed by setStatus; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Adds a trailing dot, so every action constant of this class starts with the returned string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND uses as its bootstrap and ACTION_SAVE writes
     * out.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio549005_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory status used by broadcasts and onDestroy, then persists it for
     * loadStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Save it
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs =
            getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a loadStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is the field's current value, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when loading is cancelled, fails, finds a cached copy that is too old, or
     * throws. The reason is recorded in status, except for the cancelled path, which leaves
     * status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so a slow load does not make the cached copy
                // look older.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with the default max age of 86,400,000 ms, a copy stamped
                    // 90,000,000 ms before now is STALE, while one stamped 3,600,000 ms before is
                    // FRESH.
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale
                    // unless the max age is zero or below.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before the caller sets currentPlaylist,
                        // checks cancellation or sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Cached playlist too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader reaches neither branch, so status stays LOADING and the
                    // caller reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is stored in the same field as the load task, and onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Both a rejected argument and an IOException end here, and the error broadcast carries
        // the filename even when it is null or empty.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Builds an explicit start intent for this service that loads the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio549005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist accept the cached copy regardless of its timestamp,
        // overriding the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they stay true after the service dies mid-task
     * until a later setStatus overwrites it.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is never cancelled; a pending or running load is marked CANCELLED,
        // and any pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist file.
                setStatus(PlaylistStatus.LOADING);
                // A null or empty filename is rejected below with ERROR_LOADING before any loader
                // is created.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a cached playlist older than one day is reported as STALE
                // rather than loaded.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancelled flag is set from the main thread by onStartCommand, so a cancel
                // that arrives during loadPlaylist is caught here even when loading succeeded.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast the playlist
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is updated before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy keeps this handler on the bootstrap playlist even if the static
                // is replaced while the expansion runs.
                final Playlist currentPlaylist = Audio549005_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    // Kept so that cancellation and error broadcasts refer to the bootstrap
                    // playlist's id.
                    final String originalPlaylistId = currentPlaylist.id;
                    Playlist playlist = null;
                    // A missing resource-id extra gives 0, which names no resource, so the
                    // getStringArray call for it would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // For saving playlist after expanding
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not; with the boolean
                    // extra set and no filename, savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Bootstrap playlist expander
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                // Get the file and title strings
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // Copy defaults from the bootstrap playlist
                                expander.description = currentPlaylist.description;
                                // The expanded playlist inherits its description, start index,
                                // shuffle mode and repeat mode from the bootstrap playlist, with
                                // its id and title passed to the constructor.
                                expander.startIndex = currentPlaylist.startIndex;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;

                                // Expand playlist
                                playlist =
                                    expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check cancellation status
                    if (expander != null && expander.isCancelled()) {
                        // A cancel delivered during addTracks or build is detected here, and the
                        // bootstrap playlist stays current.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        // Status becomes EXPANDED before any save, so a later save moves it on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // This is applied to the expanded playlist, not to the bootstrap one.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast the expanded playlist
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static makes the expanded playlist the one a later
                            // save or expand works on.
                            Audio549005_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so receivers hear of the
                            // expansion even if the save then fails.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // A null result from build, or missing resources, reports the bootstrap id
                        // with ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // With no bootstrap playlist there is no id to report, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static holds when this intent is handled, which may
                // be null and then ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here when cancelled intent is received;
                // set the cancelled flag in onStartCommand.
            }
        }
    }

    /* (non-Javadoc)
     * This method is called for every start command,
     * regardless of whether it starts the service or sends an
     * intent.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        // Runs on the main thread for every start request, while onHandleIntent may still be busy
        // with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag for loading or expanding.
                // onHandleIntent may be busy with a Load or Expand.
                cancelled = true;
                // Loader state is set directly and the expander is cancelled, so a running load or
                // expansion can notice the request before the worker thread takes the next intent.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any pending or running
                // expansion and any load that is not a save.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
