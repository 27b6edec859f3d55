/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * recording each step's status in shared preferences and reporting each outcome by local
 * broadcast. A load reads a file through PlaylistLoader, rejects it if it is too old, hands it to
 * AudioService and stores it in the static currentPlaylist. An expand builds a fuller playlist
 * from currentPlaylist plus four resource string arrays through PlaylistExpander, and can save the
 * result afterwards. A save writes currentPlaylist to a file. Cancel requests act in
 * onStartCommand on the main thread, setting volatile flags that the worker checks after each long
 * step.
 */
package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613032181_19e2f5e8b2_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every instance and thread with no locking; a successful load or
   * expand replaces it, expand reads it as input and save writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Name of the preferences file that holds the persisted status; getPrefix exposes it with a
   * trailing dot.
   */
  private static final String PREFS                  = "com.prisalix.Audioplayer_1613032181_19e2f5e8b2.PlaylistManager";
  private static final String BROADCAST_ACTION_PREFIX = "com.prisalix.Audioplayer_1613032181_19e2f5e8b2.PlaylistManager.broadcast.";
  /**
   * Extras use this shorter prefix rather than the one used by actions and broadcasts, so
   * receivers must read them with these exact keys.
   */
  private static final String EXTRA_PREFIX            = "com.prisalix.PlaylistManager.extra.";
  private static final String PREFS_STATUS            = "STATUS";
  private static final String ACTION_PREFIX           = "com.prisalix.Audioplayer_1613032181_19e2f5e8b2.PlaylistManager.action.";
  private static final String ACTION_LOAD             = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND           = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_CANCEL           = ACTION_PREFIX + "CANCEL";
  private static final String ACTION_SAVE             = ACTION_PREFIX + "SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR               = BROADCAST_ACTION_PREFIX + "ERROR";
  private static final String EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Used only when a load intent has no max-age extra; createLoadIntent always supplies 0, which
   * turns the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS       = 86400000; // 24 hours in milliseconds.
  /**
   * Volatile because onStartCommand and onDestroy on the main thread cancel these while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader   loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only onStartCommand assigns this, and only to true, so it stays set for the rest of this
   * service instance.
   */
  private volatile boolean          cancelled;
  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
   * so it must be set before they run.
   */
  private volatile PlaylistStatus status;
  /**
   * Set in onCreate; every broadcast method assumes it is non-null.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Audioplayer_1613032181_19e2f5e8b2_PlaylistManager()
  {
    super("Audioplayer_1613032181_19e2f5e8b2_PlaylistManager");
    // Held in memory only; nothing is written to preferences until the first setStatus call.
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * A max age of 0 makes loadPlaylist skip the staleness check, so a playlist of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613032181_19e2f5e8b2_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns the playlist only if the load neither failed nor was cancelled and the playlist is not
   * stale; otherwise returns null, with status set to STALE, ERROR_LOADING or NOT_FOUND, or left
   * at LOADING after a cancel so the caller can report it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Kept in the field so a cancel arriving during load can mark this loader cancelled.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before the load, so the age is measured from when the request began.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long playlistLoadTime = loader.timestamp;
          long age = currentTime - playlistLoadTime;

          // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age
          // exceeds the limit, so the result is STALE; a negative age (timestamp in the future) is
          // also treated as stale.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            setStatus(PlaylistStatus.STALE);
          else
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Any component can call this to read the last persisted status; it returns UNKNOWN if none was
   * ever saved, and Enum.valueOf throws IllegalArgumentException if the stored text is not a
   * constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String statusStr;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(PREFS_STATUS))
    {
      statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  public static String getPrefix()
  {
    return PREFS + ".";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
   * otherwise the loader field is replaced with one wrapping the playlist, so a cancel reaches it,
   * while onDestroy leaves it alone during SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Every status change goes through here, so the field and the preference stay in step for
   * readStatus callers.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREFS_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows;
        // this is acceptable on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers call setStatus first; null filename or id leaves
   * that extra out.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts, because an expand can end with a save.
   */
  static boolean isBusySaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // IntentService calls onCreate before handling any intent, so the broadcaster is ready for
    // every broadcast.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader used for a save is not touched; a pending or running load is marked cancelled
    // through its state field.
    if (status != PlaylistStatus.SAVING && loader != null)
    {
      if (loader.isPending() || loader.isRunning())
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // All three sources are checked because a cancel may have landed on another thread at
          // any point during the load.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            Intent initResponse;
  
            if (playlist != null)
            {
              if (playlist != null)
              {
                initResponse = new Intent();
                initResponse.setAction(BROADCAST_PLAYLIST_LOADED);
                initResponse.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting, so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                initResponse.putExtra(EXTRA_FILENAME, filename);
                initResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(initResponse);
              }
            }
            else
            {
              initResponse = new Intent();
              initResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              initResponse.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
              // tell why nothing loaded.
              initResponse.putExtra(EXTRA_STATUS, status.name());
              initResponse.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(initResponse);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist from an earlier load or setCurrentPlaylist.
        Playlist incompletePlaylist = currentPlaylist;
        if (incompletePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = incompletePlaylist.id;
        boolean saveAfterExpanding = false;
        // Callers must supply all four ids; a missing one reads as 0, which
        // Resources.getStringArray cannot resolve.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, so with the flag set, savePlaylist later reports
        // ERROR_SAVING.
        if (!"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
          saveAfterExpanding = true;

        Playlist completedPlaylist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, incompletePlaylist.id);
          return;
        }
        else if (incompletePlaylist != null)
        {
          // Build the full playlist from the resource arrays.
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field so a cancel can reach it; it starts from the incomplete
            // playlist's id and title, then copies its other settings.
            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
            if (expander != null)
            {
              String[] filenameArray = resources.getStringArray(filesResId);
              String[] titleArray = resources.getStringArray(titlesResId);
              String[] descriptionArray = resources.getStringArray(descriptionsResId);
              String[] trackTypeArray = resources.getStringArray(trackTypesResId);
              expander.description = (incompletePlaylist.description);
              expander.startIndex = (incompletePlaylist.startIndex);
              expander.shuffleMode = (incompletePlaylist.shuffleMode);
              expander.repeatMode = (incompletePlaylist.repeatMode);
              completedPlaylist = expander.addTracks(filenameArray,
                titleArray,
                descriptionArray,
                trackTypeArray)
                .build();
            }
          }
        }

        // Checked after build because a cancel can arrive while tracks are being added.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (completedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Passes the completed playlist, which also replaces currentPlaylist below.
          AudioService.onPlaylistExpanded(completedPlaylist);

          if (completedPlaylist != null)
          {
            Intent initResponse = new Intent();
            initResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
            initResponse.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = completedPlaylist;
            initResponse.putExtra(EXTRA_PLAYLIST_ID, completedPlaylist.id);
            broadcaster.sendBroadcast(initResponse);
          }
          // The save runs after the expanded broadcast, so status moves from EXPANDED to SAVING,
          // then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(completedPlaylist, filenameToSave);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // Still forwards the intent, so a cancel is also queued and later reaches the empty cancel
    // branch in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
