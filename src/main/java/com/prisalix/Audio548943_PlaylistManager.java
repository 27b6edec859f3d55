/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers start it with a LOAD, EXPAND, SAVE or CANCEL
 * action. onHandleIntent handles the first three, while onStartCommand catches CANCEL on the main
 * thread so it can flag a job that is already running. A successful load or expand replaces the
 * static currentPlaylist, which EXPAND and SAVE then read, so those actions need an earlier load
 * or a setCurrentPlaylist call. Each phase change goes through setStatus, which keeps the
 * in-memory status and a SharedPreferences entry in step for the static status queries.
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

public class Audio548943_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.prisalix.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "Audio548943.PlaylistManager.action.LOAD";

    /**
     * EXTRA_LOAD_FILENAME, EXTRA_SAVE_FILENAME and EXTRA_FILENAME all build the same key string,
     * so a filename put under one is read back under the others.
     */
    public static final String EXTRA_LOAD_FILENAME = ACTION_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_LOAD_MAX_AGE_MILLISECS = ACTION_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE = ACTION_PREFIX + "Audio548943.PlaylistManager.action.SAVE";

    public static final String EXTRA_SAVE_FILENAME = ACTION_PREFIX + "PlaylistManager.extra.FILENAME";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "Audio548943.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "Audio548943.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "Audio548943.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Broadcast extras use a prefix without the class segment, unlike the action and broadcast
     * names above.
     */
    public static final String BROADCAST_EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra.";

    public static final String EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * One preferences file holds the single persisted status, so any component can read it through
     * readStatus without holding a reference to the service.
     */
    private static final String PREFS_NAME = ACTION_PREFIX + "Audio548943.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each short-lived service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers. Only the worker thread and those static
     * accessors write it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save so a cancel arriving on the main thread can mark
     * it CANCELLED while the worker is inside load or save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never reset, so once cancelled this service instance reports
     * every later LOAD and EXPAND as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist. Without the
     * extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
                Audio548943_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX + "Audio548943.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise the stored enum name is
     * mapped back with valueOf, so the stored text must match a PlaylistStatus constant exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                android.content.Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            String valueName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            result = PlaylistStatus.valueOf(valueName);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio548943_PlaylistManager()
    {
        super("Audio548943_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress, the loader is not switched to CANCELLED. The expander is
        // still cancelled below.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // A missing extra falls back to 86,400,000 ms (one day). createLoadIntent always
                // supplies 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24L);
                Playlist playlist = null;

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // loadPlaylist sets the detailed status (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns null in every case except FRESH.
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // The check happens after loading so a cancel that arrived mid-load wins over any
                // result. It also covers an expander left over from an earlier EXPAND on this
                // instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null) {
                    String playlistId = null;

                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistId = playlist.id;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
                else {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist recorded, so receivers can tell a stale file
                    // (STALE) from a missing one (NOT_FOUND) or a read error.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expanding starts from currentPlaylist, so a LOAD or setCurrentPlaylist must have
                // run first. Otherwise the request ends at once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Each of the four ids names a string array resource. Any id left out defaults to
                // 0.
                final int filesResId = intent.getIntExtra(
                        ACTION_PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        ACTION_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", 0);
                final int typesResId = intent.getIntExtra(
                        ACTION_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final int urlTypesResId = intent.getIntExtra(
                        ACTION_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final String saveFilename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                // A null saveFilename still passes the empty-string test. With the flag set,
                // savePlaylist then rejects it and broadcasts ERROR_SAVING after the expanded
                // broadcast.
                final boolean save = (!"".equals(saveFilename)
                        && intent.getBooleanExtra(ACTION_PREFIX +
                                "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false));
                Playlist newPlaylist = null;

                // The early check avoids building an expander when a CANCEL was handled before
                // this intent started.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    return;
                }
                else if (playlist != null) {
                    Resources r = this.getResources();
                    if (r != null) {
                        // The expander is stored in the field before any work runs, so
                        // onStartCommand or onDestroy can cancel it during addTracks or build.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] trackTypeNames = r.getStringArray(typesResId);
                            String[] descriptions = r.getStringArray(urlTypesResId);

                            // These settings are copied from the loaded playlist so the expanded
                            // playlist keeps its start position, description, shuffle and repeat
                            // behaviour.
                            expander.startIndex = playlist.startIndex;
                            expander.description = playlist.description;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                        }
                    }
                }

                // A cancel that lands during addTracks or build is detected here, and the built
                // result is discarded.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        playlistId = newPlaylist.id;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }

                    // Saving after an expand runs in the same worker call, so a SAVED or
                    // ERROR_SAVING broadcast always follows the EXPANDED broadcast.
                    if (save) {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is reached. Because
                // intents run in order, a SAVE queued after a LOAD or EXPAND sees that result.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent loading does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // A negative age means timestamp is later than now, and it is treated as
                    // stale. For example, with a one-day limit, data loaded 25 hours ago gives
                    // 90,000,000 > 86,400,000, so the status becomes STALE and null is returned.
                    final long loadAge = now - playlistFile.timestamp;

                    // With maxAgeMillisecs of 0 or less, the whole test is skipped and any age is
                    // accepted.
                    if (maxAgeMillisecs > 0L && (loadAge < 0L || loadAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }

                    // Parsing only happens when the load was neither cancelled nor failed.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from read errors, so receivers of
                // NOT_LOADED can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty filename, a null filename and a null playlist all end here, before any file is
        // touched.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The saving loader replaces any earlier load loader in the shared field. onDestroy checks
        // for SAVING status and leaves this loader's state alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on the main thread for every start request before the intent is queued, so a
        // CANCEL takes effect while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which flags any work still pending or
                // running.
                stopSelf();
            }
        }

        // The superclass call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the preference write, so broadcasts sent right after this call
        // carry the new status name.
        this.status = status;

        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell error, cancel and save failures apart, since all of
        // them share this one broadcast action.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known. Expand errors pass no filename, and
        // load errors pass no id.
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }
}
