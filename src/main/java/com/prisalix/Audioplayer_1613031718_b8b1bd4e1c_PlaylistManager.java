/*
 * Loads, expands and saves playlists on a background worker, reporting each outcome through local
 * broadcasts and through a status name persisted in shared preferences. Requests arrive as
 * intents: onStartCommand intercepts cancel requests on the main thread by setting a volatile flag
 * and cancelling the active loader or expander, while onHandleIntent dispatches load, expand and
 * save one at a time. A successful load or expansion is published in a static field that the
 * static accessors read, and AudioService is notified. Every status change goes through setStatus,
 * so the static helpers such as isLoading see the latest persisted value.
 */
package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs queued intents sequentially on one worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields carry state between
 * those threads.
 */
public class Audioplayer_1613031718_b8b1bd4e1c_PlaylistManager extends IntentService {
    /**
     * Doubles as the shared preferences file name used by getStatus and saveStatusPref, and as the
     * base of every action and broadcast name.
     */
    public static final String PACKAGE_PREFIX = "com.prisalix"
            + ".Audioplayer_1613031718_b8b1bd4e1c.PlaylistManager";

    public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";

    public static final String EXTRA_BASE = "com.prisalix.PlaylistManager";
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less disables the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    public static final String BROADCAST_BASE = PACKAGE_PREFIX + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    /**
     * Process-wide playlist set by a successful load or expansion, or through setCurrentPlaylist,
     * and read by expand and save requests.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The loader serves both loading and saving, so onDestroy consults status to tell which job it
     * belongs to.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last persisted status; broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcaster;

    /**
     * The status starts as UNKNOWN in memory only; nothing is persisted until setStatus is first
     * called.
     */
    public Audioplayer_1613031718_b8b1bd4e1c_PlaylistManager() {
        super("Audioplayer_1613031718_b8b1bd4e1c_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist regardless of its timestamp.
     */
    static Intent createLoadIntent(final Context cx, final String playlistResFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, cx, Audioplayer_1613031718_b8b1bd4e1c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistResFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The new loader is kept in a field so onStartCommand and onDestroy can cancel it mid-load.
     * Returns null when the file is stale, missing, failed or cancelled; a cancelled load without
     * failure leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliSeconds) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (this.loader != null) {
            try {
                final long then = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Age is measured from the start of the load. For example, then = 1,000,000
                    // and timestamp = 400,000 give diff = 600,000 ms, which is accepted only if the
                    // max age is at least 600,000. A negative diff (saved in the future) counts as
                    // stale.
                    final long diff = then - this.loader.timestamp;
                    // A non-positive max age skips the timestamp test entirely.
                    if ((maxAgeInMilliSeconds <= 0)
                            || ((diff >= 0) && (diff <= maxAgeInMilliSeconds))) {
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller publishes it
                        // and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status name; a missing key yields UNKNOWN. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PACKAGE_PREFIX,0);
        if ((prefs != null) && (prefs.contains("STATUS")))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix() {
        return PACKAGE_PREFIX + ".";
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty file name yields ERROR_SAVING plus an error broadcast
     * carrying whatever file name was given. Otherwise the playlist is wrapped in a new loader,
     * which replaces the field; the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if (((pl == null) || (fileName == null) || ("".equals(fileName)))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(pl);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is updated before persisting so a following broadcastError reports the new value.
     */
    private void setStatus(final PlaylistStatus s) {
        this.status = s;
        this.saveStatusPref("STATUS", s);
    }

    private void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows it.
     */
    private void saveStatusPref(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PACKAGE_PREFIX, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * File name and playlist id are optional, but the status is always attached, letting receivers
     * tell the cause of the failure apart.
     */
    private void broadcastError(final String fileName, final String resultId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (resultId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, resultId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return (Audioplayer_1613031718_b8b1bd4e1c_PlaylistManager.getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, so a caller checking isLoading also waits for an
     * expansion.
     */
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus s = Audioplayer_1613031718_b8b1bd4e1c_PlaylistManager.getStatus(cw);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * All three helpers read the persisted value, so a status left by a previous run is still
     * reported until the next setStatus.
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = Audioplayer_1613031718_b8b1bd4e1c_PlaylistManager.getStatus(cw);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // field.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is in progress, so only a load is interrupted when
        // the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING)
                && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                /* Load a playlist */
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so the one-day default applies only to
                // intents built elsewhere.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist pl = null;
                // Checked after LOADING is persisted, so an empty name moves the status straight
                // from LOADING to ERROR_LOADING.
                if ((fileName == null) || ("".equals(fileName))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                pl = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation takes priority over any result: the static playlist is not replaced
                // and no LOADED broadcast is sent.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) ||
                        ((this.expander != null) && (this.expander.isCancelled()))) {
                    /*
                     * If load cancelled, discard and broadcast cancellation.
                     */
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                } else if (pl != null) {
                    if (pl != null) {
                        /* If SUCCESS, broadcast success */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    /* If FAILED, broadcast failure */
                    Intent broadcastIntent = new Intent();
                    // The attached status tells why nothing loaded; for example an old file under
                    // a one-day limit arrives with STALE, a missing one with NOT_FOUND.
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /* Expand current playlist */
                this.setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // the playlist mid-expansion.
                Playlist curPlaylist = currentPlaylist;
                String resultId = null;

                if (curPlaylist != null) {
                    resultId = curPlaylist.id;
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descpsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Only an empty file name disables saving; a null name passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        /* Expansion cancelled before it started */
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, curPlaylist.id);
                        return;
                    } else if (curPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Kept in a field so a cancel arriving during addTracks can reach it.
                            this.expander = new Playlist.PlaylistExpander(
                                    curPlaylist.id,
                                    curPlaylist.title);
                            if (this.expander != null) {
                                String[] files = res
                                        .getStringArray(filesRes);
                                String[] titles = res
                                        .getStringArray(titlesRes);
                                String[] descs = res
                                        .getStringArray(descpsRes);
                                String[] types = res
                                        .getStringArray(typesRes);

                                /* Copy the current playlist's properties to the expander */
                                this.expander.description = curPlaylist.description;
                                this.expander.startIndex = curPlaylist.startIndex;
                                this.expander.shuffleMode = curPlaylist.shuffleMode;
                                this.expander.repeatMode = curPlaylist.repeatMode;

                                /* Expand from the resource arrays */
                                expanded = this.expander.addTracks(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }

                    // A cancel that lands during expansion discards the built playlist, even when
                    // one was produced.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        /*
                         * Playlist expansion cancelled. Broadcast and return.
                         */
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, resultId);
                        return;
                    }

                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist object, and
                        // currentPlaylist is then replaced by the same one.
                        AudioService.onPlaylistExpanded(expanded);
                        /* If SUCCESS, broadcast success */
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers reading getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            this.broadcaster.sendBroadcast(broadcastIntent);
                        }

                        /* If expanded playlist is to be saved, do it. */
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING, and the SAVED broadcast follows
                            // the EXPANDED one.
                            this.savePlaylist(expanded, fileName);
                        }
                    } else {
                        /* If FAILED, broadcast failure */
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, resultId);
                    }
                } else {
                    /* No current playlist to expand */
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, resultId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /* Save the current playlist */
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the static field; with no current playlist this ends as
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling cancel here, on the main thread before queuing, lets it reach the job currently
        // running on the worker instead of waiting behind it; the queued cancel intent itself does
        // nothing in onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // After flagging cancellation, the service is asked to stop.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
