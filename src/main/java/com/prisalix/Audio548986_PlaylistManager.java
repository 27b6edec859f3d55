/*
 * An IntentService that loads, expands and saves a playlist, handling one queued intent at a time
 * on its worker thread. LOAD reads a file through a Playlist.PlaylistLoader, may reject it by age,
 * stores it in the static loadedPlaylist and broadcasts whether it loaded. EXPAND builds a full
 * playlist from four string-array resources around the stored one and replaces it, then may save
 * it. SAVE writes the stored playlist to a file. Each status change is persisted in private
 * SharedPreferences, where the static queries read it. CANCEL is caught in onStartCommand, which
 * flags the running loader or expander before stopping the service.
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
 * PlaylistManager IntentService - Asynchronously loads a playlist (or a playlist index) into memory,
 * or saves the in-memory version of the current playlist to permanent storage,
 * or expands a previously-loaded playlist index into a full-blown playlist.
 */
public class Audio548986_PlaylistManager extends IntentService {

    
    /**
     * Static, so it outlives one service instance; EXPAND and SAVE both read it, so a LOAD or
     * setLoadedPlaylist must come first or they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Used for both loading and saving; it is volatile because onStartCommand and onDestroy run on
     * the main thread and mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Set by EXPAND; like loader it can be cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    
    /**
     * Set to true only by a CANCEL intent; checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled = false;
    

    /**
     * In-memory copy of the last status, read for the STATUS extra of error broadcasts and by
     * onDestroy to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate; every broadcast goes through it, so they stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager = null;

    
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio548986_PlaylistManager() {
		super("Audio548986_PlaylistManager");
	}

    
    /**
     * Action strings are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL"; extras and broadcasts use their own fixed strings.
     */
    public static String getActionPrefix() {
        return "com.prisalix.Audio548986.PlaylistManager.";
    }
	
    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
            getActionPrefix() + "action.LOAD",
            null,
            context,
            Audio548986_PlaylistManager.class
        );
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        // loadPlaylist checks age only when the limit is above zero, so 0 turns the check off;
        // without this extra onHandleIntent would use 86400000 ms.
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // (ignore age)
        return intent;
    }

    
    /**
     * Returns the playlist only when the loader is neither cancelled nor failed and the file is
     * not too old, setting FRESH; otherwise it returns null with NOT_FOUND, STALE or
     * ERROR_LOADING, or with the status unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so age is measured against the moment loading started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed loader returns null; a failed one sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: limit 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000, which is too old, so STALE; a timestamp later than now gives a
                    // negative age, also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    
    /**
     * Reads the persisted status rather than the field, so code holding only a ContextWrapper can
     * query it; it returns UNKNOWN when nothing was ever written, and the stored string must be a
     * PlaylistStatus name as written by persistStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String key;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
            "com.prisalix.Audio548986.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            key = "STATUS";
            if (sharedPreferences.contains(key)) {
                status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    
    static void setLoadedPlaylist(final Playlist playlist) {
        Audio548986_PlaylistManager.loadedPlaylist = playlist;
    }

    
    /**
     * Needs a non-null playlist and a non-empty filename; on success it sets SAVED and broadcasts
     * PLAYLIST_SAVED, and on bad arguments or an IOException it sets ERROR_SAVING and broadcasts
     * ERROR with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean isSuccess = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING must be set before the write so that onDestroy leaves this loader running
            // instead of cancelling it mid-save.
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    isSuccess = true;
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers both the rejected-argument path and a failed write.
        if (!isSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    
    /**
     * Each status change goes through here, keeping the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }
    
    
    private void sendPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }
    
    
    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.prisalix.Audio548986.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }
    
    
    /**
     * STATUS is taken from the field, so callers set the status first; every call site in this
     * class does. Either ID extra is left out when null.
     */
    private void sendError(final String filename, final String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.prisalix.Audio548986.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra(
                "com.prisalix.PlaylistManager.extra.FILENAME",
                filename
            );
        }
        if (playlistID != null) {
            errorIntent.putExtra(
                "com.prisalix.PlaylistManager.extra.PLAYLIST_ID",
                playlistID
            );
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
    
    
    static Playlist getLoadedPlaylist() {
        return Audio548986_PlaylistManager.loadedPlaylist;
    }
    
    
    /**
     * Like the two checks below, this reads the persisted status, not the field.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager exists before any broadcast
        // is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is in progress, so a write is not cut off when
        // the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();;
        }
        super.onDestroy();
    }

    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is one day (86400000 ms).
                final long maxAgeMillisecs = intent.getLongExtra(
                    "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A CANCEL that arrived during the load turns the result into
                    // CANCELLED_LOADING even if a playlist was read.
                    if (!this.cancelled &&
                        (this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getLoadedPlaylist get this playlist.
                            Audio548986_PlaylistManager.loadedPlaylist = playlist;
                            loadedIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.FILENAME",
                                filename
                            );
                            loadedIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                            );
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS tells receivers why nothing was loaded: NOT_FOUND, STALE,
                            // or ERROR_LOADING.
                            errorIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.STATUS",
                                this.status.name()
                            );
                            errorIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.FILENAME",
                                filename
                            );
                            this.broadcastManager.sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The stored playlist acts as the index to expand; its id and title name the new
                // playlist.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    final String playlistID = loadedPlaylist.id;
                    // Each resource extra defaults to 0, and all four are passed to
                    // getStringArray, so the caller has to supply all four.
                    final int filesArrayResourceID = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0
                    );
                    final int titlesArrayResourceID = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0
                    );
                    final int descriptionsArrayResourceID = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );
                    final int tracktypesArrayResourceID = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );
                    final String filename = intent.getStringExtra(
                        "com.prisalix.PlaylistManager.extra.FILENAME"
                    );
                    // A null filename passes the empty-string test, so saving is then attempted
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(
                            "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        )
                    );
                    Playlist playlist = null;
                    // A cancel seen before building ends the request at once with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                loadedPlaylist.id, loadedPlaylist.title
                            );
                            if (this.expander != null) {
                                String[] fileNames = resources.getStringArray(
                                    filesArrayResourceID
                                );
                                String[] titles = resources.getStringArray(
                                    titlesArrayResourceID
                                );
                                String[] descriptions = resources.getStringArray(
                                    descriptionsArrayResourceID
                                );
                                String[] tracktypes = resources.getStringArray(
                                    tracktypesArrayResourceID
                                );
                                // These settings are copied from the index so the expanded
                                // playlist keeps them.
                                this.expander.description = loadedPlaylist.description;
                                this.expander.startIndex = loadedPlaylist.startIndex;
                                this.expander.shuffleMode = loadedPlaylist.shuffleMode;
                                this.expander.repeatMode = loadedPlaylist.repeatMode;
                                playlist = this.expander.addTracks(
                                    fileNames, titles, descriptions, tracktypes
                                ).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the newly built playlist, not the unexpanded
                        // index.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent fullLoadIntent = new Intent();
                            fullLoadIntent.setAction("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            fullLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the index before the broadcast, so
                            // receivers and a later SAVE see it.
                            Audio548986_PlaylistManager.loadedPlaylist = playlist;
                            fullLoadIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                            );
                            this.broadcastManager.sendBroadcast(fullLoadIntent);
                        }
                        // Saving happens after PLAYLIST_EXPANDED is sent, so receivers hear of the
                        // expansion before SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is stored at this moment, loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    getLoadedPlaylist(),
                    intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME")
                );
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // No-op: see onStartCommand() instead.
            }
		}
	}

    
    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while another
     * intent is still being handled; it then still goes to super, which queues it for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                    this.cancelled = true;
                    if (this.loader != null) {
                        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (this.expander != null) {
                        this.expander.cancel();
                    }
                    // Stopping leads to onDestroy, which cancels the loader or expander again if
                    // they are still pending or running.
                    stopSelf();
                }
        }
        return super.onStartCommand(intent, flags, startId);
        
    }

}
