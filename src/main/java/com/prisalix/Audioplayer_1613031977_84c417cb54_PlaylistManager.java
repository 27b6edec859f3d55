/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by intents
 * whose action and extra names are built in the static block. Each step records a PlaylistStatus
 * both in the volatile status field and in shared preferences, so other components can query
 * progress through readStatus and the isX helpers without binding. Outcomes go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error) carrying the file name, playlist id or
 * status name. A successful load or expand stores its result in the static currentPlaylist, which
 * the expand and save actions read, so those actions only have input after a load or a
 * setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main thread, which
 * sets a flag and cancels the running loader or expander.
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

public class Audioplayer_1613031977_84c417cb54_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX;
  private static final String ACTION_LOAD;
  private static final String ACTION_EXPAND;
  private static final String ACTION_SAVE;
  private static final String ACTION_CANCEL;
  private static final String ACTION_PLAYLIST_NOT_LOADED;
  private static final String ACTION_PLAYLIST_LOADED;
  private static final String ACTION_PLAYLIST_EXPANDED;
  private static final String ACTION_PLAYLIST_SAVED;
  private static final String ACTION_ERROR;
  private static final String EXTRA_PREFIX;
  private static final String EXTRA_FILENAME;
  private static final String EXTRA_FILES_RES_ID;
  private static final String EXTRA_TITLES_RES_ID;
  private static final String EXTRA_DESCRIPTIONS_RES_ID;
  private static final String EXTRA_TRACK_TYPES_RES_ID;
  private static final String EXTRA_SAVE_AFTER_EXPANDING;
  private static final String EXTRA_PLAYLIST_ID;
  private static final String EXTRA_STATUS;
  private static final String EXTRA_MAX_AGE_MILLISECS;
  private static final long DEFAULT_MAX_AGE_MILLISECS;
  private static final String STATUS_PREFS;
  private static final String STATUS_KEY;
  /**
   * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
   * onStartCommand and onDestroy, hence volatile; savePlaylist also stores its saving loader here.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Set only in onStartCommand; nothing here clears it, so once set it is seen by every later load
   * or expand handled by this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast send its
   * name, so callers set it before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist callers.
   */
  private static Playlist currentPlaylist = null;

  public Audioplayer_1613031977_84c417cb54_PlaylistManager()
  {
    super("Audioplayer_1613031977_84c417cb54_PlaylistManager");
  }

  /**
   * Puts a max age of 0, which loadPlaylist treats as no limit; an intent without the extra gets
   * the one-day default instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613031977_84c417cb54_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null with status explaining why: ERROR_LOADING, STALE or
   * NOT_FOUND; a cancelled loader returns null and leaves the status the caller set. Example:
   * maxAgeMillis 86400000 and a timestamp 90000000 ms old gives an age above the limit, so STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    if ((loadTask = new Playlist.PlaylistLoader()) != null) try
    {
      // A positive maxAgeMillis rejects playlists that are older than that age
      long currentTimeMillis = System.currentTimeMillis();
      loadTask.load(this, fileName);
      if (loadTask.isCancelled() || loadTask.hasFailed())
      {
        if (loadTask.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      long playlistAgeMillis = currentTimeMillis - loadTask.timestamp;
      // A negative age means the stored timestamp is later than now; with a limit set that is also
      // treated as stale.
      if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      Playlist playlist = loadTask.getPlaylist(this);
      // FRESH is recorded before AudioService is handed the playlist.
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // This catch must stay before the IOException one, since FileNotFoundException is a subclass
      // and would otherwise be unreachable.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  // Gets the latest status from the shared prefs
  @SuppressWarnings("hiding")
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // Stays UNKNOWN when the key was never written; persistStatus stores name(), so valueOf maps
    // it back to the same constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS, 0);
    if (settings != null)
      if (settings.contains(STATUS_KEY))
        status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void setStatus(PlaylistStatus stat)
  {
    // Written to both places so the static query methods, which only see shared preferences, match
    // the field.
    status = stat;
    persistStatus(STATUS_KEY, stat);
  }

  private void persistStatus(String key, PlaylistStatus stat)
  {
    SharedPreferences settings = getSharedPreferences(STATUS_PREFS, 0);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(key, stat.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows a
        // setStatus call is sent; its boolean result is ignored.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader in use while SAVING is the one savePlaylist created, so it is left running rather
    // than being marked cancelled when the service is destroyed.
    if ((status != PlaylistStatus.SAVING) && ((loadTask != null) && (loadTask.isRunning() || loadTask.isPending())))
      loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending()))
      expandTask.cancel();
    super.onDestroy();
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // LocalBroadcastManager delivers only to receivers registered inside this app's process.
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Always present, unlike the file name and playlist id, which are added only when non-null.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    boolean isSavedSuccessfully = false;
    // A null playlist, null name or empty name skips the save and falls through to ERROR_SAVING
    // with an error broadcast.
    if ((playlist != null) && (fileName != null) && !"".equals(fileName)) // Parameter check
    {
      setStatus(PlaylistStatus.SAVING);
      if ((loadTask = new Playlist.PlaylistLoader(playlist)) != null) try
      {
        loadTask.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        isSavedSuccessfully = true;
        broadcastPlaylistSaved(fileName);
      }
      catch (IOException e)
      {
        // The exception leaves isSavedSuccessfully false, so the block below reports ERROR_SAVING.
        e.printStackTrace();
      }
    }

    if (!isSavedSuccessfully)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * IntentService calls this on one worker thread, one intent at a time, so the actions never run
   * concurrently with each other.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to the one-day default; an explicit 0 disables the age check.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if ((fileName == null) || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after the load returns, so a cancel that arrived during
          // loading wins even if a playlist was read.
          if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent playlistLoadedIntent = new Intent();
              playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
              playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so a receiver calling getCurrentPlaylist gets the new
              // playlist.
              currentPlaylist = playlist;
              playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
              playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
          }
          else
          {
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND, so receivers
            // can tell why nothing loaded.
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
          setStatus(PlaylistStatus.EXPANDING);
          // Local copy, so a setCurrentPlaylist call during expansion does not change the playlist
          // being expanded.
          Playlist playlistForExpansion = currentPlaylist;
          if (playlistForExpansion != null)
          {
            String sourcePlaylistId = playlistForExpansion.id;
    
            Playlist expandedPlaylist = null;
      
            int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // True only with the flag set and a name other than ""; a null name passes this test
            // and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistForExpansion.id);
              return;
            }
            else if (playlistForExpansion != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander starts from the source id and title; the lines below copy its
                    // description, start index, shuffle and repeat modes so the expanded playlist
                    // keeps them.
                    expandTask = new Playlist.PlaylistExpander(playlistForExpansion.id, playlistForExpansion.title);
                    if (expandTask != null)
                    {
                      // The four arrays come from the resource ids in the intent and are passed to
                      // addTracks in this order.
                      String[] fileNames = resources.getStringArray(fileNamesResId);
                      String[] titles = resources.getStringArray(titlesResId);
                      String[] descriptions = resources.getStringArray(descriptionsResId);
                      String[] trackTypes = resources.getStringArray(trackTypesResId);
    
                      expandTask.description = playlistForExpansion.description;
                      expandTask.startIndex = playlistForExpansion.startIndex;
                      expandTask.shuffleMode = playlistForExpansion.shuffleMode;
                      expandTask.repeatMode = playlistForExpansion.repeatMode;
    
                      expandedPlaylist = expandTask.addTracks(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // As with loading, a cancel seen after expansion overrides any result built.
            if ((expandTask != null) && expandTask.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, sourcePlaylistId);
            }
            else if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the expanded playlist, not the source one.
              AudioService.onPlaylistExpanded(expandedPlaylist);
    
              if (expandedPlaylist != null)
              {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the source playlist, so a later save or expand works on the expanded
                // one.
                currentPlaylist = expandedPlaylist;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
              }
                
              // Runs after the expanded broadcast, so receivers see EXPANDED before SAVED or an
              // error.
              if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, fileName);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, sourcePlaylistId);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
      }
      else if (ACTION_SAVE.equals(action))
      {
          setStatus(PlaylistStatus.SAVING);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
          // ERROR_SAVING.
          savePlaylist(currentPlaylist, fileName);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Nothing to do here. Cancelling is handled in onStartCommand(), which is called before onHandleIntent()
      }
    }
  }

  /* onStartCommand: Called if startService() is used, onBind is called if bindService() is used. A started service must explicitly
   * stop itself by calling stopSelf() or another component can stop it by calling stopService() otherwise the service will continue
   * running until resources are low   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches
    // tasks that onHandleIntent is busy with; the cancel intent is still passed on to super and
    // queued.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loadTask != null)
        loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expandTask != null)
        expandTask.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static
  {
    // Actions and extras use different prefixes, so receivers must match the full strings built
    // here, not one shared prefix.
    ACTION_PREFIX = "com.prisalix.Audioplayer_1613031977_84c417cb54.PlaylistManager.";
    EXTRA_PREFIX = "com.prisalix.PlaylistManager.";
    
    ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day (24 * 60 * 60 * 1000)
    
    // Shared-preferences file name used by both readStatus and persistStatus; they open it with
    // mode 0, Context.MODE_PRIVATE.
    STATUS_PREFS = "com.prisalix.Audioplayer_1613031977_84c417cb54.PlaylistManager";
    STATUS_KEY = "STATUS";
  }

}
