/*
 * Runs playlist work on the IntentService worker thread: LOAD, EXPAND and SAVE intents, plus a
 * CANCEL intent that is acted on from the main thread. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can poll it through the static is…
 * helpers without a reference to the service. Results go out as local broadcasts whose action
 * names start with getActionPrefix() and carry filename, playlist id or status extras. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD
 * or setCurrentPlaylist must come first. The cancel flag, loader and expander are volatile because
 * the main thread sets them while the worker reads them.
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

public class Audioplayer_1613031797_dc46fbe40a_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; onHandleIntent replaces it only with a
     * non-null loaded or expanded playlist, so a failed or stale load leaves the previous one in
     * place.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to preferences; broadcasts take their STATUS extra from this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recent loader, for either a load or a save; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so afterwards every LOAD in this instance
     * ends CANCELLED_LOADING, and so does every EXPAND that has a current playlist.
     */
    private volatile boolean cancelled;

    public Audioplayer_1613031797_dc46fbe40a_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Audioplayer_1613031797_dc46fbe40a_PlaylistManager");
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable; each case except cancel leaves a distinct status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so a slow load does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel is reported by the caller as CANCELLED_LOADING, so only a failure sets
                // a status here.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // a non-positive maxAge accepts a playlist of any age
                long age = now - loader.timestamp;
                // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the load ends STALE; a timestamp later than now gives a
                // negative age and is also STALE.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // AudioService is told about a fresh playlist here, while currentPlaylist is
                    // set later in onHandleIntent, after the cancel checks.
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a new loader that wraps the playlist; success ends SAVED with a
     * PLAYLIST_SAVED broadcast, while a null playlist, a null or empty filename, or an IOException
     * ends ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error tail below.
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than the field, so any component can call it without the
     * service running; with no stored value it gives UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.prisalix.Audioplayer_1613031797_dc46fbe40a.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void setStatus(PlaylistStatus value)
    {
        // Every status change goes through here, so the field and the stored copy stay equal;
        // commit writes synchronously on the calling thread.
        status = value;
        saveStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The STATUS extra comes from the field, so callers set the failing status before calling; a
     * null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        // The preference file name must match the one getStatus reads.
        SharedPreferences prefs = getSharedPreferences("com.prisalix.Audioplayer_1613031797_dc46fbe40a.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a file of any age, while a LOAD intent without the extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result;

        result = new Intent(getActionPrefix() + "action.LOAD",
                                             null, context, Audioplayer_1613031797_dc46fbe40a_PlaylistManager.class);
        result.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    public static String getActionPrefix()
    {
        return "com.prisalix.Audioplayer_1613031797_dc46fbe40a.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below can rely on this.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits its turn on the worker; this is what lets a cancel reach work already in progress.
        if ((intent != null) && (getActionPrefix() +
            "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() +
                "action.LOAD").equals(action))
            {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    "com.prisalix.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                    "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000L); // 24 hours by default
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, catching the flag or a
                    // loader marked cancelled while it ran; the expander here is any expander left
                    // by an earlier EXPAND.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            currentPlaylist = playlist;
                            if (currentPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(
                                    "com.prisalix.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra(
                                    "com.prisalix.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // A null result carries the status that loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                "com.prisalix.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if ((getActionPrefix() +
                "action.EXPAND").equals(action))
            {
                // Needs a playlist from an earlier LOAD or setCurrentPlaylist; without one the
                // branch ends ERROR_EXPANDING and broadcasts with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist != null)
                {
                    // Taken before expansion, so a cancel reports the id of the playlist that was
                    // being expanded.
                    final String playlistId = currentPlaylist.id;
                    // Each id names a string array resource, and the four arrays are passed
                    // together to addTracks.
                    int filesId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra(
                        "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                        "com.prisalix.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a missing one does not, and savePlaylist
                    // then ends ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) &&
                        intent.getBooleanExtra(
                        "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist pl;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        pl = null;
                        return;
                    }
                    else
                    {
                        pl = null;
                        if (currentPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                expander = new Playlist.PlaylistExpander(
                                  currentPlaylist.id, currentPlaylist.title);
                                if (expander != null)
                                {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descsId);
                                    String[] types = res.getStringArray(typesId);
                                    // The new playlist keeps the current one's id, title,
                                    // description, start index, shuffle and repeat modes, and
                                    // takes its tracks from the resource arrays.
                                    expander.description = currentPlaylist.description;
                                    expander.startIndex = currentPlaylist.startIndex;
                                    expander.shuffleMode = currentPlaylist.shuffleMode;
                                    expander.repeatMode = currentPlaylist.repeatMode;
                                    pl = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during expansion drops the
                    // result and currentPlaylist stays unchanged.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (pl != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // is replaced on the next lines.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null)
                        {
                            currentPlaylist = pl;
                            if (currentPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() +
                                    "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(
                                    "com.prisalix.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        // Saving comes after the broadcast, so receivers get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or the save error.
                        if (saveAfter)
                        {
                            savePlaylist(pl, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() +
                "action.SAVE").equals(action))
            {
                // Saves whichever playlist is current; a null playlist or a missing filename ends
                // ERROR_SAVING in savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.prisalix.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() +
                "action.CANCEL").equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // While a save is under way the loader is left alone; otherwise a pending or running
        // loader is marked cancelled, as onStartCommand does.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
}
