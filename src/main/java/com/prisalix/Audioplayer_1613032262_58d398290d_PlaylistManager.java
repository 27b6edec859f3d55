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
 * Background service that loads, expands and saves playlists.
 * The result of each operation is sent as a local broadcast intent, and the current
 * status is kept in shared preferences so it can be queried later.
 */
public class Audioplayer_1613032262_58d398290d_PlaylistManager extends IntentService {
	
	/**
	 * The playlist currently held by the service.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Loader of the current load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Keeps track of the expanding state.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set to true when a cancel intent is received. Signals that the result of the current
	 * operation should be discarded.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current status of the playlist service. Always has a value, starting with UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Local broadcast manager used to notify the playlist loading, expansion and
	 * saving status.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	public Audioplayer_1613032262_58d398290d_PlaylistManager() {
		super("Audioplayer_1613032262_58d398290d_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(final Context contextWrapper, 
			String itemfile) {
		
		// Setting the component class makes this an explicit intent, so only this service handles
		// the LOAD action.
		Intent intent = new Intent("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.action.LOAD", null, 
				contextWrapper, Audioplayer_1613032262_58d398290d_PlaylistManager.class);
		
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", itemfile);
		
		// A max age of 0 turns off the age check in loadPlaylist, which only checks when maxAge is
		// positive; omitting the extra would give the 24-hour default in onHandleIntent.
		intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	 		
	/**
	 * Loads the playlist from the given file. Returns null if it could not be loaded,
	 * was cancelled or is older than maxAge (when maxAge is positive).
	 */
	private Playlist loadPlaylist(String itemfile, long maxAge) {
		
		Playlist playlist = null;
		
		// The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
		// while load or getPlaylist runs on the worker thread.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			
			// The time is taken before loading the file, so time spent in load is not counted in
			// the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, itemfile);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				
				// See if we need to check its age
				long msecsSinceModified = now - loader.timestamp;
				// A modification time in the future gives a negative age and is treated as stale.
				// For example, with maxAge 86400000 (24 hours), a file modified 90000000 ms ago is
				// stale.
				if (maxAge > 0 && (msecsSinceModified < 0 
						|| msecsSinceModified > maxAge)) {
					
					// Too old, or last modified date ahead of now
					setStatus(PlaylistStatus.STALE);
					// playlist is still null here, so callers see a stale file the same way as a
					// failed load.
					return playlist;
				}
				
				// If the file opens but the loader reports cancelled, no status is set and the
				// status stays LOADING; a failed loader sets ERROR_LOADING.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Reads the last saved status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
			.getSharedPreferences("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager", Context.MODE_PRIVATE);
		// If the key is missing, the result is UNKNOWN. A stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			
			String val = prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(val);
		}
		return result;
	}
	
	
	/***
	 * 
	 * @return The action prefix common to all broadcast intents sent by the service.
	 */
	public static String getActionPrefix() {
		return "com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.";
	}

	
	/**
	 * Sets the playlist held by the service.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	
	/**
	 * Saves the playlist into the given file.
	 * A broadcast intent is sent to notify the operation result.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, 
			String filename) {
		
		// An empty or null filename is rejected before a loader is created, and the error
		// broadcast then carries no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			
			// Error saving: no playlist or filename empty or null
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the field, so a later cancel marks this save loader, not a previous
			// load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify success
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				
				// Error saving
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}	
	
	
	/**
	 * The field and the shared preference are updated together, so the static is*() queries from
	 * other components see the same status as this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	
	/*
	 * Sends an intent with the following information:
	 * - filename: the saved file name
	 */
	private void broadcastPlaylistSaved(String filename) {
		
		Intent result = new Intent();
		result.setAction("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.broadcast.PLAYLIST_SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", 
				filename);
		
		broadcastManager.sendBroadcast(result);
	}

	
	/**
	 * Saves the loading/expansion status in the preferences, so its state can be
	 * queried later.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before any broadcast that follows it.
				editor.commit();
			}
		}
	}

	
	/*
	 * Sends an error intent with the following information:
	 * - status: the current status
	 * - filename: the file name, if any
	 * - playlist ID: the Id of the playlist, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent result = new Intent();
		result.setAction("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must be called before broadcastError for
		// receivers to get the right error kind.
		result.putExtra("com.prisalix.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			
			result.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			
			result.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(result);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * These checks read the stored status, not the field, so they work without a service instance.
	 * They can report a stale state if the process died mid-operation.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		
		// Stop running operations if the service is being destroyed
		if (this.status != PlaylistStatus.SAVING) {
		
			if (loader != null && (loader.isPending() || loader.isRunning())) {

				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			
			return;
		}

		final String action = intent.getAction();
		if ("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.action.LOAD".equals(action)) {
			
			this.setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
			// If the caller gives no max age, files older than 24 hours (86400000 ms) are treated
			// as stale.
			long maxAge = intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					1000L * 60 * 60 * 24); // 24 hours

			if (filename == null || "".equals(filename)) {
				
				// error loading non-specified playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {

				Playlist playlist = loadPlaylist(filename, maxAge);
				// The cancel flags are checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
				if (this.cancelled 
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					
					// user cancelled - notify cancellation
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist == null) {

					// Notify the playlist could not be loaded
					Intent result = new Intent();
					result.setAction("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					result.putExtra("com.prisalix.PlaylistManager.extra.STATUS", this.status.name());
					result.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", 
						filename);
					
					broadcastManager.sendBroadcast(result);
					return;
				}
				
				if (playlist != null) {

					final String playlistId = playlist.id;

					// Notify playlist was loaded
					Intent result = new Intent();
					result.setAction("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.broadcast.PLAYLIST_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The static current playlist is replaced only after a successful load, so
					// EXPAND and SAVE intents that come later use it.
					currentPlaylist = playlist;
					result.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", 
						filename);
					result.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", 
						playlistId);
					
					broadcastManager.sendBroadcast(result);
				}		
			}
		}
		else if ("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.action.EXPAND".equals(action)) {
			
			this.setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			String playlistId = null;
			Playlist cachedPlaylist = Audioplayer_1613032262_58d398290d_PlaylistManager.currentPlaylist;
			if (cachedPlaylist != null) {
				
				playlistId = cachedPlaylist.id;
			
				// Resource IDs default to 0. getStringArray then throws
				// Resources.NotFoundException for a missing extra, which is not caught here.
				int audioFilesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
				int audioTitlesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
				int audioDescriptionsResId =
						intent.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int audioTypesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. In that case savePlaylist reports
				// ERROR_SAVING instead of saving.
				boolean expandAndSave = 
						(! "".equals(filename))
						&& intent.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
				
				// The cancelled flag is set by onStartCommand on the main thread. A cancel can
				// arrive only before this check or during expansion.
				if (this.cancelled) {

					// user cancelled - notify cancellation
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cachedPlaylist.id);
					return;
				}
				else if (cachedPlaylist != null) {
					
					Resources res = this.getResources();
					if (res != null) {
						
						expander = new Playlist.PlaylistExpander(cachedPlaylist.id, 
								cachedPlaylist.title);
						if (expander != null) {
							String[] urls = res
									.getStringArray(audioFilesResId);
							String[] titles = res
									.getStringArray(audioTitlesResId);
							String[] descriptions 
								= res.getStringArray(audioDescriptionsResId);
							String[] trackTypes
								= res.getStringArray(audioTypesResId);
							
							expander.startIndex = cachedPlaylist.startIndex;
							expander.shuffleMode = cachedPlaylist.shuffleMode;
							expander.description = cachedPlaylist.description;
							expander.repeatMode = cachedPlaylist.repeatMode;
							playlist = expander.addTracks(urls, titles, 
									descriptions, trackTypes).build();
						}
					}	
				}
					
				if ((expander != null && expander.isCancelled())) {

					// user cancelled - notify cancellation
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					
					this.setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told about the expanded playlist, and only then is the
					// static field set to the expanded copy.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {

						Intent result = new Intent();
						result.setAction("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						result.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", 
							playlist.id);
						
						broadcastManager.sendBroadcast(result);
					}
					
					// The save runs only after the PLAYLIST_EXPANDED broadcast, so receivers are
					// told about expansion before the save result.
					if (expandAndSave) {
						
						// save the expanded copy into a file
						savePlaylist(playlist, filename);
					}
				}
				else {

					// Send an error broadcast message
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				
				// error expanding null playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.action.SAVE".equals(action)) {

			this.setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = Audioplayer_1613032262_58d398290d_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.action.CANCEL".equals(action)) {
			
			// Cancellation is handled in onStartCommand.
		}

	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread, while onHandleIntent runs queued intents one at
		// a time on a worker thread. Handling cancel here lets it stop the operation already in
		// progress instead of waiting in the queue.
		if (intent != null && "com.prisalix.Audioplayer_1613032262_58d398290d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			cancelled = true;
			if (loader != null) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				
				expander.cancel();
			}
			
			// stopSelf() triggers onDestroy, which cancels the loader and expander again. The
			// flags set just above make the running operation report cancellation.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	
}
