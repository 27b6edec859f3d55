/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through a
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four string-array resources
 * through a Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences under "STATUS", so
 * other components can poll it through the static status helpers. Results go out as local
 * broadcasts whose actions start with getActionPrefix(). The static currentPlaylist hands a loaded
 * or expanded playlist to later EXPAND or SAVE requests.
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
 * Background service that loads, expands, and saves playlists.
 */
public class Audioplayer_1613032945_45d80a3da8_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write cancellation
	 * into these objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
	 * before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1613032945_45d80a3da8_PlaylistManager() {
		super("Audioplayer_1613032945_45d80a3da8_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.prisalix.Audioplayer_1613032945_45d80a3da8.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status rather than the field, so it answers from any ContextWrapper even
	 * when no service instance is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist; 
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audioplayer_1613032945_45d80a3da8_PlaylistManager.class);
        intent.setAction(Audioplayer_1613032945_45d80a3da8_PlaylistManager.getActionPrefix() + "action.LOAD");
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored string is parsed as a constant
	 * name, the form putStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.prisalix.Audioplayer_1613032945_45d80a3da8.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened; a null
	 * filename or playlist id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		if (playlistName != null) intent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Keeps the field and the stored copy in step; commit() writes synchronously, so the status is
	 * persisted before the next step on this thread runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.prisalix.Audioplayer_1613032945_45d80a3da8.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, or when an I/O
	 * error occurs. Every path except cancel sets a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The load runs on the calling worker thread; a cancel from onStartCommand can mark this
		// loader through the field.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		try {
			Playlist playlist = null;
			// Captured before load(), so age is measured from the start of the request, not its
			// end.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled but not failed load sets no status here and returns null; onHandleIntent
			// then reports CANCELLED_LOADING.
			if (!loader.isCancelled() &&
				!loader.hasFailed()) {
				// Example: maxAgeMillis 86,400,000 and a timestamp two hours before now gives age
				// 7,200,000, inside the range, so FRESH; a timestamp after now gives a negative
				// age and STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillis <= 0 ||
					(age >= 0 && age <= maxAgeMillis)) {
				playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist as current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input fails at once with ERROR_SAVING and an error broadcast, without
		// touching the loader field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While status is SAVING, onDestroy does not mark this loader cancelled.
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so a CANCEL in onStartCommand reaches the saver too.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
		
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled unless a save is under way; a pending or
		// running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() ||
			 loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
		super.onDestroy();
	}
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the filename is checked, so even a rejected request
				// passes through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				// Default max age is one day, 86,400,000 ms, used when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over any result: CANCELLED_LOADING replaces whatever status
				// loadPlaylist set, and a loaded playlist is dropped.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
				}
				// The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why.
				if (playlist == null) {
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentLoaded.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
					intentLoaded.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intentLoaded);
					return;
				}
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver calling getCurrentPlaylist sees the
					// new playlist.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a current playlist, set by an earlier LOAD, EXPAND or a setCurrentPlaylist
				// call.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistName = playlist.id;
				// Callers must supply all four array ids; each array is read with getStringArray
				// below.
				int filesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				// An empty filename disables the save; a null filename passes this test and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = !("".equals(filename)) &&
									intent.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes id and title from the constructor; description, start
						// index, shuffle and repeat modes are copied onto it before the tracks are
						// added.
						builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (builder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.description = playlist.description;
							builder.startIndex = playlist.startIndex;
							builder.shuffleMode = playlist.shuffleMode;
							builder.repeatMode = playlist.repeatMode;
							expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build(), so a cancel that arrives during expansion discards the
				// result.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
					return;
				}
				if (expanded != null) {
		            setStatus(PlaylistStatus.EXPANDED);
		            AudioService.onPlaylistExpanded(expanded);
		    		if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later SAVE writes the expanded
						// version.
						setCurrentPlaylist(expanded);
						broadcast.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(broadcast);
		    		}
		    		// Runs on the same worker thread after the broadcast, moving status from
		    		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
		    		if (saveAfter) savePlaylist(expanded, filename);
				}
	            else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, playlistName);
	            }
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		} 
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so these flags reach
		// work already running on the worker thread; the intent is still passed on to super.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null) builder.cancel();
			stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
