/*
 * Runs as an IntentService that loads, expands and saves one playlist at a time, handling queued
 * intents in order on its worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and keeps the result in
 * the static lastPlaylist. EXPAND builds a fuller playlist from four string-array resources on top
 * of lastPlaylist and can save it. SAVE writes lastPlaylist. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, which the static query methods read. Results go out as
 * local broadcasts carrying status, filename and playlist id extras.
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

public class Audioplayer_1613031437_42e26a7397_PlaylistManager extends IntentService
{
  public Audioplayer_1613031437_42e26a7397_PlaylistManager() {
    super("Audioplayer_1613031437_42e26a7397_PlaylistManager");
  }

  /**
   * Actions are compared as exact strings, so at most one branch applies. A null intent or an
   * unmatched action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent param)
  {
    if (param != null) {
      final String str = param.getAction();
      if ("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.action.LOAD".equals(str)) {
        // LOADING is stored first, so isLoading reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);

        String str1 = param.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
        // default maximum age is one day
        long l = param.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // For a null filename, broadcastError skips the null value, so the ERROR broadcast carries
        // only the status; an empty filename is sent as the empty string.
        if ((str1 == null) || ("".equals(str1))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str1, null);
        }
        else {
          // loadPlaylist sets the status itself and returns null for every outcome other than a
          // fresh playlist.
          Playlist localPlaylist3 = loadPlaylist(str1, l);

          // The cancel flag is set on the main thread by onStartCommand and checked only after the
          // load returns, so a cancel that arrives mid-load still suppresses the LOADED broadcast.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str1, null);

            return;
          }
          else
          {
            // A loader marked CANCELLED by onStartCommand or onDestroy also ends the load as
            // cancelled.
            if ((this.playlistStore != null) && (this.playlistStore.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(str1, null);

              return;
            }
            if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(str1, null);

              return;
            }
            if (localPlaylist3 != null)
            {
              if (localPlaylist3 != null) {
                Intent localIntent3 = new Intent();
                localIntent3.setAction("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent3.addCategory("android.intent.category.DEFAULT");
                // lastPlaylist changes only on a successful load, and that is what EXPAND and SAVE
                // work on later.
                lastPlaylist = localPlaylist3;
                localIntent3.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", str1);
                localIntent3.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
                this.broadcastManager.sendBroadcast(localIntent3);
              }
              return;
            } else {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // Carries whatever status loadPlaylist left behind, for example STALE when the file
              // was older than the maximum age.
              localIntent2.putExtra("com.prisalix.PlaylistManager.extra.STATUS", this.status.name());
              localIntent2.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", str1);

              this.broadcastManager.sendBroadcast(localIntent2);

              return ;
            }
          }
        }
      }  
      if ("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist localPlaylist = lastPlaylist;
        // EXPAND needs a prior LOAD or setCurrentPlaylist; with neither it ends as
        // ERROR_EXPANDING, and the broadcast has no filename or id.
        if (localPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

          return;
        }
        String str2 = localPlaylist.id;

        // All four resource ids are read, because addTracks takes the four arrays together.
        int filesResId = param.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = param.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = param.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = param.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = param.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
        boolean savePlaylist = false;
        // A null fileName also passes this check; savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(fileName)) && (param.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        {
          savePlaylist = true;
        }

        Playlist expandedPlaylist = null;

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist.id);

          return;
        }
        else if (localPlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // The expander is stored in the field before tracks are added, so onStartCommand or
            // onDestroy can cancel it while addTracks and build run.
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(filesResId);
              String[] arrayOfString2 = localResources.getStringArray(titlesResId);
              String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
              String[] arrayOfString4 = localResources.getStringArray(trackTypesResId);

              // Copies playback settings from the loaded playlist, so the expanded one keeps its
              // start index, shuffle, repeat and description.
              this.playlistExpander.startIndex = localPlaylist.startIndex;
              this.playlistExpander.shuffleMode = localPlaylist.shuffleMode;
              this.playlistExpander.description = localPlaylist.description;
              this.playlistExpander.repeatMode = localPlaylist.repeatMode;

              expandedPlaylist = this.playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }

        // Checked again after build because a cancel can arrive during it; the built result is
        // then dropped and lastPlaylist is left unchanged.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);

          return;
        }

        if (expandedPlaylist != null)
        {
          // EXPANDED is stored before the save below, which then moves the status to SAVING and
          // then SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);

          // The listener is given the expanded playlist, and lastPlaylist is replaced by
          // the expanded one just below.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            lastPlaylist = expandedPlaylist;
            localIntent1.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent1);
          }

          if (savePlaylist)
          {
            // The save runs on the same worker thread, so the next queued intent waits for it.
            savePlaylist(expandedPlaylist, fileName);

            return;
          }

          return;
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
          return;
        }

      }
      if ("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);

        // If no playlist is current or the filename is null or empty, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(lastPlaylist, param.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME"));
        return;
      }

      if ("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.action.CANCEL".equals(str))
      {
        // onStartCommand has already applied the cancel, so reaching the queue adds nothing.
        return;
      }
    }
  }

  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared by every instance and outlives a stopped service.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the loader for a load and is replaced by a new loader for each save.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Written on the main thread and read on the worker thread; nothing here resets it once it is
   * set.
   */
  private volatile boolean cancelled;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, so every broadcast method can rely on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // a save in progress is left to finish
    if (this.status != PlaylistStatus.SAVING)
    {
      // Only a loader that is pending or running is marked CANCELLED.
      if ((this.playlistStore != null) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())))
      {
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // The expander is cancelled whatever the status, even during a save.
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
    {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // the cancel action is handled here, ahead of the queued intents
    if ((paramIntent != null) && ("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Set before stopSelf, so the worker sees it at its next check.
      this.cancelled = true;

      if (this.playlistStore != null)
      {
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null)
      {
        this.playlistExpander.cancel();
      }

      stopSelf();
    }

    // The cancel intent is still passed to the superclass, so it is queued like any other.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // Each load gets a new loader, and it is published before load starts so a cancel can reach
    // it.
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist localObject = null;

    if (this.playlistStore != null) {
      try {
        // The start time is taken before load, so the time spent loading does not count toward the
        // file's age.
        long begin = System.currentTimeMillis();

        this.playlistStore.load(this, paramString);

        // A cancel without a failure leaves the status at LOADING; the caller then sees
        // isCancelled and sets CANCELLED_LOADING.
        if ((this.playlistStore.isCancelled()) || (this.playlistStore.hasFailed()))
        {
          if (this.playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }

        // a maximum age of zero or less accepts any age
        long age = begin - this.playlistStore.timestamp;
        // Example: with a maximum age of 86400000 and a file stamped 90000000 ms before begin, age
        // is 90000000, which is over the limit, so the result is STALE. A timestamp later than
        // begin gives a negative age and is also STALE.
        if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        // FRESH is set only after getPlaylist returns. If it throws, the status becomes ERROR_LOADING
        // or NOT_FOUND.
        localObject = this.playlistStore.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);

        // AudioService hears about the playlist before the caller sends the LOADED broadcast.
        AudioService.onPlaylistLoaded(localObject);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return localObject;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty name skips straight to ERROR_SAVING with the name it was
    // given.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // While the status is SAVING, onDestroy leaves this loader alone.
      this.playlistStore = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistStore == null)
      {
        return;
      }
      try
      {
        this.playlistStore.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        // The return skips the error path below; an IOException falls through to it.
        broadcastPlaylistSaved(paramString); return;
      }
      catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", paramString);

    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Callers set the status just before calling, so the broadcast reports the reason for the
    // error.
    localIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) localIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null) localIntent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", paramString2);

    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;

    // The stored copy is what the static queries read, even from another context.
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    // Mode 0 is private mode, and commit writes synchronously on the calling thread.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager", 0);
    if (localSharedPreferences == null)
    {
      return;
    }
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor != null) {
      localEditor.putString(paramString, paramPlaylistStatus.name());
      localEditor.commit();
    }
  }

  private static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    // UNKNOWN is returned when no status has ever been stored.
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager", 0);
    if ((localSharedPreferences != null) && 
      (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus1 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    }

    return localPlaylistStatus1;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // Reads the last stored status, so it can report true after the service has stopped. EXPANDING
    // counts as loading here, and isBusy counts SAVING and EXPANDING.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isBusy(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    // An explicit intent aimed at this service.
    Intent localIntent = new Intent("com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1613031437_42e26a7397_PlaylistManager.class);

    localIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 means a playlist loaded through this intent is never STALE.
    localIntent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return localIntent;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    // Lets other code supply the playlist that EXPAND and SAVE use without a LOAD.
    lastPlaylist = paramPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return lastPlaylist;
  }

  public static String getActionPrefix()
  {
    // Every action and broadcast name above starts with this prefix, for example prefix plus
    // "broadcast.PLAYLIST_LOADED". Extra keys use a different prefix.
    return "com.prisalix.Audioplayer_1613031437_42e26a7397.PlaylistManager.";
  }

}
