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
 * An {@link IntentService} subclass for handling asynchronous playlist management operations
 * such as loading, saving and expanding a playlist.
 */
public class Audioplayer_1613033109_0456d4006d_PlaylistManager extends IntentService {
  /**
   * Intent actions accepted by onHandleIntent; CANCEL_ACTION is also intercepted earlier in
   * onStartCommand.
   */
  private static final String LOAD_ACTION =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager.action.LOAD";
  private static final String EXPAND_ACTION =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager.action.EXPAND";
  private static final String SAVE_ACTION =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager.action.SAVE";
  
  private static final String CANCEL_ACTION =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager.action.CANCEL";
  
  // Broadcast actions
  private static final String PLAYLIST_LOADED =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager"
      + ".broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_EXPANDED =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager"
      + ".broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_NOT_LOADED =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager"
      + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String ERROR_ACTION =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager.broadcast.ERROR";
  private static final String PLAYLIST_SAVED =
      "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager"
      + ".broadcast.PLAYLIST_SAVED";

  // Parameters sent in Intent's extra data.
  private static final String FILENAME_EXTRA =
      "com.prisalix.PlaylistManager.extra.FILENAME";
  private static final String STATUS_EXTRA =
      "com.prisalix.PlaylistManager.extra.STATUS";
  private static final String SAVE_AFTER_EXPANDING_EXTRA =
      "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // Maximum age of the playlist file in milliseconds (defaults to 1 day)
  private static final String MAX_AGE_EXTRA =
      "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 24 * 3,600,000 ms = 86,400,000 ms, one day; used only when a load intent carries no max-age
   * extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600000L;
  // Resource identifiers for array resources representing titles, descriptions, etc.
  private static final String FILES_RES_EXTRA =
      "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_EXTRA =
      "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_EXTRA =
      "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_EXTRA =
      "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // The ID of the loaded playlist
  private static final String PLAYLIST_ID_EXTRA =
      "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
  // The loaded playlist, must be retrievable through getCurrentPlaylist()
  private static Playlist currentPlaylist;
  // The playlist loader, used while loading or saving a playlist
  private volatile Playlist.PlaylistLoader storage;
  // The status of the playlist, persisted between application runs
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static final String STATUS_PREF = "STATUS";
  // Whether this operation is cancelled or not
  private volatile boolean cancelled;
  // Playlist expander
  private volatile Playlist.PlaylistExpander expander;
  // Local broadcast manager, used for all broadcasts.
  private LocalBroadcastManager localBroadcastManager;
  
  public Audioplayer_1613033109_0456d4006d_PlaylistManager() {
    super("Audioplayer_1613033109_0456d4006d_PlaylistManager");
  }
  
