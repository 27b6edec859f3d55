/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onStartCommand runs on the main
 * thread and handles a cancel at once: it sets the cancelled flag and marks the active loader or
 * expander, and onHandleIntent checks those flags once its work returns. Every status change goes
 * through setStatus, which updates the volatile field and shared preferences, so the static
 * helpers can read the last state from other components. The static currentPlaylist hands data
 * between steps: a load sets it, an expand reads and replaces it, and a save writes it out.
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
*   Loads, expands and saves playlists in the background.
*/
public class Audio548951_PlaylistManager extends IntentService {
    /**
     * Replaced for each load and each save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;                        // reads and writes a playlist
    /**
     * Created fresh for each expand run, so its cancelled state reflects that run only.
     */
    private volatile Playlist.PlaylistExpander expander;                    // expands a playlist
    /**
     * onDestroy reads it to leave a running save alone, and every error broadcast sends its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status                                  // Last loader status. Persisted in shared preferences.
        = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand assigns it, so once set it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelled;                                     // true if a cancel request is received.
    private LocalBroadcastManager broadcastManager;                         // Broadcasts the results of the operations.

    /**
     * Static, so it outlives the service instance and is the playlist that expand and save act on.
     */
    private static Playlist currentPlaylist;                                // Playlist shared with other components.

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio548951_PlaylistManager() {
        super("Audio548951_PlaylistManager");
    }

