/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. The current playlist lives
 * in a static field shared across the process: load and expand replace it, and save writes it to a
 * file. Each status change is stored both in a volatile field and in private shared preferences,
 * so other components can query it through the static readers. Cancel requests are acted on in
 * onStartCommand on the main thread, which sets flags and cancels the active loader or expander;
 * onHandleIntent checks these after its work returns.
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

public class Audioplayer_1613032789_4f8bf508eb_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance while the process lives; read by the save
	 * and expand handlers.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Mirrors the value stored in preferences; volatile because onStartCommand and onDestroy read
	 * it on the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class sets it back to false, so once a cancel arrives it stays true for
	 * later intents handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Points at the loader or expander of the running operation so main-thread callbacks can
	 * cancel it; each operation replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, because that check runs only
	 * when maxAge > 0, so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String aFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613032789_4f8bf508eb_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, aFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus queryStatus = readStatus(context);
		return queryStatus == PlaylistStatus.LOADING || queryStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus queryStatus = readStatus(context);
		return queryStatus == PlaylistStatus.SAVING || queryStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus playlistStatus = defaultStatus;
		final SharedPreferences preferences =
			context.getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SP_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(SP_STATUS, defaultStatus.name()));
		}
		return playlistStatus;
	}
	
  public Audioplayer_1613032789_4f8bf508eb_PlaylistManager() {
		super("Audioplayer_1613032789_4f8bf508eb_PlaylistManager");
	}

	/**
	 * Matches the prefix of the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is marked cancelled unless a save is in progress, so a save that has
		// already started is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while an earlier intent is still being handled; the cancel intent is still passed on and
		// later reaches onHandleIntent, which ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so status readers see LOADING as soon as work
				// begins.
				setStatus(PlaylistStatus.LOADING);
				final String aFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (aFilename == null || "".equals(aFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(aFilename, null);
					return;
				}
				final Playlist aPlaylist = loadPlaylist(aFilename, maxAge);
				// Checked only after the load returns; any of the three cancel signals turns the
				// result into CANCELLED_LOADING, replacing whatever status loadPlaylist stored.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(aFilename, null);
				} else {
					if (aPlaylist != null) {
						if (aPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sendBroadcast so receivers calling getLoadedPlaylist
							// see the new playlist.
							Audioplayer_1613032789_4f8bf508eb_PlaylistManager.loadedPlaylist = aPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, aFilename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason set in loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, aFilename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist; if none is loaded the result is
				// ERROR_EXPANDING with neither filename nor id extra.
				final Playlist aPlaylist = loadedPlaylist;
				if (aPlaylist != null) {
					final String playlistId = aPlaylist.id;
					// The resource ids default to 0 when absent, and getStringArray(0) throws
					// Resources.NotFoundException, which nothing here catches.
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final String aFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives true, because !"".equals(null)
					// is true; savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(aFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, aPlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (aPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander =
									new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.title);
								if (playlistExpander != null) {
									// The arrays are passed to addTracks in the order files,
									// titles, descriptions, track types, and the copied fields
									// carry the start index, shuffle and repeat modes over to the
									// expanded playlist.
									final String theFiles[] = resources.getStringArray(filesId);
									final String titles[] = resources.getStringArray(titlesId);
									final String descriptions[] = resources.getStringArray(descriptionsId);
									final String trackTypes[] = resources.getStringArray(trackTypesId);
									playlistExpander.description = aPlaylist.description;
									playlistExpander.startIndex = aPlaylist.startIndex;
									playlistExpander.shuffleMode = aPlaylist.shuffleMode;
									playlistExpander.repeatMode = aPlaylist.repeatMode;
									expandedPlaylist = playlistExpander
										.addTracks(theFiles, titles, descriptions, trackTypes)
										.build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// A cancel wins even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed here, not the pre-expansion one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1613032789_4f8bf508eb_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, aFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(
					Audioplayer_1613032789_4f8bf508eb_PlaylistManager.loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled; the stored status records
	 * which case applied, except a plain cancel, which leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String aFilename, long maxAge) {
		Playlist aPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Sampled before loading so a slow load does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, aFilename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = now - playlistLoader.timestamp;
					// With the default 86,400,000 ms and a file stamped two days ago, age is
					// 172,800,000 > maxAge, giving STALE; a timestamp in the future gives a
					// negative age and is also treated as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						aPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller publishes the playlist and
						// broadcasts.
						AudioService.onPlaylistLoaded(aPlaylist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return aPlaylist;
	}
	
	/**
	 * All status changes go through here so the field and the preferences agree.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		putStatus(SP_STATUS, aStatus);
	}
	
	private void putStatus(String key, PlaylistStatus aStatus) {
		final SharedPreferences preferences =
			getSharedPreferences(PREFS_PLAYLISTMANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// after it returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reports SAVED only when save returns without an IOException; every other path ends in
	 * ERROR_SAVING, with the filename extra added only when the name is non-null.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		boolean saved = false;
		if (aPlaylist != null && aFilename != null && !"".equals(aFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader reference; onDestroy then leaves this loader alone
			// because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, aFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(aFilename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this to report the right
		// reason.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Intent extra keys; they are shared by request intents and the broadcasts sent back.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
	    "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_TITLES_RES_ID =
		"com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
	    "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILES_RES_ID =
		"com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_FILENAME =
	    "com.prisalix.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
	    "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
	    "com.prisalix.PlaylistManager.extra.STATUS";

	static final String ACTION_LOAD =
		"com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
		"com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
		"com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
		"com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.action.CANCEL";

	final static String BROADCAST_PLAYLIST_LOADED =
	    "com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED =
	    "com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED =
	    "com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED =
	    "com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR =
	    "com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager.broadcast.ERROR";

	final static String PREFS_PLAYLISTMANAGER =
	    "com.prisalix.Audioplayer_1613032789_4f8bf508eb.PlaylistManager";
	
	/**
	 * Single preferences key holding the status name as written by putStatus.
	 */
	final static String SP_STATUS = "STATUS";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours); used only when a load intent has no max-age
	 * extra, which never happens for intents built by createLoadIntent.
	 */
	final static long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
}
