/*
 * Loads, expands and saves playlists as a background IntentService, driven by intents carrying
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL, and reports each outcome through local
 * broadcasts. A load reads a playlist file, rejects it if it is too old, and keeps the result in
 * the static currentPlaylist. An expand builds a larger playlist from that current one plus four
 * string-array resources, and may then save it. A save writes currentPlaylist to a named file.
 * Each status change is kept in a volatile field and also committed to private SharedPreferences,
 * so other components can poll progress through the static is... helpers.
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
 * Work intents are queued and handled one at a time on a worker thread by onHandleIntent.
 * onStartCommand and onDestroy run on the main thread, which is why the fields they share with the
 * worker are volatile.
 */
public class Audioplayer_1613032700_f47ba69eec_PlaylistManager extends IntentService {
    static final String ACTION_LOAD = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so receivers must use
     * these constants rather than rebuild the strings.
     */
    static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFIX = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.prisalix.Audioplayer_1613032700_f47ba69eec.PlaylistManager";
    /**
     * Reused for both loading and saving; the main thread reaches it from onStartCommand and
     * onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand. It is checked before a load result is
     * broadcast and before an expand starts.
     */
    private volatile boolean cancelled;
    private static final String KEY_STATUS = "STATUS";
    /**
     * In-memory copy of the persisted status; every broadcast reads this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared by load, expand, save and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1613032700_f47ba69eec_PlaylistManager()
    {
        super("Audioplayer_1613032700_f47ba69eec_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, because loadPlaylist applies it only when maxAge >
     * 0. Load intents built without this extra get the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audioplayer_1613032700_f47ba69eec_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, filename);
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intentLoad;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, and sets the status to name
     * the cause. A plain cancel leaves the status at LOADING, which the caller has already set.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;

        try {
            loader = new Playlist.PlaylistLoader();
            if (loader == null) {
                return null;
            }

            // Sampled before load() so the time spent reading does not count toward the file's
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);

            // hasFailed is tested again inside, so a cancel without failure returns null without
            // changing the status.
            boolean interrupted = loader.isCancelled() || loader.hasFailed();
            if (interrupted) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: maxAge 86400000 and a timestamp 90000000 ms before the sampled time gives
            // an age above maxAge, so the result is STALE. A timestamp in the future makes the age
            // negative and is also treated as STALE.
            long ageMillisecs = currentTimeMillis - loader.timestamp;
            if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an
     * error broadcast that carries only the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field with one wrapping the playlist. onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
            return;
        }
    }

    /**
     * The field is updated before the preferences, so a broadcast built right after this call
     * already carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call from another component just after sees
        // the new value.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored text is turned back
     * with valueOf, so it must be the name of a PlaylistStatus constant, which saveStatus
     * guarantees.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(KEY_STATUS))) {
            String text = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(text);
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the field, so any ContextWrapper such as an
     * Activity can call them without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    /**
     * Not synchronized; the worker thread writes currentPlaylist while onHandleIntent runs.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running, so a destroy does not abandon a
        // half-written file.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 hours; createLoadIntent sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && ("".equals(filename) == false)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load because a cancel can arrive on the main thread while
                    // loading. A cancelled expander from an earlier intent also suppresses the
                    // result.
                    if ((cancelled == false) &&
                            ((loader == null) || (loader.isCancelled() == false)) &&
                            ((expander == null) || (expander.isCancelled() == false))) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful load that was not
                            // cancelled.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // EXTRA_STATUS gives the reason, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, as set by loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Status becomes CANCELLED_LOADING even if the playlist had loaded, and
                        // the result is dropped.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a later change to currentPlaylist does not affect this run.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;

                    // All four resource ids must be supplied; 0 is only the fallback when an extra
                    // is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the flag set and a filename that is not empty.
                    boolean saveAfterExpanding = (("".equals(filename) == false) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander copies the description, start index, shuffle mode and
                            // repeat mode from the source playlist, so the expanded playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.startIndex = playlist.startIndex;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancel during addTracks or build wins
                    // over a playlist that was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing currentPlaylist means a later ACTION_SAVE writes the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);

                        // The save runs in the same intent after the expanded broadcast, so the
                        // status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, whether it was loaded or expanded.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, so it reaches a loader or expander already at work instead of waiting in
            // the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any pending or running work again.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, which onHandleIntent receives and does
        // nothing with.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is always included. Filename and playlist id are added only when they are not
     * null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
}
