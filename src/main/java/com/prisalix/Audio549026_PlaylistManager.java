/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. LOAD reads a file through a
 * PlaylistLoader, checks the file's age, and makes the result the shared static current playlist.
 * EXPAND builds a new playlist from that current one plus string-array resources whose ids come in
 * the intent, and can then save it, while SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can check
 * progress through the static status helpers. CANCEL is caught in onStartCommand on the main
 * thread, where it marks the running loader or expander cancelled and stops the service.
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
 * Playlist Manager
 * <p/>
 * An {@link IntentService} subclass that carries out various playlist management tasks -
 * load, expand (add track metadata), save.
 */
public class Audio549026_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance within the process. It is replaced only by a
     * successful load, a successful expand or setCurrentPlaylist, and it is what EXPAND and SAVE
     * operate on.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread. setStatus keeps it equal to the stored preference, and broadcastError
     * copies its name into the error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader or writer for the operation in progress, or for the last one. It is
     * volatile so the main-thread cancel paths see the instance the worker thread just created.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and cleared nowhere in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;


    public Audio549026_PlaylistManager() {
        super("Audio549026_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with the age check turned off. An intent
     * that omits the max-age extra gets the one-day default (86400000 ms) in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "com.prisalix.Audio549026.PlaylistManager.action.LOAD",
                null,
                context,
                com.prisalix.Audio549026_PlaylistManager.class
        );
        loadIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        // 0 means no maximum age, load regardless of file age
        loadIntent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return loadIntent;
    }

    /**
     * Load playlist data from local storage file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null for stale, cancelled, failed or missing files; the status set below tells
        // these cases apart.
        Playlist playlist = null;
        // A fresh loader per call replaces the shared field, so a CANCEL arriving during this read
        // marks this loader and not an earlier one.
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Captured before load runs, so the age is measured against when loading began.
                // Example: a timestamp 2 hours old gives 7200000 ms, which is within the one-day
                // default and so FRESH. At 30 hours the age is 108000000 ms, which gives STALE and
                // a null return.
                long now = System.currentTimeMillis();
                playlistIo.load(
                        com.prisalix.Audio549026_PlaylistManager.this,
                        filename);
                // A failure sets ERROR_LOADING here and a cancel sets nothing; the caller's cancel
                // check or the PLAYLIST_NOT_LOADED broadcast decides what listeners see.
                if (playlistIo.isCancelled() == true || playlistIo.hasFailed() == true) {
                    if (playlistIo.hasFailed() == true) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long playlistAge = now - playlistIo.timestamp;
                    // if maxAgeMillis is not specified, load regardless
                    // playlistAge values less than 0 will result if the file modification date was in
                    // the future, in which case don't rely on it.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = playlistIo.getPlaylist(com.prisalix.Audio549026_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent runs its cancel
                        // check, stores it as current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // That ordering is what makes a missing file report NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any ContextWrapper without a service instance, because it reads the persisted
     * status rather than the field. A stored string that matches no constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs = context.getSharedPreferences(
                "com.prisalix.Audio549026.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sprefs != null && sprefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sprefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static String getPreferencesName() {
        return "com.prisalix.Audio549026.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist without any broadcast; the next SAVE or EXPAND uses it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist data to local storage file
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {
        // Becomes true only once save returns without an exception. A null playlist, a null or
        // empty filename, or an IOException each end in ERROR_SAVING plus an error broadcast
        // carrying the filename.
        boolean savedOrSaving = false;
        if (playlist == null || filename == null || "".equals(filename)) {

        }
        else {
            // Recording SAVING before writing makes isSavingOrExpanding report true. It also stops
            // onDestroy from cancelling the loader partway through the write.
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces playlistIo, so a CANCEL that arrives during the save targets
            // this instance.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(com.prisalix.Audio549026_PlaylistManager.this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    savedOrSaving = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!savedOrSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together. commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // Just send an intent pointing to the file name (no need to mess with the file data)
        Intent intent = new Intent();
        intent.setAction(
                "com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatusPreference(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.prisalix.Audio549026.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra lets receivers tell apart the reasons, such as ERROR_LOADING,
     * CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_EXPANDING or ERROR_SAVING. The filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(
                "com.prisalix.Audio549026.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored preference, so they reflect the last setStatus even after the
     * service instance is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any intent is handled, because every broadcast helper dereferences this
        // field.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loading or saving unless we're in the middle of saving; always stop expanding
        if (status != PlaylistStatus.SAVING &&
                playlistIo != null && (playlistIo.isPending() == true || playlistIo.isRunning() == true)) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled even during a save, unlike playlistIo above, which is left
        // running when the status is SAVING.
        if (expander != null && (expander.isRunning() == true || expander.isPending() == true)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returns without recording any status.
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.prisalix.Audio549026.PlaylistManager.action.LOAD".equals(action)) {
            // Recorded before the filename is validated, so isLoadingOrExpanding reports true for
            // the whole read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
            // Falls back to one day when the extra is absent; createLoadIntent sends 0, which
            // disables the age check.
            long maxAgeMillis = intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancelled or user initiated load again prior to finishing load now:
            if(this.cancelled == true ||
                    (this.playlistIo != null && this.playlistIo.isCancelled() == true) ||
                    (this.expander != null && this.expander.isCancelled() == true)) {
                // Any playlist loadPlaylist returned is not stored as current on this path.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                //FIXME - should send back some kind of cancelled signal, not error signal
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if(playlist != null)
                {
                    // The loaded playlist becomes current before the broadcast, so receivers
                    // calling getCurrentPlaylist get this object.
                    currentPlaylist = playlist;
                    // Let interested activities know that a new playlist has been loaded and is
                    // now the current playlist object:
                    Intent localIntent =
                            new Intent();
                    localIntent.setAction(
                            "com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
                    localIntent.putExtra(
                            "com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
            }
            else {
                // Reached for stale, missing or failed files. The STATUS extra carries which one,
                // for example STALE for a 30-hour-old file under the one-day default.
                Intent localIntent =
                        new Intent();
                localIntent.setAction(
                        "com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status is also stored in the preferences
                localIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS",
                    status.name());
                localIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(localIntent);
            }
        }
        else if ("com.prisalix.Audio549026.PlaylistManager.action.EXPAND".equals(action)) {
            // Expands whatever currentPlaylist holds at this moment. A load or setCurrentPlaylist
            // must therefore have happened earlier in this process, or the ERROR_EXPANDING path at
            // the end runs.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist loadedPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if(loadedPlaylist != null) {
                playlistId = loadedPlaylist.id;
                // A missing extra gives resource id 0, which getStringArray cannot resolve, so it
                // raises Resources.NotFoundException.
                int filesArrayResId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayResId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayResId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayResId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // for saving the expanded playlist when finished, as-is:
                String filename = intent.getStringExtra(
                        "com.prisalix.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, because "".equals(null) is false.
                // A requested save then reaches savePlaylist with null, which reports
                // ERROR_SAVING.
                boolean saveAfterExpanded = (!"".equals(filename) && intent.getBooleanExtra(
                        "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Checked once before the resources are read; a cancel after this point is caught
                // by the expander check further down.
                if(this.cancelled == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    //FIXME - should send back some kind of cancelled signal, not error signal
                    // (see same in the LOAD part of this switch)
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                loadedPlaylist.title);
                        if (expander != null) {
                            String[] playlistFiles = resources.getStringArray(
                                    filesArrayResId);
                            String[] playlistTitles = resources.getStringArray(
                                    titlesArrayResId);
                            String[] playlistDescriptions = resources.getStringArray(
                                    descriptionsArrayResId);
                            String[] playlistTrackTypes = resources.getStringArray(
                                    trackTypesArrayResId);

                            // Expand the loaded playlist with the track metadata from resources.
                            expander.description = loadedPlaylist.description;
                            // The expander starts from only the id and title, so the playback
                            // settings are copied over to survive expansion.
                            expander.startIndex = loadedPlaylist.startIndex;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;

                            // The four arrays are passed in files, titles, descriptions, track
                            // types order, and build produces the new playlist object.
                            expandedPlaylist = expander.addTracks(
                                    playlistFiles, playlistTitles,
                                    playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }

                // If we're interrupted in the middle of this lengthy operation, the playlist
                // will be incomplete.
                if (this.expander != null && this.expander.isCancelled() == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    // EXPANDED is recorded before AudioService and the broadcast see the new
                    // playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which currentPlaylist is switched to just
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Create post-load, post-expand event
                    if (expandedPlaylist != null) {
                        currentPlaylist = expandedPlaylist;
                        // Let interested activities know that a new playlist has been expanded and is
                        // now the current playlist object:
                        Intent localIntent =
                                new Intent();
                        localIntent.setAction(
                                "com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first
                    // and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanded) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            // Reached only when there was no current playlist, so playlistId is still null and the
            // error broadcast carries neither a filename nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        else if ("com.prisalix.Audio549026.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid; this earlier call covers
            // the invalid-input path until ERROR_SAVING replaces it.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if("com.prisalix.Audio549026.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
        // else unknown action, do nothing
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier intent is still running in onHandleIntent. The intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing.
        if(intent != null &&
            "com.prisalix.Audio549026.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistIo != null) {
                this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(this.expander != null)
            {
                this.expander.cancel();
            }
            // Stopping the service triggers onDestroy, which repeats its own cancel checks on the
            // loader and expander.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
