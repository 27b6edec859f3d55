/*
 * Loads, expands and saves a playlist on IntentService's worker thread, one request at a time,
 * choosing the work by each intent's action (LOAD, EXPAND or SAVE). Every outcome goes through
 * setStatus, which keeps the status in a field for the broadcasts and writes it to shared
 * preferences so the static getStatus and is… helpers work without a service instance. Results
 * reach other components through the static currentPlaylist, replaced just before a loaded or
 * expanded broadcast, and through local broadcasts whose STATUS extra tells failures apart. A
 * CANCEL intent is handled on the main thread in onStartCommand and flags the running loader or
 * expander.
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

public class Audioplayer_1613031894_e09a0c27f9_PlaylistManager
    extends IntentService
{
    public Audioplayer_1613031894_e09a0c27f9_PlaylistManager()
    {
        // The name goes to IntentService's worker thread; the UNKNOWN status is set only in
        // memory, so preferences keep whatever was last written.
        super("Audioplayer_1613031894_e09a0c27f9_PlaylistManager");
        status = (PlaylistStatus.UNKNOWN);
    }

    /**
     * Sends a max age of 0, which turns off the staleness test in loadPlaylist so a saved playlist
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.action.LOAD", null, context, Audioplayer_1613031894_e09a0c27f9_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
     * passes the age test; other paths return null after setting a status, except a cancelled
     * load, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long time)
    {
        Playlist playlist = null;
        loader = (new Playlist.PlaylistLoader());
        if(loader != null)
            try
            {
                // Taken before load, so the time spent reading does not count toward the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = timeNow - loader.timestamp;
                    // A time of 0 skips the test. Example: time 86,400,000 with a timestamp
                    // 100,000 ms old gives FRESH; 90,000,000 ms old, or a timestamp in the future
                    // (negative age), gives STALE and no playlist.
                    if(time > 0L && (age < 0L || age > time))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfex)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it;
                // otherwise a missing file would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the status that putExtra stored in the same preferences file. A missing key gives
     * UNKNOWN; a stored string that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        // Shared by every action and broadcast string in this class, e.g. this prefix plus
        // "action.LOAD" or "broadcast.ERROR".
        return "com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; otherwise, or when the loader throws
     * IOException, status becomes ERROR_SAVING and the error broadcast carries the filename, which
     * may be null. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so CANCEL can reach it;
            // onDestroy leaves it alone while status is SAVING.
            loader = (new Playlist.PlaylistLoader(playlist));
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch(IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Call this before any broadcast: broadcastError and broadcastNotLoaded read the status field,
     * so this order decides which status they report.
     */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        status = playlistStatus;
        putExtra("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the enum name into the preferences file that getStatus reads; mode 0 is
     * Context.MODE_PRIVATE. commit writes synchronously, so the status is stored before the caller
     * broadcasts.
     */
    private void putExtra(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager", 0);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * One error broadcast serves every failure kind; receivers tell them apart by the STATUS
     * extra, and FILENAME or PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last state written by any
     * instance, including one that has already finished.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here rather than in the constructor because the service's Context is usable only
        // once onCreate runs.
        broadcastManager = (LocalBroadcastManager.getInstance(this));
    }

    @Override
    public void onDestroy()
    {
        // Marks an unfinished load or expand as cancelled when the service goes away; a loader in
        // use while status is SAVING is not cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time, so the branches below never
        // overlap within one instance.
        if(intent != null) {
            String action = intent.getAction();
            if ("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
                // An absent extra gives 0x5265c00 ms (86,400,000, one day); createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                Playlist loaded = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, since loadPlaylist returns null without a
                    // status on a cancelled load. Otherwise a non-null result is broadcast as
                    // loaded, and PLAYLIST_NOT_LOADED reports the status loadPlaylist set, such as
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        broadcastLoaded(filename, loaded);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            } else if ("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, which a successful load or
                // setCurrentPlaylist must have set; with none, status becomes ERROR_EXPANDING and
                // the error broadcast has no filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    boolean saveAfterExpanding = false;
                    // Each id must name a string-array resource; the default 0 does not, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so SAVE_AFTER_EXPANDING without a filename
                    // leads savePlaylist to report ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist expanded = null;
                    // Only a CANCEL that arrived before this point is caught here; one arriving
                    // during addTracks is seen later through expander.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = (new Playlist.PlaylistExpander(playlist.id, playlist.title));
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playback settings are copied from the current playlist so the
                                // expanded playlist keeps them.
                                expander.startIndex = playlist.startIndex;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.description = playlist.description;
                                expander.repeatMode = playlist.repeatMode;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result; otherwise a built
                    // playlist becomes EXPANDED and a null one, for example when getResources
                    // returned null, becomes ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is notified with the expanded playlist, which only
                            // becomes current in broadcastExpanded.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                broadcastExpanded(expanded);
                            }
                            // The save runs after broadcastExpanded, so the expanded playlist is
                            // already current when PLAYLIST_SAVED or a save error is sent.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }else if ("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again on valid input, or replaces it with ERROR_SAVING
                // when the current playlist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Carries the status loadPlaylist set, so receivers learn why nothing was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a loader or
        // expander the worker is still using; this is why those fields are volatile.
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = (Playlist.PlaylistLoader.LoaderState.CANCELLED);
                if(expander != null)
                    expander.cancel();
                // The CANCEL intent is still handed to super below and queued; onHandleIntent has
                // no branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastExpanded(Playlist newPlaylist) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Set before sending, so a receiver that calls getCurrentPlaylist sees the new playlist.
        setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.prisalix.Audioplayer_1613031894_e09a0c27f9.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Replaced before the broadcast, as in broadcastExpanded; the intent carries only the
        // filename and id, not the playlist itself.
        setCurrentPlaylist(playlist);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, read by the broadcasts; the static getters see the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status;

}
