/*
 * Loads, expands and saves playlists on a background worker, reporting each outcome through local
 * broadcasts and through a status stored in SharedPreferences. A LOAD reads a file with
 * Playlist.PlaylistLoader and rejects it if it is older than the allowed age, otherwise hands it
 * to AudioService and keeps it as the static current playlist. An EXPAND builds a new playlist
 * from the current one plus track string arrays read from resources, and can then save it; a SAVE
 * writes the current playlist to a file. CANCEL is caught in onStartCommand, which flags the
 * active loader and expander. Each status change goes through setStatus, so the static helpers can
 * read the latest status without a reference to the service.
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
 * IntentService hands queued intents one at a time to onHandleIntent on a single worker thread, so
 * load, expand and save never overlap within one instance.
 */
public class Audioplayer_1613033040_2245ea23ac_PlaylistManager extends IntentService
{
    //Local broadcasts by the PlaylistManager
    public static final String PLAYLIST_LOADED = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends with no playlist and no cancellation; its STATUS extra gives the
     * reason.
     */
    public static final String PLAYLIST_NOT_LOADED = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries FILENAME only.
     */
    public static final String PLAYLIST_SAVED = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries PLAYLIST_ID of the expanded playlist.
     */
    public static final String PLAYLIST_EXPANDED = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries STATUS, plus FILENAME or PLAYLIST_ID when the failing operation knows them.
     */
    public static final String ERROR = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.broadcast.ERROR";


    //Actions the PlaylistManager listens for
    public static final String LOAD = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.action.LOAD";

    /**
     * Reads the four resource ID extras, FILENAME and SAVE_AFTER_EXPANDING, and works on the
     * current playlist.
     */
    public static final String EXPAND = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.action.EXPAND";

    /**
     * Saves the current playlist to the file named in FILENAME.
     */
    public static final String SAVE = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand, not in onHandleIntent.
     */
    public static final String CANCEL = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.action.CANCEL";

    //Extras included with PlaylistManager broadcast intents
    public static final String PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";

    public static final String FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";

    /**
     * Zero or less disables the age check; when the extra is absent, LOAD uses the 24-hour
     * default.
     */
    public static final String MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";

    public static final String TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";

    public static final String DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when FILENAME is non-empty.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String STATUS = "com.prisalix.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file that holds the persisted status.
     */
    public static final String PREFS_NAME = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager";

    /**
     * Key under which the status enum name is stored.
     */
    public static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, the default age limit for LOAD.
     */
    private static final long MAX_AGE_IN_MILLISECS = 1000L*60L*60L*24L; //24 hours

    /**
     * The broadcast and action names above begin with this prefix; the extra keys use a shorter
     * one.
     */
    public static final String ACTION_PREFIX = "com.prisalix.Audioplayer_1613033040_2245ea23ac.PlaylistManager.";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * on the worker thread, so writes must be visible across threads.
     */
    private volatile boolean cancelled; // Whether a cancel action has been received

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status

    private volatile Playlist.PlaylistLoader loader; //Performs the actual load and save operations if there is one

    private volatile Playlist.PlaylistExpander expander; // Performs the actual expand operations if there is one

    /**
     * Static, so it outlives each service instance for as long as the process lives; replaced by
     * the two success broadcasts.
     */
    private static Playlist currentPlaylist; // The current playlist.

