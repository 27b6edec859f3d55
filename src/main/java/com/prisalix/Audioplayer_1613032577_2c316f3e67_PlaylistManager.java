/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on at once in onStartCommand on the main thread, which flags the
 * service and cancels the loader or expander held in volatile fields. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so readStatus and the
 * is...OrExpanding helpers can poll progress from any context. Loads and expansions publish their
 * result in the static currentPlaylist, which ACTION_SAVE writes out, so a save or an expand
 * depends on an earlier load or setCurrentPlaylist call. Outcomes go out as local broadcasts
 * carrying filename, playlist ID or status extras.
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
 * <code>IntentService</code> para gestionar las peticiones de acceso a los archivos de listas de reproducción.
 * <p>
 * Admite cuatro tipos de solicitudes, indicadas mediante su <em>intent action</em> correspondiente:<br>
 * <ul>
 * <li/><strong><code>ACTION_LOAD</code></strong>: carga un objeto <code>Playlist</code> desde un archivo
 * local, descartándolo si es más antiguo que la edad máxima indicada.<br>
 * Al terminar, notifica su éxito o fracaso mediante <em>broadcast</em> interno.<br>
 * <li/><strong><code>ACTION_EXPAND</code></strong>: expande la lista de reproducción actual con los ficheros,
 * títulos, descripciones y tipos de pista de los recursos indicados y, si se solicita, la guarda después.<br>
 * Al terminar, notifica su éxito o fracaso mediante <em>broadcast</em> interno.<br>
 * <li/><strong>ACTION_SAVE</strong>: guarda la lista de reproducción actual en el archivo indicado.<br>
 * <li/><strong>ACTION_CANCEL</strong>: cancela la operación en curso y detiene el servicio.
 * </ul>
 * <p>
 * El estado de cada operación se guarda en las preferencias compartidas.
 */
public class Audioplayer_1613032577_2c316f3e67_PlaylistManager extends IntentService {

  private static final String PREFIX = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.";
  /**
   * Preferences file and its single key holding the name of the last PlaylistStatus; saveStatus
   * writes it and readStatus reads it, so the status outlives the service instance.
   */
  private static final String PREFERENCES_NAME = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.prisalix.Audioplayer_1613032577_2c316f3e67.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Builds an explicit ACTION_LOAD intent. Because it stores a max age of 0, onHandleIntent's
   * 24-hour default never applies to intents made here, and a saved file is accepted whatever its
   * age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613032577_2c316f3e67_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Sin límite de antigüedad.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads through a fresh PlaylistLoader kept in storage, so onStartCommand and onDestroy can
   * cancel it mid-load. Returns the playlist only when it is fresh, and otherwise sets STALE,
   * NOT_FOUND or ERROR_LOADING. A load cancelled without failing leaves the status unchanged and
   * returns null.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;
    
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // The clock is read before load, so the age is measured from the start of the load.
        long fileDate = System.currentTimeMillis();
        storage.load(this,filename);
  
        if (!storage.isCancelled() && !storage.hasFailed()) {
          // Antigüedad del archivo cargado.
          fileDate -= storage.timestamp;
          
          // Example: a file saved two hours ago gives 7,200,000 ms, within the 86,400,000 ms
          // default, so it is FRESH. A timestamp in the future makes the age negative and
          // therefore STALE, unless maxAge is 0 or less, which disables the check.
          if (maxAge<=0L || (fileDate>=0L && fileDate<=maxAge)) {
            result = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent decides whether a cancel voids the
            // load.
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
          
        } else if (storage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }
  
  /**
   * Returns UNKNOWN until some status has been saved. A stored string that is not a PlaylistStatus
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
    if (sharedPreferences!=null && sharedPreferences.contains(KEY_STATUS)) {
      result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * These checks read the persisted value, so they reflect the last status written by setStatus,
   * whichever service instance wrote it.
   */
  static boolean isExpanding(ContextWrapper listener) {
    return PlaylistStatus.EXPANDING == readStatus(listener);
  }

  static boolean isLoadingOrExpanding(ContextWrapper listener) {
    PlaylistStatus status = readStatus(listener);
    return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status); 
  }

  static boolean isSavingOrExpanding(ContextWrapper listener) {
    PlaylistStatus status = readStatus(listener);
    return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
  }

  /**
   * Shared by every caller and service instance in the process; load and expand replace it, and
   * save reads it.
   */
  private static Playlist currentPlaylist = null;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Mirrors the persisted status. broadcastError and the NOT_LOADED broadcast read this field, so
   * setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
   * hence volatile.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander builder;

