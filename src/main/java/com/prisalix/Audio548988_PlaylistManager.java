/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so other components can query it through
 * the static read helpers without a service instance. The static loadedPlaylist field carries the
 * result of a load or expansion to later expand and save requests in the same process. A cancel
 * request is caught in onStartCommand on the main thread, which flags the running loader or
 * expander that the worker thread checks.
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

public class Audio548988_PlaylistManager extends IntentService {

    /**
     * Besides prefixing the actions, this string with its trailing dot removed is the
     * SharedPreferences file name, so "com.prisalix.Audio548988.PlaylistManager." gives the file
     * "com.prisalix.Audio548988.PlaylistManager" in both readStatus and saveStatusPreference.
     */
    static final String ACTION_PREFIX = "com.prisalix.Audio548988.PlaylistManager.";
    /**
     * Extras use this prefix, not ACTION_PREFIX, so senders and receivers must use the key
     * constants below rather than building keys from the action prefix.
     */
    private final static String EXTRA_PREFIX = "com.prisalix.PlaylistManager.extra.";

    /**
     * Preference key, not an intent extra; it needs no prefix because it lives in this service's
     * own preference file, while the broadcast extra carrying the same status is
     * KEY_PLAYLIST_MANAGER_STATUS_EXTRA.
     */
    private final static String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";
    public final static String KEY_PLAYLIST_MANAGER_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String KEY_PLAYLIST_MANAGER_STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    private final static String KEY_PLAYLIST_MANAGER_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read by the load branch of onHandleIntent; a value below 1 accepts a stored playlist of any
     * age, and leaving the extra out falls back to one day.
     */
    final static String KEY_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String KEY_PLAYLIST_MANAGER_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String KEY_PLAYLIST_MANAGER_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String KEY_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String KEY_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String KEY_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * onHandleIntent dispatches on these four actions; CANCEL has its effect earlier, in
     * onStartCommand.
     */
    private final static String ACTION_PLAYLIST_MANAGER_LOAD = ACTION_PREFIX + "action.LOAD" ;
    private final static String ACTION_PLAYLIST_MANAGER_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_PLAYLIST_MANAGER_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_PLAYLIST_MANAGER_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private final static String BROADCAST_PLAYLIST_MANAGER_ERROR = BROADCAST_PREFIX + "ERROR";
    private final static String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    //Current playlist load or save operation, kept to be able to cancel it.
    private volatile Playlist.PlaylistLoader playlistStore;
    //Similarly, current playlist expander, kept to be able to cancel it.
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once true it stays true for this service instance, and both expandPlaylist and the load
     * branch treat it as a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcastError puts its name in every error
     * broadcast, and onDestroy checks it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /** Contains the currently loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * The field is static, so the playlist survives between service instances in the same process;
     * load and expand replace it, and expand and save read it.
     */
    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist){
        Audio548988_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 makes the load accept a stored playlist however old it is; onHandleIntent
     * rejects a null or empty name with ERROR_LOADING and an error broadcast.
     */
    static Intent createLoadIntent(Context context, String playlistFileName){
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context,
                Audio548988_PlaylistManager.class);
        intent.putExtra(KEY_PLAYLIST_MANAGER_FILENAME,playlistFileName);
        intent.putExtra(KEY_PLAYLIST_MANAGER_MAX_AGE_MILLISECS,
                0l);
        //No protection against that playlistFileName is null or blank.
        return intent;
    }

    public Audio548988_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio548988_PlaylistManager");
    }


    @Override public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, so no request can be handled before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy(){
        // A load still pending or running is marked cancelled, but not while the status is SAVING,
        // so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())){
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning()) ){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /** Tries to load a playlist from internal storage.
     * Called from onHandleIntent.
     * @param filename The file name of the playlist to load. Only the file name, not the whole path.
     * @param maxAgeInMillis The maximum age in milliseconds of the stored playlist.
     *                       A value less than 1 means any age.
     * @return The playlist loaded from internal storage, null if it was not possible to read any
     * playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis){
        PlaylistStatus newStatus;
        //the playlist will be null if it was not possible to load it.
        Playlist playlist = null;

        // The loader is kept in the volatile field so that onStartCommand and onDestroy can mark
        // it cancelled while load runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null){
            try{
                // Taken before loading, so the age is measured from when this request started, not
                // from when the file finished reading.
                long loadingStarted = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Returns null. onHandleIntent then turns a cancelled load into
                // CANCELLED_LOADING. A failed load sets ERROR_LOADING and is reported as not
                // loaded.
                if(playlistStore.isCancelled() || playlistStore.hasFailed()){
                    //only a failed load updates the status here.
                    if(playlistStore.hasFailed()){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age of the stored playlist, for example a playlist stored at 1000 and a load
                // started at 5000 gives 4000 ms, which is STALE when maxAgeInMillis is 3000.
                long playlistElapsedMillisecs = loadingStarted - playlistStore.timestamp;
                //the maximum age milli seconds number is a positive number.
                if(maxAgeInMillis > 0 && (playlistElapsedMillisecs < 0 || playlistElapsedMillisecs
                        > maxAgeInMillis )){
                        newStatus = PlaylistStatus.STALE;
                        setStatus(newStatus);
                        return playlist;
                }

                //else get the playlist and mark it as up to date.
                playlist = playlistStore.getPlaylist(this);
                newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);
                // AudioService learns of the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e){
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e){
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * @param context A context wrapper
     * @return The stored value of KEY_PLAYLIST_MANAGER_STATUS preference. PlaylistStatus.UNKNOWN
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        //Status to assign if no KEY_PLAYLIST_MANAGER_STATUS was found.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status;
        // Same file name as in saveStatusPreference; the two must stay in step or readers see
        // UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.substring(0,
                (ACTION_PREFIX.length()) - 1), MODE_PRIVATE);
        if(sp != null && sp.contains(KEY_PLAYLIST_MANAGER_STATUS)){
            // The stored name must match a PlaylistStatus constant; valueOf throws
            // IllegalArgumentException for any other string, for example after a constant is
            // renamed.
            status = PlaylistStatus.valueOf(
                    sp.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        else {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * @param context A context wrapper
     * @return true if the KEY_PLAYLIST_MANAGER_STATUS preference is PlaylistStatus.EXPANDING,
     * false otherwise.
     */
    static boolean isExpanding(ContextWrapper context){
        // Reads the persisted value, so it reflects the last status any instance of this service
        // wrote.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context A context wrapper
     * @return true if the KEY_PLAYLIST_MANAGER_STATUS preference is PlaylistStatus.LOADING or
     * PlaylistStatus.EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context A context wrapper
     * @return true if the KEY_PLAYLIST_MANAGER_STATUS value is PlaylistStatus.SAVING or
     * PlaylistStatus.EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Updates the current status and saves the new status in the corresponding preference.
     * @param status Shall not be null.
     */
    private void setStatus(PlaylistStatus status){
        // The field is set before the preference because broadcastError reads this.status; every
        // caller sets the status before it broadcasts an error.
        this.status = status;
        saveStatusPreference(KEY_PLAYLIST_MANAGER_STATUS, status);
    }

    private void saveStatusPreference(String statusPreferenceKey, PlaylistStatus status){
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0,
                (ACTION_PREFIX.length()) - 1), MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null ){
            editor.putString(statusPreferenceKey, status.name());
            // commit writes synchronously, so the new status is stored before any broadcast that
            // follows and receivers calling readStatus see it.
            editor.commit();
        }
    }

    /** Expands the given playlist and saves the expanded version if required.
     * Analog to loadPlaylist.
     * @return The expanded playlist. Null if the expansion was not possible or it was interrupted.
     */
    private Playlist expandPlaylist(Playlist alreadyLoadedPlaylist, int filesResId, int titlesResId,
                                           int descriptionsResId, int trackTypesResId,
                                           String fileName, boolean saveRequired){
        PlaylistStatus newStatus;
        Playlist expandedPlaylist = null;
        // The id is kept apart so that both cancel paths can put it in their error broadcast.
        String playlistId = alreadyLoadedPlaylist.id;
        // A cancel that arrived before expansion started skips the work and returns null.
        if (cancelled){
            newStatus = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(newStatus);
            broadcastError(null, alreadyLoadedPlaylist.id);
            return null;
        }
        else {
            if (alreadyLoadedPlaylist != null){
                Resources res = getResources();
                if (res != null){
                    playlistExpander = new Playlist.PlaylistExpander(
                            alreadyLoadedPlaylist.id, alreadyLoadedPlaylist.title);
                    if (playlistExpander != null){
                        // The four resource ids come from the intent and default to 0;
                        // getStringArray throws Resources.NotFoundException for an id it cannot
                        // find, so callers must send all four.
                        String[] ids = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Reads the volatile field once, so the steps below all work on the same
                        // expander.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // Playlist settings other than id and title are copied from the loaded
                        // playlist so the expanded one keeps them.
                        expander.description = alreadyLoadedPlaylist.description;
                        expander.startIndex = alreadyLoadedPlaylist.startIndex;
                        expander.shuffleMode = alreadyLoadedPlaylist.shuffleMode;
                        expander.repeatMode = alreadyLoadedPlaylist.repeatMode;
                        expandedPlaylist = expander.addTracks(ids, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
        }
        // A cancel during addTracks() discards any result, even a complete one, and returns null.
        boolean cancellable = (playlistExpander != null) && (playlistExpander.isCancelled());
        if (cancellable){
            newStatus = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(newStatus);
            broadcastError(null, playlistId);
            return null;
        }

        if (expandedPlaylist != null){
            newStatus = PlaylistStatus.EXPANDED;
            setStatus(newStatus);
            // AudioService gets the expanded playlist before the static field is replaced and the
            // EXPANDED broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if(expandedPlaylist != null){
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so a receiver that calls getLoadedPlaylist gets
                // the expanded playlist.
                Audio548988_PlaylistManager.loadedPlaylist = expandedPlaylist;
                notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(notificationIntent);
            }

            // Saving runs after the EXPANDED broadcast, and savePlaylist then moves the persisted
            // status on to SAVING and then SAVED or ERROR_SAVING.
            if (saveRequired){
                savePlaylist(expandedPlaylist, fileName);
            }
        }
        else {
            // Reached when no resources or expander were available or build returned null.
            newStatus = PlaylistStatus.ERROR_EXPANDING;
            setStatus(newStatus);
            broadcastError(null, playlistId);
        }
        return expandedPlaylist;
    }

    /** Attempts to store the given playlist in internal storage.
     * Called from onHandleIntent
     * @param playlist The playlist to store.
     * @param fileName  The file name to use to store the playlist in internal storage.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        // A null playlist, a null name or an empty name ends with ERROR_SAVING; the error
        // broadcast carries the file name only when it is not null.
        boolean loaded = (playlist != null) && (fileName != null) && !"".equals(fileName);
        if (!loaded) {
            // Notify the error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING is set before the loader is stored, so onDestroy sees SAVING and does not mark
        // this save cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if(playlistStore != null){
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename){
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_FILENAME, filename);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    private void broadcastError(String filename, String playlistId){
        Intent notificationIntent = new Intent();
        notificationIntent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current in-memory status, which is why each caller sets the failure status
        // first; file name and playlist id are added only when not null.
        notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_STATUS_EXTRA, this.status.name());
        if (filename != null){
            notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null){
            notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Runs on the worker thread, one intent at a time, so each action here sees the static
     * loadedPlaylist as the previous request left it.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();

            PlaylistStatus newStatus;
            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                String playlistFileName;
                Intent notificationIntent;
                newStatus = PlaylistStatus.LOADING;
                setStatus(newStatus);
                playlistFileName = intent.getStringExtra(KEY_PLAYLIST_MANAGER_FILENAME);
                // Defaults to one day.
                long maxMilliSecs = intent.getLongExtra(KEY_PLAYLIST_MANAGER_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(playlistFileName, null);
                    return;
                }
                playlist = loadPlaylist(playlistFileName, maxMilliSecs);
                // If the load operation was cancelled, don't try to restart it
                boolean cancellable = cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled());
                if (cancellable){
                    newStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(newStatus);
                    broadcastError(playlistFileName, null);
                    return;
                }
                if (playlist != null){
                    notificationIntent = new Intent();
                    notificationIntent.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers can read it through
                    // getLoadedPlaylist at once.
                    Audio548988_PlaylistManager.loadedPlaylist = playlist;
                    notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_FILENAME, playlistFileName);
                    notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                    return;
                }
                //No playlist loaded
                notificationIntent = new Intent();
                notificationIntent.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
                notificationIntent.putExtra(KEY_PLAYLIST_MANAGER_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(notificationIntent);
            } else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)){
                newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);
                // Expansion works only on a playlist already loaded or expanded earlier in this
                // process; otherwise ERROR_EXPANDING goes out with no file name or id.
                playlist = Audio548988_PlaylistManager.loadedPlaylist;
                if (playlist == null){
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = intent.getIntExtra(KEY_PLAYLIST_MANAGER_FILES_RES_ID,
                        0);
                int titlesResId = intent.getIntExtra(KEY_PLAYLIST_MANAGER_TITLES_RES_ID,
                        0);
                int descriptionsResId = intent.getIntExtra(
                        KEY_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        KEY_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                String playlistFileName = intent.getStringExtra(KEY_PLAYLIST_MANAGER_FILENAME);
                // Saving needs the flag to be true and the name to be non-empty; a null name
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(playlistFileName) && intent.getBooleanExtra(
                        KEY_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

                playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId,
                        trackTypesResId, playlistFileName, save);
            } else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)){
                newStatus = PlaylistStatus.SAVING;
                setStatus(newStatus);
                // The local name hides the static field; it holds the last loaded or expanded
                // playlist, which may be null and then gives ERROR_SAVING.
                Playlist loadedPlaylist = Audio548988_PlaylistManager.loadedPlaylist;
                String playlistFileName = intent.getStringExtra(KEY_PLAYLIST_MANAGER_FILENAME);
                savePlaylist(loadedPlaylist, playlistFileName);
            } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)){
                // Cancellation is handled in onStartCommand.
            }
        }
    }



    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel reaches the
     * loader or expander while the worker is still busy with another request.
     */
    @Override public int onStartCommand(Intent intent,
                                        int flags, int startId){
        if (intent != null){
            String action = intent.getAction();
            if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)){
                cancelled = true;
                if (playlistStore != null){
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null){
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy; the cancel intent is still
                // passed to super below, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
