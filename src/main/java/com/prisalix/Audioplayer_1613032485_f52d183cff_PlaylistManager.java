/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads the playlist file, rejects it when
 * its timestamp is older than the requested maximum age, and on success makes it the shared static
 * current playlist. An expand rebuilds the current playlist with tracks from four string-array
 * resources and can then save it, and a save writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static query
 * methods can read it from any context. A cancel request is acted on in onStartCommand on the main
 * thread, flagging the loader and expander, which the worker checks after its work returns.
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
 * IntentService hands each started intent to onHandleIntent on a single worker thread in arrival
 * order, so loads, expands and saves of one instance never overlap.
 */
public class Audioplayer_1613032485_f52d183cff_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast strings start with the value of getActionPrefix; the extras use a
	 * shorter prefix without the class name.
	 */
	public static final String ACTION_LOAD = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.action.CANCEL";

	/**
	 * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when they are known;
	 * receivers tell the kind of failure apart by the status.
	 */
	public static final String BROADCAST_ERROR = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long; a value of 0 or less turns the age check off, and an absent extra means one
	 * day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds a PlaylistStatus constant name, taken from the status field when the broadcast is
	 * built.
	 */
	public static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
	
	/** Resource ids of the string arrays used for the expansion */
	public static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so it outlives any one service instance; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/** Flag used to indicate that a cancellation is pending */
	private volatile boolean cancelled;
	/** Indicates the current status of the service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to super labels the worker thread.
	 */
	public Audioplayer_1613032485_f52d183cff_PlaylistManager() {
		super("Audioplayer_1613032485_f52d183cff_PlaylistManager");
	}

	public static String getActionPrefix() {
    	return "com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager.";
    }
	
	/**
	 * Used to request this service to load a playlist.
	 * 
	 * @param context The context
	 * @param filename The file name of the playlist
	 * 
	 * @return The intent requesting this action
	 */	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
		// accepted; without the extra, onHandleIntent would use one day.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613032485_f52d183cff_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it and they only run after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do not stop the loader if already saving
		if (status != PlaylistStatus.SAVING) {
			// A save reuses the loader field, so while SAVING the loader is left alone and the
			// write is not marked cancelled; otherwise a pending or running load is marked
			// cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expand.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked only after loading returns, since a cancel arrives on the main
					// thread meanwhile; a cancelled load reports BROADCAST_ERROR even when a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null playlist covers not found, stale and failed reads; the status set in
					// loadPlaylist tells them apart in the NOT_LOADED broadcast.
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
						return;
					} else {
						broadcastPlaylistNotLoaded(filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole expand works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					final String playlistId = pl.id;
					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist pl2 = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// copies its description, start index, shuffle and repeat modes, so
							// the rebuilt playlist keeps those settings.
							this.expander = new Playlist.PlaylistExpander(pl.id,
									pl.title);
							if (this.expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = pl.description;
								this.expander.startIndex = pl.startIndex;
								this.expander.shuffleMode = pl.shuffleMode;
								this.expander.repeatMode = pl.repeatMode;
								Playlist.PlaylistExpander expander2 = this.expander
										.addTracks(files, titles, descriptions, trackTypes);
								pl2 = expander2.build();
							}
						}
					}
					// A cancel during build is only seen here, after the work, and is reported
					// with the playlist id captured before expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (pl2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist, which the broadcast
						// below also publishes and makes current.
						AudioService.onPlaylistExpanded(pl2);
						broadcastPlaylistExpanded(pl2);
						// When saving follows, the final status becomes SAVED or ERROR_SAVING,
						// replacing EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(pl2, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel right away here, since onHandleIntent is only called
		// after the current action is finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset in this class, so later load and expand requests handled by
			// this same instance also report cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super still queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// The playlist is wrapped in a new loader held in the loader field, so onDestroy sees
		// SAVING and leaves it alone; a null playlist, an empty filename or an IOException ends in
		// ERROR_SAVING and BROADCAST_ERROR with the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {				
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * Returns a playlist only when the read succeeds, is not cancelled and is fresh; every other
	 * path returns null with a status saying why, except cancellation, which sets no status here.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before load, so the time spent reading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Loading was cancelled, so this Playlist is invalid
					pl = null;
				} else if (loader.hasFailed()) {
					pl = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillisecs 86400000 and a file saved 90000000 ms before
					// now, the age exceeds the limit and the status is STALE; a timestamp later
					// than now gives a negative age, which is also STALE.
					if (maxAgeMillisecs > 0L
							&& (age < 0L || age > maxAgeMillisecs)) {
						// Too old or invalid age
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the cancellation check in
						// onHandleIntent, which can still report an error afterwards.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				// No saved playlist yet; not logged as an error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Keeps the field and the stored copy in step; it must run before each broadcast, because
	 * broadcastError and broadcastPlaylistNotLoaded read the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEditor = sp.edit();
			if (spEditor != null) {
				spEditor.putString(key, status.name());
				// commit writes synchronously, so a status read right after from another context
				// already sees the new value.
				spEditor.commit();
			}
		}
	}

	/**
	 * Static so other components can query the status without binding; it reflects the last value
	 * any instance wrote, even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		return readStatus("STATUS", PlaylistStatus.UNKNOWN, context);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding counts as loading too.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING 
				);
	}	
	
	private static PlaylistStatus readStatus(String key, PlaylistStatus defValue,
			ContextWrapper context) {
		PlaylistStatus status = defValue;
		SharedPreferences sp = context.getSharedPreferences(
				"com.prisalix.Audioplayer_1613032485_f52d183cff.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(key)) {
				// Only names written by putStatus are expected here; valueOf throws
				// IllegalArgumentException for any other stored string, and an absent key yields
				// defValue.
				status = PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Only non-null extras are added, so receivers must test for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, because LocalBroadcastManager delivers asynchronously and
			// receivers calling getCurrentPlaylist must see the new playlist.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					expandedPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as the expanded broadcast: the shared playlist is updated before
			// receivers run.
			currentPlaylist = loadedPlaylist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					loadedPlaylist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	

}
