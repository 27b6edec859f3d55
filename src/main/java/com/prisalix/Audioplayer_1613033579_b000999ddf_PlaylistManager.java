/*
 * Runs playlist load, expand and save requests one at a time on a background worker, started by
 * intents whose action picks the operation. Each operation records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static status queries
 * can read it from any component without a service instance. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which later expand and save requests read, so these need a prior
 * successful load or a setCurrentPlaylist call. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status. A cancel request sets flags on the main thread that the
 * running operation checks.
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

public class Audioplayer_1613033579_b000999ddf_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the last status under the key "STATUS"; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager";

	private static final String ACTION_LOAD = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.broadcast.ERROR";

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
	 * Static, so it outlives each service instance; it is set on a successful load or expand and
	 * read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These volatile fields are written by onStartCommand on the main thread while onHandleIntent
	 * reads them on the worker thread; once set, cancelled stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audioplayer_1613033579_b000999ddf_PlaylistManager() {
		super("Audioplayer_1613033579_b000999ddf_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist requested with
	 * this intent loads whatever its saved timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613033579_b000999ddf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status name and maps it back with valueOf, so the result reflects the
	 * latest setStatus from any service run; it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			String statusOrdinal = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusOrdinal);
		}
		return status;
	}

	/**
	 * Common prefix of this class's action and broadcast strings.
	 */
	public static String prefix() {
		return "com.prisalix.Audioplayer_1613033579_b000999ddf.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1613033579_b000999ddf_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field used in broadcasts and persists it with a synchronous commit, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened; the filename and id are added only when known.
	 */
	private void broadcastError(String filename, String initialPlaylistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if (initialPlaylistID != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, initialPlaylistID); }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts are delivered only within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so a save in progress is not marked cancelled; a
		// loader still pending or running for a load is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) { playlistExpander.cancel(); }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Playlist playlist = null;
		Playlist expandedPlaylist = null;
		String filename;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the age limit defaults to one day (24 × 60 × 60 × 1000 =
			// 86,400,000 ms); buildLoadIntent always passes 0 instead.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The outcome is broadcast only if neither the cancel flag nor the loader or
				// expander reports cancellation; otherwise the status becomes CANCELLED_LOADING,
				// whatever was loaded.
				if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1613033579_b000999ddf_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					else {
						// A null result carries the status that loadPlaylist left behind, such as
						// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist kept by the last load, expand or
			// setCurrentPlaylist call.
			Playlist initialPlaylist = Audioplayer_1613033579_b000999ddf_PlaylistManager.currentPlaylist;
			if (initialPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String initialPlaylistID = initialPlaylist.id;
			// The four resource IDs default to 0, so callers must supply all four array resources
			// for getStringArray to succeed.
			int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylist.id);
				return;
			}
			else if (initialPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander copies the initial playlist's id, title, description, start
					// index, shuffle mode and repeat mode, then appends tracks from the four
					// parallel arrays.
					playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesArrayID);
						String[] titles = resources.getStringArray(titlesArrayID);
						String[] descriptions = resources.getStringArray(descriptionsArrayID);
						String[] trackTypes = resources.getStringArray(trackTypesArrayID);
						playlistExpander.description = initialPlaylist.description;
						playlistExpander.startIndex = initialPlaylist.startIndex;
						playlistExpander.shuffleMode = initialPlaylist.shuffleMode;
						playlistExpander.repeatMode = initialPlaylist.repeatMode;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives while addTracks or build runs is reported as
			// CANCELLED_EXPANDING even if a playlist was built, and currentPlaylist keeps the
			// unexpanded one.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylistID);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist is passed here, before currentPlaylist is replaced
				// with it.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1613033579_b000999ddf_PlaylistManager.currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Saving runs within the same worker call, after the expanded broadcast, so any
				// saved broadcast comes after it.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, initialPlaylistID);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; a null playlist or a null or empty filename ends
			// in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Takes the playlist from the loader only when loading succeeded and the file is fresh enough;
	 * every other path returns null and leaves the reason in the status. A missing file maps to
	 * NOT_FOUND and other I/O errors map to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// now is read before load, so time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = now - playlistLoader.timestamp;
				// Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
				// the age exceeds the limit and the status becomes STALE; a timestamp in the
				// future gives a negative age and is also treated as STALE.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch(FileNotFoundException fe) {
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		}
		catch(IOException ie) {
			ie.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader for writing, which replaces any earlier loader; this is
	 * why onDestroy checks for SAVING. Success sets SAVED and broadcasts the filename, while a
	 * null playlist, a null or empty filename or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (playlistExpander != null) { playlistExpander.cancel(); }
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}

}