  /**
   * The max age is set to 0, and loadPlaylist treats any value of 0 or less as "no age limit", so
   * a playlist built here loads whatever the file's age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LOAD_ACTION, null, context,
                               Audioplayer_1613033109_0456d4006d_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(MAX_AGE_EXTRA, 0L);
    return intent;
  }

  /**
   * Loads a playlist from the given file if the playlist is fresh enough. Stores the current
   * status into playlist preferences (which is persisted between application runs).
   * 
   * @param filename the name of the file that contains{@link Playlist} data
   * @param maxAgeMillisecs maximum age of the playlist file in milliseconds
   * @return the loaded playlist instance or null if it was not loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Returns null on a stale, missing, failed or cancelled load; the status preference shows
    // which.
    Playlist playlist = null;
    try {
      storage = new Playlist.PlaylistLoader();
      if (storage != null) {
        // The time is taken before the load, so the time the load takes is not counted in the
        // file's age.
        long currentTime = System.currentTimeMillis();
        storage.load(this, filename);
        if (!storage.isCancelled() && !storage.hasFailed()) {
          long ageMillisecs = currentTime - storage.timestamp;
          // A negative age means the file timestamp is later than the clock, and such a file
          // counts as stale unless there is no limit. Example: a limit of 86,400,000 with an age
          // of 90,000,000 gives STALE.
          if (maxAgeMillisecs <= 0 || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
            // loaded and is fresh enough
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // loaded but is not fresh enough
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!storage.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, so it survives across runs and can be read without
   * a service instance. Gives UNKNOWN when the key is absent; valueOf throws if the stored name is
   * not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREF)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                                                      PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix() {
    return "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the given playlist to the given file. Stores the current status into playlist
   * preferences (which is persisted between application runs).
   * 
   * @param playlist must not be null
   * @param filename must not be null or empty
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or an empty filename falls through to ERROR_SAVING and the error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Store the playlist reference to the PlaylistLoader, so we can cancel.
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage == null) {
        return;
      }
      try {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Initiate the PLAYLIST_SAVED action with the saved filename
        broadcastPlaylistSaved(filename);
        // The return skips the error path below; an IOException falls through to it.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes to the field and also to preferences, so the static isXxx checks see
   * the same value as the running service.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_PREF, status);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void saveStatus(String pref, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
        "com.prisalix.Audioplayer_1613033109_0456d4006d.PlaylistManager",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(pref, status.name());
        // commit writes synchronously, so the status is on disk before the next step reads it.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status as it is at broadcast time, so setStatus must come before this call.
    broadcastIntent.putExtra(Audioplayer_1613033109_0456d4006d_PlaylistManager.STATUS_EXTRA, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts are sent from onHandleIntent, so the manager must be set here before any intent
    // is handled.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancel any ongoing loading or expanding operations on destroy
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isPending() || storage.isRunning())) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (LOAD_ACTION.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(FILENAME_EXTRA);
      // Without the extra, the one-day default applies; createLoadIntent always sends 0, which
      // means no limit.
      long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
      Playlist playlist = null;
      if (filename != null && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAge);
        // A cancel through onStartCommand may come during the load, so the cancel flags are
        // checked before the result is trusted.
        if (cancelled || (storage != null && storage.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Store the playlist as singleton
          currentPlaylist = playlist;
          broadcastIntent.putExtra(FILENAME_EXTRA, filename);
          broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        } else {
          // couldn't get the playlist, broadcast not-loaded action with current status
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(STATUS_EXTRA, status.name());
          broadcastIntent.putExtra(FILENAME_EXTRA, filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (EXPAND_ACTION.equals(action)) {
      // EXPANDING is persisted first, so isExpanding reports true for the whole operation.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      String playlistId = null;
      Playlist newPlaylist = null;
      if (playlist != null) {
        playlistId = playlist.id;
        // A resource ID of 0 means the extra was absent; getStringArray on 0 throws
        // Resources.NotFoundException.
        final int FILES_RES_ID = intent.getIntExtra(FILES_RES_EXTRA, 0);
        final int TITLES_RES_ID = intent.getIntExtra(TITLES_RES_EXTRA, 0);
        final int DESCRIPTIONS_RES_ID = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
        final int TRACK_TYPES_RES_ID = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // A null filename passes this check, so saving is decided by the boolean extra and
        // savePlaylist rejects the null later.
        final boolean saveAfterExpanding =
            !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources rsrcs = getResources();
          if (rsrcs != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
              String files[] = rsrcs.getStringArray(FILES_RES_ID);
              String titles[] = rsrcs.getStringArray(TITLES_RES_ID);
              String descriptions[] = rsrcs.getStringArray(DESCRIPTIONS_RES_ID);
              String trackTypes[] = rsrcs.getStringArray(TRACK_TYPES_RES_ID);
              // Update the expander with some info from playlist.
              expander.description = playlist.description;
              expander.startIndex = playlist.startIndex;
              expander.shuffleMode = playlist.shuffleMode;
              expander.repeatMode = playlist.repeatMode;
              newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked after the build and before any save, so a cancelled expansion
        // never overwrites the file.
        if (expander != null && expander.isCancelled()) {
          // Expanding was cancelled, so make sure not to save the playlist.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (newPlaylist != null) {
          // The playlist was successfully expanded, so store the expanded one to singleton
          // field, and broadcast the PLAYLIST_EXPANDED action.
          setStatus(PlaylistStatus.EXPANDED);
          // This passes the expanded playlist.
          AudioService.onPlaylistExpanded(newPlaylist);
          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Store the expanded playlist as singleton
            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist.id);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (SAVE_ACTION.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(FILENAME_EXTRA);
      savePlaylist(currentPlaylist, filename);
    } else if (CANCEL_ACTION.equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The cancel is handled on the main thread, so it takes effect while onHandleIntent is still
    // busy on the worker thread.
    if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
      // Cancel any active load, save or expand operation
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stop the service right away, do not wait for other commands.
      stopSelf();
    }
    // The cancel intent is also queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
