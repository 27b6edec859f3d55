/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time. It reports each outcome as a local broadcast and records progress in a SharedPreferences
 * status, so other components can poll it through the static readers without a service instance. A
 * loaded or expanded playlist goes into the static currentPlaylist, which later expand and save
 * requests build on. Cancel requests are handled in onStartCommand on the main thread while the
 * worker may be busy: it sets a volatile flag and cancels the active loader or expander, and
 * onHandleIntent checks for this after the work returns.
 */
package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService
{
   /**
    * Every action and broadcast name starts with this prefix; getActionPrefix exposes it so
    * receivers can build matching filters.
    */
   private static final String ACTION_PREFIX                   = "com.prisalix.Audioplayer_1613031267_80922e5372.PlaylistManager.";
   private static final String PREF_KEY_STATUS                 = "STATUS";
   private static final String PREF_FILE_NAME                  = "com.prisalix.Audioplayer_1613031267_80922e5372.PlaylistManager";
   private static final String ACTION_LOAD_PLAYLIST            = ACTION_PREFIX + "action.LOAD";
   private static final String RECEIVER_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String RECEIVER_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String RECEIVER_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String RECEIVER_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String RECEIVER_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";
   private static final String ACTION_EXPAND_CURRENT_PLAYLIST  = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE_CURRENT_PLAYLIST    = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL_EXPAND_OR_LOAD    = ACTION_PREFIX + "action.CANCEL";
   private static final String EXTRA_FILENAME                  = "com.prisalix.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_STATUS                    = "com.prisalix.PlaylistManager.extra.STATUS";
   private static final String EXTRA_PLAYLIST_ID               = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID              = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID             = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS         = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Static, so the playlist outlives each service instance within the process and is shared with
    * setCurrentPlaylist and getCurrentPlaylist callers.
    */
   private static         Playlist              currentPlaylist;
   /**
    * Volatile because the worker thread writes it while onDestroy and broadcastError read it; the
    * same value is mirrored into preferences by setStatus.
    */
   private volatile       PlaylistStatus        status                  = PlaylistStatus.UNKNOWN;
   /**
    * Kept in a field rather than a local so onStartCommand and onDestroy can cancel a load or save
    * that is still running on the worker thread.
    */
   private volatile       Playlist.PlaylistLoader loader;
   private volatile       Playlist.PlaylistExpander expander;
   /**
    * Written only by onStartCommand on the main thread and read by the worker in onHandleIntent,
    * hence volatile.
    */
   private volatile       boolean cancelled;
   /**
    * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
    * use it.
    */
   private LocalBroadcastManager broadcaster = null;


   public AudioplayerPlaylistManager()
   {
      // IntentService uses this string to name its worker thread.
      super("Audioplayer_1613031267_80922e5372_PlaylistManager");
   }


   /**
    * Builds an explicit load request with a maximum age of 0, which loadPlaylist treats as no age
    * limit, so a saved playlist of any age is accepted.
    */
   static Intent createLoadIntent(Context packageContext, String filename)
   {
      Intent result = new Intent(ACTION_LOAD_PLAYLIST, (Uri)null, packageContext, AudioplayerPlaylistManager.class);
      result.putExtra(EXTRA_FILENAME, filename);
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
      return result;
   }


   /**
    * Returns the loaded playlist, or null when the file is missing, loading failed, the data is
    * too old, or the loader was cancelled. A cancelled load leaves the status at LOADING for the
    * caller to resolve. With maxAgeMillisecs 86400000 and a file stamped 90000000 ms before the
    * call, age exceeds the limit, so the status becomes STALE and null is returned. A future
    * timestamp gives a negative age, which is rejected whenever a limit is set.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      loader = new Playlist.PlaylistLoader();

      Playlist result = null;

      if (loader != null)
      {
         try
         {
            // The clock is read before loading, so age is measured from the start of the request.
            long current = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long age = current - loader.timestamp;
               if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
               {
                  result = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the new playlist here, before onHandleIntent stores
                  // it and broadcasts.
                  AudioService.onPlaylistLoaded(result);
               }
               else
                  setStatus(PlaylistStatus.STALE);
            }
            else if (loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException fnfe)
         {
            // This catch must come before the IOException catch, since FileNotFoundException is a
            // subclass and would otherwise go unreported as NOT_FOUND.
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
    * Reads the persisted status rather than the instance field, so any context can ask even when
    * no service instance is alive.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * Yields UNKNOWN when no status has been stored yet; Enum.valueOf throws
    * IllegalArgumentException if the stored text is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
      PlaylistStatus result = defaultValue;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
         result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, defaultValue.name()));
      return result;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }


   /**
    * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
    * broadcasts an error. Setting SAVING first also keeps onDestroy from cancelling the loader
    * mid-save.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // If everything is in order, save:
      if ((playlist != null) && (filename != null) && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // The playlist is wrapped in a loader because the loader does the writing, and the field
         // assignment lets the save be observed by onDestroy.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }

      }
      else
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Keeps the field and the preference in step: the field feeds broadcasts and onDestroy, and the
    * preference feeds the static status readers.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatusPref(PREF_KEY_STATUS, newStatus);
   }

   private void saveStatusPref(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, value.name());
            // commit writes before returning, so any broadcast sent afterwards is seen alongside
            // the new stored status.
            editor.commit();
         }
      }
   }

   private void broadcastSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(RECEIVER_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   /**
    * The status extra comes from the field, so callers must call setStatus before this to report
    * the right reason.
    */
   private void broadcastError(String filename, String playlistID)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(RECEIVER_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistID != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      broadcaster.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Cancels an in-flight load or expansion when the service is torn down; a save in progress
      // is left to finish.
      if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         Playlist playlist;
         final String action = intent.getAction();
         if (ACTION_LOAD_PLAYLIST.equals(action))
         {
            // LOADING is persisted before any work, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means a one-day limit; createLoadIntent always supplies 0 instead.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Check if a pending cancellation request is still to be processed:
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
               {
                  // Cancelled:
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist == null)
               {
                  // Failed or stale:
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(RECEIVER_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Receivers tell the reason apart by this status, for example STALE, NOT_FOUND
                  // or ERROR_LOADING as set in loadPlaylist.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcaster.sendBroadcast(broadcastIntent);
               }
               else
               {
                  // A playlist has successfully been loaded:
                  if (playlist != null)
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(RECEIVER_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before broadcasting, so a receiver calling getCurrentPlaylist gets
                     // the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
            }
         }
         else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action))
         {
            // Expansion builds a new playlist from four string-array resources named in the
            // intent, keeping the current playlist's identity and settings.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist origPlaylist = getCurrentPlaylist();
            String filename = null;
            String playlistID = null;
            boolean save = false;
            playlist = null;

            if (origPlaylist != null)
            {
               playlistID = origPlaylist.id;

               int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag and a filename that is not empty; a null filename passes
               // this test, and savePlaylist then rejects it with ERROR_SAVING.
               save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // A cancel that arrived before expansion began stops here, before any resources are
               // read.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylist.id);
                  return;
               }
               else if (origPlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResourceID);
                        String[] titles = resources.getStringArray(titlesResourceID);
                        String[] descriptions = resources.getStringArray(descriptionsResourceID);
                        String[] types = resources.getStringArray(typesResourceID);
                        // Copies playback settings from the original so the expanded playlist
                        // keeps its description, start index, shuffle and repeat modes.
                        expander.description = origPlaylist.description;
                        expander.startIndex = origPlaylist.startIndex;
                        expander.shuffleMode = origPlaylist.shuffleMode;
                        expander.repeatMode = origPlaylist.repeatMode;
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                     }
                  }
               }
               // Checked again because the expander may be cancelled while addTracks runs.
               if ((expander != null) && expander.isCancelled())
               {
                  // Cancelled:
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null)
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(RECEIVER_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Updated before the broadcast so receivers see the expanded playlist through
                     // getCurrentPlaylist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
                  // The save runs after the EXPANDED broadcast, so a SAVED or save-error broadcast
                  // always follows it.
                  if (save)
                     savePlaylist(playlist, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistID);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(AudioplayerPlaylistManager.currentPlaylist, filename);
         }
         else if (ACTION_CANCEL_EXPAND_OR_LOAD.equals(action))
         {
            // The "cancelled" flag is set by onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread before the intent is queued, so a cancel takes effect while the
      // worker is still busy; the cancel intent is still queued and then does nothing in
      // onHandleIntent.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL_EXPAND_OR_LOAD.equals(action))
         {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            // Asks the service to stop, which leads to onDestroy and its cleanup of any running
            // loader or expander.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