  /**
   * Set by ACTION_CANCEL and not reset anywhere here, so later load and expand intents handled by
   * this instance end as cancelled.
   */
  private volatile boolean cancelled; 

  public Audioplayer_1613032577_2c316f3e67_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audioplayer_1613032577_2c316f3e67_PlaylistManager");
  }

  /**
   * Keeps field and preferences in step; the synchronous commit in saveStatus means readStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(KEY_STATUS,status);
  }

  /**
   * A null playlist or a null or empty filename ends with ERROR_SAVING. Otherwise the playlist is
   * wrapped in a new PlaylistLoader held in storage, written, and SAVED or, on IOException, ERROR
   * is broadcast. Holding it in storage while the status is SAVING lets onDestroy leave the write
   * alone.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      storage = new Playlist.PlaylistLoader(playlist);
      if (storage != null) {
        try {
          storage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * commit writes before returning, so each status step is on disk before the worker moves on.
   */
  private void saveStatus(String keyBase, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
    if (sharedPreferences!=null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor!=null) {
        editor.putString(keyBase,status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Reports the status field as the reason; filename and id are added only when non-null, so
   * receivers must cope with either being absent.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
    if (id!=null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
    broadcaster.sendBroadcast(intent);
  }
  
  private LocalBroadcastManager broadcaster;

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every broadcast path uses it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // La carga en curso se cancela salvo durante un guardado; la expansión en curso, siempre.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
      storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // Intents reach this method one at a time on the worker thread, in the order they were
    // started.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Por defecto, 24 horas.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename,maxAge);
          // Even a successful load is discarded if a cancel arrived meanwhile. The playlist is
          // then not published, although loadPlaylist may already have set FRESH and passed it to
          // AudioService.
          if (!cancelled && (storage == null || !storage.isCancelled()) &&
              (builder == null || !builder.isCancelled())
             ) {
            if (playlist != null) {
              if (playlist != null) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Se actualiza el playlist "publicado".
                setCurrentPlaylist(playlist);
                // Se informa del nombre de archivo y del ID de playlist del nuevo playlist al receptor.
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(bcIntent);
              }
            } else {
              Intent bcIntent = new Intent();
              bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status names why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
              bcIntent.putExtra(EXTRA_STATUS, status.name());
              bcIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(bcIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion starts from the published playlist; with none, it fails at once with
        // ERROR_EXPANDING and no playlist ID.
        Playlist original = getCurrentPlaylist();
        String origId = (original!=null ? original.id : null);
        if (original == null) {
          playlist = null;
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, origId);
        } else {
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int serialsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename passes this test; savePlaylist then ends with ERROR_SAVING after
          // the EXPANDED broadcast.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Resources resources;
          // A cancel received before the expander exists ends the request here without building
          // anything.
          if ((cancelled)) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origId);
            return;
          } else if (original != null && (resources = getResources()) != null) {
            // Se genera la lista expandida a partir de la lista original.
            builder = new Playlist.PlaylistExpander(original.id, original.title);
            if (builder != null) {
              // Each of the four IDs must name a string array resource; each defaults to 0 when
              // its extra is absent.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] authors = resources.getStringArray(descriptionsResId);
              String[] serials = resources.getStringArray(serialsResId);
              // Settings the constructor does not take are copied so the expanded list keeps the
              // original's start index, shuffle, repeat and description.
              builder.startIndex = original.startIndex;
              builder.shuffleMode = original.shuffleMode;
              builder.description = original.description;
              builder.repeatMode = original.repeatMode;
              playlist = builder.addTracks(files, titles, authors, serials).build();
            }
          }
          // Checked after build, so a cancel arriving during addTracks or build discards the
          // result.
          if (builder != null && builder.isCancelled()) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // This receives the expanded playlist, which is also published through
              // setCurrentPlaylist.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Se actualiza el playlist "publicado".
                setCurrentPlaylist(playlist);
                // Se informa del ID del nuevo playlist al receptor.
                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(bcIntent);
              }
              // Saving follows the EXPANDED broadcast, so receivers get that first and then SAVED
              // or ERROR.
              if (saveAfterExpanding) savePlaylist(playlist,filename);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, origId);
            }
          }
        }
        
        
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds now; the cancelled flag is not consulted on this
        // path.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // La cancelación se gestiona en onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy. The intent is still passed on to super and later reaches
    // onHandleIntent, which does nothing with it.
    if (intent != null &&
        ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (builder != null) {
        builder.cancel();
      }
      // stopSelf asks for destruction, after which onDestroy cancels any loader or expander still
      // pending or running.
      stopSelf(); 
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the package-qualified prefix of this class's names.
   */
  public static String getPrefix() {
    return PREFIX;
  }
  
}