    static Playlist getCurrentPlaylist(){ return currentPlaylist; }

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1613033040_2245ea23ac_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1613033040_2245ea23ac_PlaylistManager");
    }

    /*
    * Creates a new load Intent for this service
    */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so it is delivered to this service class.
        Intent loadIntent = new Intent(Audioplayer_1613033040_2245ea23ac_PlaylistManager.LOAD,
                null, context, Audioplayer_1613033040_2245ea23ac_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.FILENAME, filename);
        loadIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.MAX_AGE_MILLISECS, 0L);  // Set it to zero so that it reloads regardless.
        return loadIntent;
    }

    /*
    * Loads the playlist stored in filename.
    *
    * If the playlist is stale, don't load.
    */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null unless the load succeeds and passes the age test, so null covers stale,
        // missing, failed and cancelled loads.
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();  // TODO will get a new PlaylistLoader each time we arrive here.
        if(loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of this load.
                long loadCommenced = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail sets no status here; status stays LOADING and
                // onHandleIntent reports the cancellation.
                if(!loader.isCancelled() && !loader.hasFailed())  // stop here if loading was cancelled or failed
                {
                    long checkTime = loader.timestamp;

//--------------------------------------------------------------------------------
// The Playlist has been loaded: test for age before proceeding
//--------------------------------------------------------------------------------
                    //Playlist is fresh if its age is between zero and maxAge
                    long age = loadCommenced - checkTime;
                    // A negative age, with the stored timestamp later than the load start, counts
                    // as not fresh unless the age check is disabled below.
                    boolean fresh = age >= 0;
                    if(maxAgeMillisecs <= 0L)   // if MAX_AGE is zero or less treat it as infinite
                    {
                        fresh = true;
                    }
                    else
                    {
                        // Example: start 10,000, timestamp 4,000, age 6,000; with a limit of 5,000
                        // fresh becomes false and status is STALE, with a limit of 0 it stays
                        // true.
                        fresh &= (age<=maxAgeMillisecs);
                    }
                    if(!fresh)
                        setStatus(PlaylistStatus.STALE);
//--------------------------------------------------------------------------------
// If it is fresh, proceed
//--------------------------------------------------------------------------------
                    else
                    {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return loadedPlaylist;
    }
    /*
    * Utility method to read the last saved status from SharedPreferences
    */
    static PlaylistStatus readStoredStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName;
        SharedPreferences playlistManagerPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(playlistManagerPreferences != null)
        {
            if(playlistManagerPreferences.contains(PREFS_PLAYLIST_MANAGER_STATUS))
            {
                statusName = playlistManagerPreferences.getString(PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf needs an exact enum constant name; storeStatus writes name(), so the
                // round trip holds, while any other text throws IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    /*
    * Utility method to see whether the PlaylistManager is currently busy loading or expanding a Playlist.
    */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Reads the persisted status, not the field, so any component with a context can ask
        // without reaching the service instance.
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /*
    * Utility method to see whether the PlaylistManager is currently busy saving or expanding a Playlist.
    */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /*
    * Utility method to see whether the PlaylistManager is currently busy expanding a Playlist.
    */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here so it exists before any onHandleIntent call sends a broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a save in progress is not marked cancelled;
        // otherwise only a pending or running loader is flagged.
        if((status != PlaylistStatus.SAVING) && (loader != null && (loader.isPending() || loader.isRunning())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            // A CANCEL intent also arrives here after onStartCommand and matches none of the
            // branches.
            final String action = intent.getAction();
//-----------------------------------------------------------------------------------------
// Load a file from local storage into a Playlist
//-----------------------------------------------------------------------------------------
            if(LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports busy for the whole load, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Falls back to the 24-hour limit when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE_IN_MILLISECS);
//-----------------------------------------------------------------------------------------
// No filename?  Bad intent
//-----------------------------------------------------------------------------------------
                if(filename == null || "".equals(filename))
                {
                    // Status must be set before broadcastError, which copies the current status
                    // into the broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
//-----------------------------------------------------------------------------------------
// Get the filename, check its age and load it
//-----------------------------------------------------------------------------------------
                else
                {
                    // Returns null on any outcome other than a fresh, successful load, leaving the
                    // reason in status.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
    //-----------------------------------------------------------------------------------------
    // If it has been cancelled, broadcast error and exit
    //-----------------------------------------------------------------------------------------
                    if(cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled())
                    {
                        // Cancellation is checked before the result, so a cancelled run reports
                        // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    //Playlist loaded successfully
                    if(loadedPlaylist != null)
                    {
                        // Also makes this playlist the current one before the broadcast goes out.
                        this.broadcastPlaylistLoaded(loadedPlaylist,filename);
                    }
    //-----------------------------------------------------------------------------------------
    // Not cancelled but no playlist loaded: report the status
    //-----------------------------------------------------------------------------------------
                    else
                    {
                        // No playlist and no cancel flag: reported as PLAYLIST_NOT_LOADED rather
                        // than ERROR.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds the value loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, which also covers a loader that failed without raising an
                        // error.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
//-----------------------------------------------------------------------------------------
// Expand the stored playlist
//-----------------------------------------------------------------------------------------
            else if (EXPAND.equals(action))
            {
                // Set first so isExpanding and isLoadingOrExpanding report busy during the
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist left by an earlier load,
                // expansion or setCurrentPlaylist call.
                Playlist savedPlaylist = getCurrentPlaylist();
                if(savedPlaylist != null)
                {
                    Playlist expandedPlaylist = null;
                    // Captured so the error broadcasts below name the playlist that was being
                    // expanded.
                    String originalPlaylistId = savedPlaylist.id;
                    // Any resource ID missing from the intent defaults to 0.
                    int resid_files = intent.getIntExtra(FILES_RES_ID, 0);
                    int resid_titles = intent.getIntExtra(TITLES_RES_ID, 0);
                    int resid_descriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int resid_types = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(FILENAME);
                    // The save flag is read only for a non-empty name; savePlaylist checks the
                    // name again before writing.
                    if(!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    }
                    // Covers a CANCEL that arrived before expansion started.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    }
                    else if(savedPlaylist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // it runs.
                            expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
                            if (expander != null)
                            {

                                String[] audioUrls = r.getStringArray(resid_files);
                                String[] audioTitles = r.getStringArray(resid_titles);
                                String[] audioDescriptions = r.getStringArray(resid_descriptions);
                                String[] audioTypes = r.getStringArray(resid_types);
                                // Copying these fields lets the expanded playlist keep the
                                // description, start index, shuffle mode and repeat mode of the
                                // one it came from.
                                expander.description = savedPlaylist.description;
                                expander.startIndex = savedPlaylist.startIndex;
                                expander.shuffleMode = savedPlaylist.shuffleMode;
                                expander.repeatMode = savedPlaylist.repeatMode;
                                expandedPlaylist = expander.addTracks(audioUrls, audioTitles, audioDescriptions, audioTypes).build();
                            }
                        }
                    }
                    // Cancellation during addTracks or build takes priority over any built result.
                    if((expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcastPlaylistExpanded also replaces the current playlist, so a later
                        // SAVE writes the expanded one.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if(saveAfterExpanding)
                        {
                            // Status then moves from EXPANDED to SAVING, and on to SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
//------------------------------------------------------------------------------------
// Failure: the playlist could not be expanded
//------------------------------------------------------------------------------------
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    // No current playlist, so the error broadcast carries neither a filename nor a
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
//-----------------------------------------------------------------------------------------
// Save the playlist to a file in local storage
//-----------------------------------------------------------------------------------------
            else if(SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                // savePlaylist turns a null playlist or a missing filename into ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
//-----------------------------------------------------------------------------------------
// This checks and implements the CANCEL intent only
//-----------------------------------------------------------------------------------------
        if(intent != null)
        {
            // onStartCommand runs on the main thread when the intent is delivered, before it is
            // queued, so CANCEL reaches a running operation instead of waiting behind it.
            final String action = intent.getAction();
            if(CANCEL.equals(action))
            {
                this.cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running.
                stopSelf();
            }
        }
        // The superclass still queues the intent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
    /*
    * Set the playlist manager's status and also store its status locally so that it can be retrieved
    * by any instances of the app still running.
    */
    private void setStatus(PlaylistStatus playlistStatus)
    {
        // The field is updated before the preference write so broadcasts sent next carry this
        // status.
        status = playlistStatus;
        Audioplayer_1613033040_2245ea23ac_PlaylistManager.this.storeStatus(PREFS_PLAYLIST_MANAGER_STATUS, playlistStatus);
    }
    /*
    * Replaces the current playlist
    */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        // Called from both success broadcasts; callers in the package can also set it directly.
        currentPlaylist = newCurrentPlaylist;
    }
    /*
    * Broadcast a playlist load
    */
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1613033040_2245ea23ac_PlaylistManager.PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // A null playlist sends nothing and leaves the current playlist unchanged.
        if(loadedPlaylist != null)
        {
            // Replaced before sending, so receivers that call getCurrentPlaylist see the new
            // playlist.
            setCurrentPlaylist(loadedPlaylist);
            broadcastIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.FILENAME, filename);
            broadcastIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.PLAYLIST_ID, loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    /*
    * Broadcast a playlist expanded action
    */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1613033040_2245ea23ac_PlaylistManager.PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if(expandedPlaylist != null)
        {
            // Replaced before sending, for the same reason as in broadcastPlaylistLoaded.
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    /*
    * Broadcast error
    */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1613033040_2245ea23ac_PlaylistManager.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the status field, so callers set the failure status before calling this.
        broadcastIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.STATUS, status.name());
        if(filename != null)
        {
            broadcastIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.FILENAME, filename);
        }
        if(playlistId != null)
        {
            broadcastIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /*
    * Saves the playlist to local storage
    */
    private void savePlaylist(Playlist myPlaylist, String filename)
    {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if(myPlaylist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one holding the playlist to write; onDestroy leaves
            // it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(myPlaylist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                // Reached only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        // Covers both rejected inputs and a save that threw.
        if(!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /*
    * Broadcast a playlist save
    */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1613033040_2245ea23ac_PlaylistManager.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1613033040_2245ea23ac_PlaylistManager.FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /*
    * This saves the current PlaylistStatus for this particular
    * class, using its SharedPreferences Editor.
    */
    private void storeStatus(String name, PlaylistStatus status)
    {
        SharedPreferences playlistManagerPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(playlistManagerPreferences != null)
        {
            SharedPreferences.Editor playlistManagerPreferencesEditor = playlistManagerPreferences.edit();
            if(playlistManagerPreferencesEditor != null)
            {
                playlistManagerPreferencesEditor.putString(name, status.name());
                // commit writes before returning, so readStoredStatus sees the new value as soon
                // as setStatus finishes.
                playlistManagerPreferencesEditor.commit();
            }
        }
    }
}