    /*
    *   Creates an intent that loads a playlist from file without age limit.
    *
    */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548951_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 is written explicitly because a missing extra defaults to 24 hours in onHandleIntent;
        // 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are delivered only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel PlaylistLoader.
        //
        if (PlaylistStatus.SAVING != status) { // Keep saving a file.
            // Only an unfinished loader is marked, and cancellation is signalled by writing its
            // state field directly, whereas the expander exposes cancel().
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel it.
            }
        }

        // Cancel PlaylistExpander.
        //
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while onHandleIntent is still busy with an earlier intent.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel PlaylistLoader.
            //
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel it.
            }

            // Cancel PlaylistExpander.
            //
            if (null != expander) {
                expander.cancel();
            }

            // Stopping leads to onDestroy, where IntentService quits its worker looper, so intents
            // still queued are not handled.
            stopSelf();
        }

        // The cancel intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Process intent.
        //
        String action = null;
        if (null != intent) {
            action = intent.getAction();

            // ACTION_LOAD.
            //
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked so readers see LOADING while the request is
                // in progress.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = -1;
                // With no extra the default is 24 * 60 * 60 * 1000 = 86,400,000 ms; the long casts
                // keep the product in long arithmetic.
                final long maxAgeMillisPar = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * (long)60 * (long)60 * (long)1000);
                // Positive values are kept, 0 stays 0, and any negative value becomes -1;
                // loadPlaylist checks age only when the limit is positive, so both 0 and -1 load
                // the file whatever its age.
                if (0 < maxAgeMillisPar) {
                    maxAgeMillis = maxAgeMillisPar;
                } else if (0 == maxAgeMillisPar) {
                    maxAgeMillis = 0;
                }

                // Verify filename. Create playlist object.
                //
                Playlist pl = null;
                // A null or empty filename yields ERROR_LOADING, and the error broadcast omits the
                // filename extra when it is null.
                if (null != filename && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Check if loading or expanding was cancelled.
                //
                if (cancelled
                        || (null != loader && loader.isCancelled())
                        || (null != expander && expander.isCancelled())) { // Cancelled: broadcast an error instead of the result.
                    // The check follows the load, so a playlist that loaded fine is discarded and
                    // currentPlaylist stays unchanged, even though loadPlaylist may already have
                    // set FRESH and handed the playlist to AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {
                    if (null != pl) {
                        // Broadcast loaded playlist
                        //
                        if (pl != null) {
                            Intent broadcastIT = new Intent();
                            broadcastIT.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIT.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audio548951_PlaylistManager.currentPlaylist = pl;
                            broadcastIT.putExtra(EXTRA_FILENAME, filename);
                            broadcastIT.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIT);
                        }
                    } else {
                        // Broadcast playlist not loaded
                        //
                        Intent broadcastIT = new Intent();
                        // Reached when loadPlaylist returned null without a cancel; status then
                        // holds STALE, NOT_FOUND or ERROR_LOADING, which receivers read from
                        // EXTRA_STATUS.
                        broadcastIT.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIT.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIT.putExtra(EXTRA_STATUS, status.name());
                        broadcastIT.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIT);
                    }
                }


            // ACTION_EXPAND.
            //
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on currentPlaylist, so a load must have set it first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saveExpandedPlaylist = false;
                if (null != pl) {
                    playlistId = pl.id;
                    // All four ids must be supplied; 0, the default for a missing extra, is not a
                    // valid resource id, and getStringArray would throw for it.
                    final int stationUrlSArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int stationNameSArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int stationDescriptionSArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int stationTypeSArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String tmp = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag; a null filename passes
                    // this test but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    if (!"".equals(tmp) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveExpandedPlaylist = true;
                    }

                    // A cancel that arrives before this point stops the run before any resources
                    // are read.
                    if (cancelled) { // Expanding was cancelled before it started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (null != res) {
                            // Create playlist expander.
                            //
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (null != expander) { // Check if expander was created.
                                final String[] mStationUrlS = res.getStringArray(stationUrlSArrayId);
                                final String[] mStationNameS = res.getStringArray(stationNameSArrayId);
                                final String[] mStationDescriptionS = res.getStringArray(stationDescriptionSArrayId);
                                final String[] mStationTypeS = res.getStringArray(stationTypeSArrayId);

                                Playlist.PlaylistExpander pExpander = expander;
                                // Copying these settings keeps the start index, shuffle mode,
                                // description and repeat mode of the source playlist in the
                                // expanded one.
                                pExpander.startIndex = pl.startIndex;
                                pExpander.shuffleMode = pl.shuffleMode;
                                pExpander.description = pl.description;
                                pExpander.repeatMode = pl.repeatMode;

                                // Expand playlist
                                //
                                expandedPlaylist = pExpander.addTracks(mStationUrlS, mStationNameS, mStationDescriptionS, mStationTypeS).build();
                            }
                        }
                    }

                    // Check if expanding was cancelled.
                    //
                    if (null != expander && expander.isCancelled()) {
                        // A cancel during addTracks is reported as CANCELLED_EXPANDING even if
                        // build() returned a playlist, and currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, as do the broadcast
                            // and currentPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast expanded playlist
                            //
                            if (expandedPlaylist != null) {
                                Intent broadcastIT = new Intent();
                                broadcastIT.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIT.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced by the expanded playlist, so a later
                                // ACTION_SAVE writes the expanded version.
                                Audio548951_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIT.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIT);
                            }

                            // Save playlist.
                            //
                            if (saveExpandedPlaylist) {
                                // Saving comes after the EXPANDED broadcast, so listeners get
                                // EXPANDED and then SAVED or an error, and the status moves
                                // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, tmp);
                            }

                        } else { // Error expanding playlist. Can't save.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist to expand; the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            // ACTION_SAVE
            //
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If currentPlaylist is null or the filename is empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);


            // ACTION_CANCEL.
            //
            } else if (ACTION_CANCEL.equals(action)) { // Nothing to do; cancelling is handled in onStartCommand().
            }
        }
    }

    /*
    *   Loads a playlist from file.
    *
    */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only on the FRESH path; cancelled, failed, stale, missing and
        // unreadable files all return null.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) { // Check if loader was created.
            try {
                // Load playlist.
                //
                long nowMillis = System.currentTimeMillis();
                // The time is taken before the load, so the load's duration does not count toward
                // the file's age.
                loader.load(this, filename);

                // Check if loading was cancelled.
                //
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Exit. Caller will broadcast the error.
                    if (loader.hasFailed()) {
                        // A cancelled loader leaves the status at LOADING; onHandleIntent then
                        // sets CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // Check max playlist file age.
                    //
                    long age = nowMillis - loader.timestamp;
                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // the age exceeds the limit and the file is STALE; a timestamp later than now
                    // gives a negative age and is STALE too.
                    if (0 < maxAgeMillis && (age < 0 || age > maxAgeMillis)) { // File older than max allowed age.
                        setStatus(PlaylistStatus.STALE);

                    } else { // Playlist is fresh.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Save playlist to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

                // Exception handling.
                //
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /*
    *   Saves a playlist object to file.
    *
    */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistSaved = false;
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader, and with status SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist); // Loader needs playlist for save operation.
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                playlistSaved = true;
                // The SAVED broadcast is sent only after save returns without an exception.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An IOException from save ends here too, so every failed save reports ERROR_SAVING with
        // the filename.
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Intents.
    //
    private static final String ACTIONS =                               "com.prisalix.Audio548951.PlaylistManager.";
    /**
     * Action and broadcast names share the ACTIONS prefix; extras use the separate EXTRAS prefix.
     */
    private static final String ACTION_LOAD =		                    ACTIONS + "action.LOAD"; // Loads a playlist from file.
    public static final String ACTION_EXPAND =	                        ACTIONS + "action.EXPAND"; // Expands the current playlist.
    public static final String ACTION_SAVE =	                        ACTIONS + "action.SAVE"; // Saves the current playlist to file.
    private static final String ACTION_CANCEL =	                        ACTIONS + "action.CANCEL"; // Cancels load or expand.
    static final String ACTION_PLAYLIST_LOADED =	                    ACTIONS + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =	                ACTIONS + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED =	                    ACTIONS + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED =	                        ACTIONS + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =	                                ACTIONS + "broadcast.ERROR";

    // Extras.
    //
    public static final String EXTRAS =                                 "com.prisalix.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME =                         EXTRAS + "FILENAME"; // For Load and Save operations.
    public static final String EXTRA_PLAYLIST_ID =                      EXTRAS + "PLAYLIST_ID"; // Playlist id.
    static final String EXTRA_STATUS =                                  EXTRAS + "STATUS"; // PlaylistStatus operation status.
    /**
     * Private, so createLoadIntent is the only code that sets it.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =               EXTRAS + "MAX_AGE_MILLISECS"; // Maximum age for loaded playlist.
    static final String EXTRA_SAVE_AFTER_EXPANDING =                    EXTRAS + "SAVE_AFTER_EXPANDING"; // If playlist is expanded, save expanded playlist.
    public static final String EXTRA_FILES_RES_ID =                     EXTRAS + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =                    EXTRAS + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =              EXTRAS + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =               EXTRAS + "TRACK_TYPES_RES_ID";

    // IntentService related
    //
    private static final String ACTION_PREFIX =							ACTIONS;
    /**
     * Returns the common prefix of all the action and broadcast names.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // SharedPreferences file name.
    //
    private static final String PREFERENCES_FILE = 			            "com.prisalix.Audio548951.PlaylistManager";
    private static final String PREF_STATUS =                           "STATUS";

    /*
    *   Returns status of last playlist loader.
    *
    */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains(PREF_STATUS)) {
                String name = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(name);
            }
        } // settings

        return result;
    }

    /*
    *   Sets status of last playlist loader.
    *   This value is persisted in shared preferences so it can be read by
    *   an activity when it starts up.
    *
    */
    private void setStatus(PlaylistStatus s) {
        // The field is updated before the write, so a broadcast right after this sees the new
        // status.
        status = s;
        writeStatus(PREF_STATUS, s);
    }


    /*
    *   Save status of last playlist loader.
    *
    */
    private void writeStatus(String k, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(k, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs.
                prefsEditor.commit();
            }

        } // settings
    }

    /*
    *   Broadcasts that a playlist was saved.
    *
    */
    private void broadcastPlaylistSaved(String playlistId) {
        // savePlaylist passes the filename here as playlistId, and it is sent under
        // EXTRA_FILENAME.
        Intent broadcastIT = new Intent();
        broadcastIT.setAction(Audio548951_PlaylistManager.ACTION_PLAYLIST_SAVED);
        broadcastIT.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIT.putExtra(Audio548951_PlaylistManager.EXTRA_FILENAME, playlistId);
        broadcastManager.sendBroadcast(broadcastIT);
    }

    /*
    *   Broadcasts error.
    *
    */
    private void broadcastError(String playlistId, String webPlUrl) {
        // The first argument goes to EXTRA_FILENAME and the second to EXTRA_PLAYLIST_ID, each only
        // when non-null; callers pass a filename for load and save errors and a playlist id for
        // expand errors, always after setStatus.
        Intent broadcastIT = new Intent();
        broadcastIT.setAction(ACTION_ERROR);
        broadcastIT.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIT.putExtra(EXTRA_STATUS, status.name());
        if (playlistId != null) { broadcastIT.putExtra(EXTRA_FILENAME, playlistId); }
        if (webPlUrl != null) { broadcastIT.putExtra(EXTRA_PLAYLIST_ID, webPlUrl); }
        broadcastManager.sendBroadcast(broadcastIT);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that expand and save act on.
     */
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    /*
    *   Utility methods for external classes.
    *
    */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it reports the last recorded state even after the service
        // has stopped.
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // True while a load or expand is in progress, or if a run ended without recording a later
        // status.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // SAVING is also recorded when an expand saves its result, so this stays true across
        // expand-then-save.
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

}
