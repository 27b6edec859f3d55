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
 * Loads, saves, and expands {@link Playlist}s, one at a time.
 */
public class Audio549010_PlaylistManager extends IntentService {
	/**
	 * Action, broadcast and extra names share these prefixes, so changing a prefix changes every
	 * name that callers and receivers match on.
	 */
	static final String
			PREFS_NAME = "com.prisalix.Audio549010.PlaylistManager",
			ACTION = PREFS_NAME + ".action",
			ACTION_LOAD = ACTION + ".LOAD",
			ACTION_EXPAND = ACTION + ".EXPAND",
			ACTION_SAVE = ACTION + ".SAVE",
			ACTION_CANCEL = ACTION + ".CANCEL",
			BROADCAST = PREFS_NAME + ".broadcast",
			BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED",
			BROADCAST_ERROR = BROADCAST + ".ERROR",
			EXTRA = "com.prisalix.PlaylistManager.extra",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING",
			EXTRA_FILES_RES_ID = EXTRA + ".FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA + ".TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID",
			EXTRA_FILENAME = EXTRA + ".FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA + ".MAX_AGE_MILLISECS",
			EXTRA_STATUS = EXTRA + ".STATUS",
			EXTRA_PLAYLIST_ID = EXTRA + ".PLAYLIST_ID";
	
	/**
	 * Static so that the current playlist outlives each service instance and can be read through
	 * getCurrentPlaylist() without one.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for the life of this service instance, so every later load or
	 * expand in its queue reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio549010_PlaylistManager() {
		super("Audio549010_PlaylistManager");
	}
	
	/**
	 * Creates an {@code Intent} to load a playlist from a file.
	 * Send this {@code Intent} using {@link Context#startService Context.startService()}.
	 * If the playlist cannot be loaded, the status is set and a
	 * {@code BROADCAST_PLAYLIST_NOT_LOADED} is broadcast.
	 * The {@code EXTRA_FILENAME} extra contains the name of the file.
	 * The {@code EXTRA_MAX_AGE_MILLISECS} is set to zero, so the age
	 * of the playlist is not checked.
	 * @param context  A context to use for creating the {@code Intent}.
	 * @param filename  The name of the playlist file to load.
	 * @return An {@code Intent} for use with
	 * 			{@link Context#startService Context.startService()}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Zero turns off the age check in loadPlaylist(); onHandleIntent() uses a one-day default
		// only when this extra is missing.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio549010_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Attempts to load a {@link Playlist} from a file.
	 * This should be called only from {@link #onHandleIntent onHandleIntent()}.
	 * @param filename  The name of the playlist file to load.
	 * @param maxAge  The maximum age of the playlist, in milliseconds.
	 * 			If the file date is more than {@code maxAge} milliseconds older than the current time,
	 * 			then the playlist is considered stale, and the method returns {@code null}.
	 * 			If {@code maxAge} is zero or less, playlist age is not checked.
	 * @return The {@link Playlist} that was loaded.
	 * 			Returns {@code null} if the playlist could not be loaded.
	 * 			The status is also set accordingly.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so slow reads do not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, a file stamped 1000 ms before now has an age of 1000 and passes
					// when maxAge is 1000 or more. A timestamp later than now gives a negative age
					// and counts as stale.
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						// FRESH is set only when the playlist is accepted. A cancelled load leaves
						// the status at LOADING, and the caller reports it.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O failures, so receivers can tell "no
				// playlist yet" from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the status, as a {@link PlaylistStatus} variable,
	 * of the playlist manager.
	 * This method can be called from anywhere.
	 * @param context  The context from which this was called.
	 * @return The status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same preferences file that putStatus() writes, so any component can see the
		// worker's status without binding to the service.
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN. A stored name that is not a PlaylistStatus
		// constant makes valueOf() throw.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
		return status;
	}
	
	/**
	 * Returns the prefix of this manager's action names.
	 * @return The action prefix string.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Allows other managers or activities to set or to unset the current playlist.
	 * @param playlist  The playlist to set as the current playlist.
	 * 			If {@code null}, the current playlist is lost.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a {@link Playlist} to a file.
	 * @param playlist  The playlist to save.
	 * @param filename  The name of the file to which it will be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a bad argument or on an IOException. A successful save returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets and stores the status of the playlist manager.
	 * @param status  The current status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is what broadcastError() and NOT_LOADED results report, and the preference is
		// what getStatus() reads from other components.
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts a result intent when a playlist is saved.
	 * @param filename  The name of the file where it was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores the current status in the shared preferences.
	 * The status is stored globally so that any activities can determine
	 * their current "playlist" status.
	 * @param key  The key name of the status preference.
	 * @param status  The status to store.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is updated before the next
				// step of the task broadcasts.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error intent. The current status is sent as an extra.
	 * @param filename  The file name, if any.
	 * @param playlistId  The playlist ID, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from this status, so setStatus() must run before this method
		// is called.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Allows other managers or activities to get the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether expanding a playlist is in progress.
	 * If no playlist is currently being expanded, returns {@code false}.
	 * @param context  The context from which this was called.
	 * @return {@code true} if a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This is based on the stored status, so it is true only while the last status written is
		// EXPANDING.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the playlist manager is currently loading
	 * or expanding a playlist.
	 * @param context  The context from which this was called.
	 * @return {@code true} if the manager is busy with a task.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the playlist manager is currently saving
	 * or expanding a playlist.
	 * @param context  The context from which this was called.
	 * @return {@code true} if the manager is currently writing to a file.
	 */
	static boolean isWriting(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as writing because an expand can finish with a save.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is still running or pending is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand and save actions on the worker thread
	 * of the {@link IntentService IntentService}.
	 * @param intent  The value passed to
	 * 					{@link android.content.Context#startService(android.content.Intent)},
	 * 					which should include at minimum a
	 * 					{@link String} action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the maximum age defaults to one day (86,400,000 ms).
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !filename.equals("")) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel flag, whether from the service, the loader or the expander, turns
					// the load into CANCELLED_LOADING rather than a loaded or not-loaded result.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only when a load succeeds. A
								// failed or stale load keeps the previous one.
								currentPlaylist = playlist;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(result);
							}
						}
						else {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the status set by loadPlaylist(), such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					// The ID is kept before expanding so that error broadcasts still name the
					// playlist that was asked for.
					String existingPlaylistId = current.id;
					// A missing resource ID is 0, and getStringArray() throws
					// Resources.NotFoundException for it, so callers must supply all four IDs.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename still reads the save flag. savePlaylist() then rejects it
					// with ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					}
					else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the current playlist's description,
									// start index, shuffle mode and repeat mode.
									expander.description = current.description;
									expander.startIndex = current.startIndex;
									expander.shuffleMode = current.shuffleMode;
									expander.repeatMode = current.repeatMode;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								else playlist = null;
							}
							else playlist = null;
						}
						else playlist = null;
					}
					// A cancel that arrives during addTracks() takes priority over any result it
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which becomes current
							// just below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(result);
							}
							// Saving happens after the EXPANDED broadcast, so receivers see the
							// expansion before any SAVED or error broadcast.
							if (save) savePlaylist(playlist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, existingPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Cancels the current task when a cancel action arrives,
	 * then passes the intent on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling happens here on the main thread because the worker is busy with the current
		// intent. Queued intents would only be seen after it finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// Passing the cancel intent on keeps the queue's start IDs in step. onHandleIntent()
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
