/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Callers send a LOAD intent
 * built by createLoadIntent, or EXPAND and SAVE intents, and onHandleIntent dispatches on the
 * action; the playlist it produces is kept in a static field shared across service instances and
 * static callers. Each status change goes through setStatus, which stores it in a field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read it
 * from any ContextWrapper. A CANCEL intent is handled at once in onStartCommand on the main thread
 * by marking the current loader or expander cancelled, and the worker checks for that once its
 * step returns. EXPAND works on whatever an earlier LOAD or EXPAND left as the current playlist,
 * and SAVE writes that playlist out.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio548980_PlaylistManager extends IntentService {

    /**
     * Broadcast and Action names are built from this prefix, but Extra keys are spelled out in
     * full without it, so receivers must use the constants rather than rebuild the strings.
     */
    public static String getPrefix() {
        return "com.prisalix.Audio548980.PlaylistManager.";
    }

    // Broadcasts from the Playlist manager (service).
    static class Broadcast {
        /**
         * Each of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
         * receivers registered in this process for the action get them; ERROR and
         * PLAYLIST_NOT_LOADED also carry the STATUS extra.
         */
        public static final String PLAYLIST_LOADED
                = getPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED
                = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED
                = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED
                = getPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR
                = getPrefix() + "broadcast.ERROR";
    }

    // Extras for intents and broadcasts.
    static class Extra {
        public static final String FILENAME
                = "com.prisalix.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS
                = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String PLAYLIST_ID
                = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
        public static final String STATUS
                = "com.prisalix.PlaylistManager.extra.STATUS";

        /**
         * These four ids name string arrays read by EXPAND and default to 0 when absent;
         * Resources.getStringArray throws Resources.NotFoundException for 0, so an EXPAND intent
         * has to supply all four.
         */
        public static final String FILES_RES_ID
                = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID
                = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID
                = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID
                = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * Read only by EXPAND; when it is set and FILENAME is missing, null passes the
         * empty-string test, so savePlaylist runs and reports ERROR_SAVING after a successful
         * expand.
         */
        public static final String SAVE_AFTER_EXPANDING
                = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    static class Action {
        /**
         * CANCEL is acted on in onStartCommand before it is queued; LOAD, EXPAND and SAVE run in
         * onHandleIntent in the order they arrive.
         */
        public static final String LOAD
                = getPrefix() + "action.LOAD";
        public static final String EXPAND
                = getPrefix() + "action.EXPAND";
        public static final String SAVE
                = getPrefix() + "action.SAVE";
        public static final String CANCEL
                = getPrefix() + "action.CANCEL";
    }

    /**
     * Created on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, so volatile keeps the latest object visible there; loader is reused for reading
     * and saving and refers to whichever ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
     * before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a playlist loaded by one service instance is still there for EXPAND or SAVE in a
     * later instance and for callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // LoadIntent -- used to load the playlist in the background.
    static Intent createLoadIntent(
            Context context,
            String playlistFilename) {
        // An explicit intent aimed at this service class, with no data URI.
        Intent intent = new Intent(
                Action.LOAD,
                null,
                context,
                Audio548980_PlaylistManager.class);
        intent.putExtra(Audio548980_PlaylistManager.Extra.FILENAME, playlistFilename);
        // Unlike the one-day default onHandleIntent uses when this extra is missing, 0 makes
        // loadPlaylist skip the age test, as does any value at or below 0.
        intent.putExtra(Audio548980_PlaylistManager.Extra.MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    /**
     * Returns null unless the file was read, not cancelled and fresh enough; on a non-null result
     * it also notifies AudioService. A failed read sets the status to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader goes into the field so a CANCEL or onDestroy arriving during load() can
        // mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled but did not fail leaves the status at LOADING and
                // returns null; onHandleIntent then sees isCancelled and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // now is taken before load() so the time spent reading does not count toward
                    // the age.
                    long age = now - loader.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 30 hours before now, age is
                    // 108000000, above the limit, so the result is STALE; a timestamp later than
                    // now gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is a
                // subclass; it yields NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses the same preferences file and key as writeStatus, so any component can read what the
     * service last wrote; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = w.getSharedPreferences(
                "com.prisalix.Audio548980.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String str = sharedPreferences.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a string that names no constant;
                // writeStatus only stores name() values.
                status = PlaylistStatus.valueOf(str);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist for every instance and caller; EXPAND uses it to publish the expanded
     * playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Convenience methods for determining if the manager is busy.
    static boolean isLoading(ContextWrapper w) {
        PlaylistStatus status = Audio548980_PlaylistManager.readStatus(w);
        // EXPANDING counts as busy loading as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper w) {
        PlaylistStatus status = Audio548980_PlaylistManager.readStatus(w);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper w) {
        PlaylistStatus status = Audio548980_PlaylistManager.readStatus(w);
        // EXPANDING counts here too, since an expand can end with savePlaylist; SAVED and
        // ERROR_SAVING count as not saving.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips the loader entirely and goes straight
        // to ERROR_SAVING with an ERROR broadcast.
        boolean shouldSucceed = (playlist != null && filename != null && !"".equals(filename));
        if (shouldSucceed) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it
            // untouched while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The ERROR broadcast carries ERROR_SAVING because setStatus ran just before
                    // it.
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updating the field and preferences together in one place keeps the instance status and the
     * status seen by readStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(
                "STATUS",
                status);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio548980_PlaylistManager() {
        super("Audio548980_PlaylistManager");
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio548980_PlaylistManager.Broadcast.PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio548980_PlaylistManager.Extra.FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.prisalix.Audio548980.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously, so a receiver that calls readStatus after getting
                // a broadcast sees the status set before it.
                ed.commit();
            }
        }
    }

    /**
     * STATUS is always included from the status field; filename and playlist id are added only
     * when non-null, so receivers must allow for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio548980_PlaylistManager.Broadcast.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio548980_PlaylistManager.Extra.STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audio548980_PlaylistManager.Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio548980_PlaylistManager.Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the queue drains or after stopSelf from CANCEL; a loader or expander still pending
     * or running is marked cancelled so it stops working once the service is gone.
     */
    @Override
    public void onDestroy() {
        // Leave the loader alone while the playlist is being written out.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Only a pending or running loader is touched, so a finished loader keeps the
                // state it ended in.
                if (loader.isPending() || loader.isRunning()) {
                    // Don't let the loader work any more if possible.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Don't let the expander work any more if possible.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL takes
     * effect without waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((null != intent) &&
                Audio548980_PlaylistManager.Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Don't let the loader work any more.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Don't let the expander work any more.
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the loader and expander as
            // well.
            stopSelf();
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio548980_PlaylistManager.Action.LOAD.equals(action)) {
                // LOADING is written before the filename check so isLoading reports busy from the
                // start.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        Audio548980_PlaylistManager.Extra.FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        Audio548980_PlaylistManager.Extra.MAX_AGE_MILLISECS,
                        86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns; if a playlist was
                    // read, AudioService may already have been told about it, but currentPlaylist
                    // stays unchanged and CANCELLED_LOADING is reported.
                    boolean loaderCancelled = (loader != null && loader.isCancelled());
                    // The expander checked here is any left from an earlier EXPAND.
                    boolean expanderCancelled = (expander != null && expander.isCancelled());
                    if (cancelled || loaderCancelled || expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio548980_PlaylistManager.Broadcast.PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast so a receiver
                                // calling getCurrentPlaylist gets this one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(Audio548980_PlaylistManager.Extra.FILENAME, filename);
                                broadcast.putExtra(Audio548980_PlaylistManager.Extra.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio548980_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            broadcast.putExtra(Audio548980_PlaylistManager.Extra.STATUS, status.name());
                            broadcast.putExtra(Audio548980_PlaylistManager.Extra.FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (Audio548980_PlaylistManager.Action.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // This local hides the static field and holds the playlist left by a previous LOAD
                // or EXPAND.
                Playlist currentPlaylist = Audio548980_PlaylistManager.getCurrentPlaylist();
                String filename = null;
                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    int fileResId = intent.getIntExtra(
                            Audio548980_PlaylistManager.Extra.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            Audio548980_PlaylistManager.Extra.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Audio548980_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Audio548980_PlaylistManager.Extra.TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(
                            Audio548980_PlaylistManager.Extra.FILENAME);
                    boolean saveAfterExpand = (!"".equals(filename) &&
                            intent.getBooleanExtra(
                                    Audio548980_PlaylistManager.Extra.SAVE_AFTER_EXPANDING,
                                    false));

                    // A cancel noticed here returns before any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes id, title, description, start index, shuffle and
                            // repeat mode from the current playlist, so the built playlist keeps
                            // them along with the tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.title
                            );
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(fileResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.startIndex = currentPlaylist.startIndex;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expandedPlaylist = expander.addTracks(
                                        trackFiles,
                                        trackTitles,
                                        trackDescriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built playlist, which is then dropped
                    // without publishing.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist, and the static current
                        // playlist becomes the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio548980_PlaylistManager.Broadcast.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published as the current playlist before the broadcast, so receivers
                            // and a following SAVE see the expanded one.
                            Audio548980_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(Audio548980_PlaylistManager.Extra.PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status to SAVING
                        // and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the ERROR
                    // broadcast carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Audio548980_PlaylistManager.Action.SAVE.equals(action)) {
                // Writes whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Audio548980_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(
                        Audio548980_PlaylistManager.Extra.FILENAME);
                savePlaylist(playlist, filename);
            } else if (Audio548980_PlaylistManager.Action.CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
