/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action suffix after getActionPrefix(). Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * report progress from any context without a service instance. Results go out as local broadcasts
 * that carry only a filename, a status name or a playlist id. The playlist itself is handed over
 * through the static loadedPlaylist slot, which EXPAND and SAVE also read, so that slot must be
 * filled first. A CANCEL intent is handled in onStartCommand on the main thread, setting the
 * volatile state the worker checks.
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
 * Loads a Playlist from a file.
 */
public class Audio549025_PlaylistManager extends IntentService {

	/**
	 * Loader for the current load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled on the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Expander for the current EXPAND request, cancelled from the main thread in the same way.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set by setStatus, used for broadcast extras and by
	 * onDestroy; getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, before any intent is handled, and used for every broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	// Last loaded or expanded playlist, read back by the callers of this service
	private static Playlist loadedPlaylist;

	public Audio549025_PlaylistManager() {
		super("Audio549025_PlaylistManager");
	}

	/**
	 * Yields "com.prisalix.Audio549025.PlaylistManager."; actions and broadcasts append a suffix
	 * such as "action.LOAD", and dropping the trailing dot gives the preferences file name.
	 */
	public static String getActionPrefix() {
		return "com.prisalix.Audio549025." + "PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio549025_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the last state the service recorded, even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for LOADING or EXPANDING; any other status, including UNKNOWN, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
	 * without that extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context fromContext, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, fromContext, Audio549025_PlaylistManager.class);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh; every other
	 * outcome returns null with the reason left in status, which stays LOADING for a plain cancel
	 * until onHandleIntent turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The clock is read before load, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed loader leaves the playlist null, so the caller
				// broadcasts cancellation or PLAYLIST_NOT_LOADED.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Go on
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistFile.timestamp;
					// A negative age means timestamp is later than now and is treated as stale too;
					// with a one-day limit, a file saved 25 hours ago is stale.
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is passed to AudioService; stale, failed and
						// cancelled loads are not.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// With no STATUS key stored yet, UNKNOWN is returned.
		SharedPreferences sharedPref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			String statusString = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Updates the field, then the preferences; broadcastError reads the field, so callers set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, null filename or empty filename fails at once with ERROR_SAVING; otherwise
	 * status goes to SAVING, then either SAVED with a PLAYLIST_SAVED broadcast or ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Both filename and playlistId are optional and added only when non-null; receivers get the
	 * failure reason from the STATUS extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			messageIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running; otherwise a pending or running loader is marked
		// CANCELLED, and a running or pending expander is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				// The default works out to 1000 × 60 × 60 × 24 = 86,400,000 ms and applies only
				// when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);		// Defaults to one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a CANCEL arriving during the
					// load wins even if a playlist came back; an expander left from an earlier
					// EXPAND in this instance is checked as well.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static slot is set before the broadcast so receivers calling
							// getLoadedPlaylist see this playlist; the intent itself carries only
							// the filename and id.
							setLoadedPlaylist(playlist);
							messageIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
							messageIntent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(messageIntent);
							return;
						}
					} else {
						// Failed, stale and not-found loads land here, and the STATUS extra names
						// which one.
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						messageIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", this.status.name());
						messageIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(messageIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever the static slot holds, normally the result of an
				// earlier LOAD.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each id names a string array, and the four arrays are handed to addTracks
				// together; the default 0 is not a valid resource id, so callers supply all four.
				final int filesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				// A missing filename still allows saving when the flag is set, and savePlaylist
				// then fails with ERROR_SAVING; only an empty filename turns saving off.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Resources res = null;
				Playlist expandedPlaylist = null;
				// Cancellation here broadcasts an error and returns, so no second broadcast
				// follows.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					res = getResources();
				}
				if (res != null) {
					playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistBuilder != null) {

						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistBuilder.description = playlist.description;
						playlistBuilder.startIndex = playlist.startIndex;
						playlistBuilder.shuffleMode = playlist.shuffleMode;
						playlistBuilder.repeatMode = playlist.repeatMode;
						// The expander copies the description, start index and modes from the loaded
						// playlist before building.
						expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				// A CANCEL during addTracks or build is reported as CANCELLED_EXPANDING even when
				// build returned a playlist.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service and the static slot below both get the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						messageIntent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					// Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
					// before PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever the static slot holds, so an empty slot yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect while an
		// earlier request is still being handled instead of waiting in the queue.
		if (intent!=null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
        	}
		// The CANCEL intent is still queued by the superclass and reaches the empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

}
