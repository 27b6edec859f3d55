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
 * Manager for operations on playlists (i.e. loading, saving, expanding).
 *
 */
public class Audio548976_PlaylistManager extends IntentService {
    /**
     * Holds the loader of the operation in progress so onStartCommand and onDestroy, which run on
     * the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status written to preferences; broadcasts read this field for EXTRA_STATUS,
     * so setStatus must run before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared on this instance, so every later LOAD or
     * EXPAND handled before the service is destroyed reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives each service instance; EXPAND and SAVE act on whatever a
     * previous LOAD or EXPAND left here, and fail when it is null.
     */
    private static Playlist currentPlaylist;

    // Actions for starting an operation on the playlist manager.
    final static String ACTION_CANCEL = 
        getActionPrefix() + "action.CANCEL";
    final static String ACTION_LOAD = 
        getActionPrefix() + "action.LOAD";
    final static String ACTION_SAVE = 
        getActionPrefix() + "action.SAVE";
    final static String ACTION_EXPAND = 
        getActionPrefix() + "action.EXPAND";
    // Extras for intents starting operations on the playlist manager.
    final static String EXTRA_FILENAME = 
        "com.prisalix.PlaylistManager.extra.FILENAME";
    final static String EXTRA_MAX_AGE_MILLISECS = 
        "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = 
        "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_STATUS = 
        "com.prisalix.PlaylistManager.extra.STATUS";
    final static String EXTRA_FILES_RES_ID = 
        "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = 
        "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = 
        "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions for broadcast messages from the playlist manager.
    final static String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast.ERROR";

    /** Status preferences for playlist manager. */
    private final static String PREF_STATUS = "STATUS";
    /** Name of file in which to save status preferences. */
    private final static String PLAYLIST_MGR_PREFS = "com.prisalix.Audio548976.PlaylistManager";

    public Audio548976_PlaylistManager() {
        super("Audio548976_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio548976_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist; when this extra is absent onHandleIntent
        // falls back to one day, 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // do not check staleness of file
        return intent;
    }

    /**
     * Gets the current status of the playlist manager.
     * 
     * @param context   the context from which to get the preferences
     * @return  the status preference
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when the preference has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_PREFS, 
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio548976_PlaylistManager.PREF_STATUS)) {
            String statName = prefs.getString(
                    Audio548976_PlaylistManager.PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(statName);
        }
        return status;
    }

    /** 
     * Checks whether the playlist manager is currently loading or expanding a
     * playlist.
     * 
     * @param context   the context in which to check the manager status
     * @return  true if the manager is currently loading or expanding, false
     *          otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /** 
     * Checks whether the playlist manager is currently saving or expanding a
     * playlist.
     * 
     * @param context   the context in which to check the manager status
     * @return  true if the manager is currently saving or expanding, false
     *          otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /** 
     * Checks whether the playlist manager is currently expanding a
     * playlist.
     * 
     * @param context   the context in which to check the manager status
     * @return  true if the manager is currently expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /** 
     * Gets the current playlist maintained by the playlist manager.
     * 
     * @return  the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public static String getActionPrefix() {
        return "com.prisalix.Audio548976.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Loads a playlist from a file.
     * 
     * @param filename      the name of the file to load, resolved in the 
     *                      context of the activity that implements Context.
     * @param maxAgeMillis  the maximum allowable length of time since the file 
     *                      was last modified, in milliseconds (zero or negative 
     *                      value means there is no limit)
     * @return  the playlist loaded from the file, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        fileHandler = new Playlist.PlaylistLoader();
        // new never yields null, so this test always passes.
        if (fileHandler != null) {
            try {
                long startTime = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // Age is measured against the time loading began, not when it finished; a file
                    // timestamp in the future gives a negative age.
                    long age = startTime - fileHandler.timestamp;
                    // With a positive limit, a negative age is treated as stale too, e.g. limit
                    // 60000 and age 90000 gives STALE, and no playlist is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh file produces a playlist; a cancelled load leaves the status
                        // at LOADING and a failed one sets ERROR_LOADING, and both return null.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    /**
     * Saves the specified playlist to a file.
     * 
     * @param playlist      the playlist to save
     * @param filename      the name of the file to which to save the 
     *                      playlist, resolved in the context of the calling
     *                      activity
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Reports ERROR_SAVING without touching the file when there is no playlist or no usable
        // filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistLoader(playlist);
        if (fileHandler != null) {
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the status of the manager.
     * 
     * @param status  the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Written to shared preferences as well, so other components can read the state through
        // getStatus without binding to the service.
        saveStatusPreference(PREF_STATUS, status);
    }

    /**
     * Saves the status of this playlist manager to preferences accessible by 
     * other components as well.
     * 
     * @param   pref  the preference keyword for this setting
     * @param   setting  the setting to save
     */
    private void saveStatusPreference(String pref, PlaylistStatus setting) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, setting.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     * 
     * @param filename  the filename associated with the error (may be null)
     * @param playlistId  the ID of the playlist associated with the error 
     *                  (may be null)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, e.g. NOT_FOUND or CANCELLED_LOADING, so
        // receivers can tell failures apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a playlist saved message.
     * 
     * @param filename  the filename to which the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast a playlist loaded message and make the playlist the current one.
     * 
     * @param filename  the filename from which the playlist was loaded
     * @param playlist  the loaded playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before receivers are told, so getCurrentPlaylist
            // already returns it when they run.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcast a playlist expanded message and make the playlist the current one.
     * 
     * @param playlist  the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are only delivered inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a half-written file is avoided; only loads and
        // loads-in-progress are cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = 
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // Checks every cancellation path, since a cancel may arrive while loadPlaylist runs.
            if (cancelled || 
                    (fileHandler != null && fileHandler.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);                
            } else if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // Sent when the load ended without a playlist, e.g. STALE, NOT_FOUND or
                // ERROR_LOADING, with that status attached.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = currentPlaylist;
            String newPlaylistId = null;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so cancel and error broadcasts can name the playlist being expanded.
            newPlaylistId = oldPlaylist.id;
            // An absent resource id defaults to 0, and getStringArray then throws
            // Resources.NotFoundException.
            int filesResId = 
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = 
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = 
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = 
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = 
                intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so savePlaylist must still reject null when saving
            // is requested.
            boolean saveAfterExpanding = 
                (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Starts from an empty expander carrying the old id and name, then copies the
                    // remaining metadata from the old playlist.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (expander != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = oldPlaylist.description;
                        expander.startIndex = oldPlaylist.startIndex;
                        expander.shuffleMode = oldPlaylist.shuffleMode;
                        expander.repeatMode = oldPlaylist.repeatMode;
                        playlist = 
                            expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks wins over a built playlist, which is then discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, newPlaylistId);                
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The player is given the expanded playlist before it becomes current.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (saveAfterExpanding) {
                    // Saving happens after the expanded broadcast, so receivers see EXPANDED first
                    // and SAVED or an error later.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, newPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancel takes effect while a
        // queued operation is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service at once, so intents still queued are dropped with it; the CANCEL
            // intent itself does nothing more if handled.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
