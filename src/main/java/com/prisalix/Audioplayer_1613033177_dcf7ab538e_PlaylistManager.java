/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * intents whose action and extra keys are built from the prefixes below. Each request first
 * records a status through setStatus, which keeps it in a field and in private shared preferences,
 * so the static query methods can read it from any context. The loaded or expanded playlist is
 * kept in a static field shared with other classes through getCurrentPlaylist and
 * setCurrentPlaylist, and it is also passed to AudioService. Each outcome is reported as a local
 * broadcast carrying the status name, the file name or the playlist id.
 */
package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613033177_dcf7ab538e_PlaylistManager extends IntentService {
	/**
	 * The text before the final dot also names the shared-preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.prisalix.Audioplayer_1613033177_dcf7ab538e.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.prisalix.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.prisalix.Audioplayer_1613033177_dcf7ab538e.PlaylistManager.broadcast.";
	private static final String STATUS_TAG = "STATUS";
	// Used when a load request carries no maximum age: one day.
	private static final long DEFAULT_MAX_SAVED_AGE_MILLISECS = 86400000L;
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
	 * set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so a cancel or onDestroy can reach it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1613033177_dcf7ab538e_PlaylistManager() {
		super("Audioplayer_1613033177_dcf7ab538e_PlaylistManager");
	}

	/* package */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper
				.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if ((sp != null) && (sp.contains(STATUS_TAG)))
			playlistStatus = PlaylistStatus.valueOf(sp.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;
	}

	/* package */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audioplayer_1613033177_dcf7ab538e_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/* package */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/* package */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/* package */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/* package */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast helper uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leaves the loader alone while saving, so a save in progress is not marked cancelled when
		// the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the request is queued, so a cancel reaches a load or
		// expansion already running on the worker thread instead of waiting behind it.
		if ((intent != null) && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies zero.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						DEFAULT_MAX_SAVED_AGE_MILLISECS);
				// An empty or missing name is reported as ERROR_LOADING without touching the file
				// system.
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked first, so a cancelled load is reported as an error
					// even if a playlist was read.
					if ((cancelled)
							|| ((playlistFile != null) && (playlistFile.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastPlaylistLoaded(fileName, playlist);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already held in the static field; with none
				// loaded it ends in ERROR_EXPANDING.
				Playlist oldPlaylist = currentPlaylist;
				int filesResId = 0, titlesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;
				Playlist newPlaylist = null;

				if (oldPlaylist != null) {
					String expandedPlaylistID = oldPlaylist.id;
					boolean saveAfter = false;

					// Each resource id defaults to zero when its extra is absent.
					filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",
							filesResId);
					titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",
							titlesResId);
					descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
							descriptionsResId);
					typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
							typesResId);
					String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Saving after expansion is requested only when the file name is not empty;
					// savePlaylist later rejects a null name.
					if (!"".equals(fileName)) {
						saveAfter = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
								false);
					}

					// A cancel that arrived before expansion starts skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						newPlaylist = expandPlaylist(oldPlaylist,
								filesResId, titlesResId, descriptionsResId, typesResId);
					}

					// A cancelled expander wins over a built playlist, so a cancelled result is
					// never published.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						// The save happens after the expansion broadcast, so listeners hear of the
						// expansion first and of the save result afterwards.
						if (saveAfter)
							savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist is current; a null playlist or an empty name ends in
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * The field update keeps broadcasts from this instance current, and the stored copy serves the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_TAG, status);
	}

	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so a reader on another thread sees the new status
				// once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra takes the status set just before the call, such as CANCELLED_LOADING or
	 * ERROR_SAVING.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and is fresh enough; every
	 * other path leaves a status explaining why it returned null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long start = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
					// The age of the saved file: started at 5000 with a saved timestamp of 1000
					// gives 4000, which passes a one-day limit of 86400000.
					long duration = start - playlistFile.timestamp;
					// A limit of zero or less skips the age check; a negative age, meaning a
					// timestamp later than now, counts as stale.
					if ((maxAgeMillisecs <= 0l)
							|| ((duration >= 0l)
							&& (duration <= maxAgeMillisecs))) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private Playlist expandPlaylist(Playlist playlist, int filesResId,
									int titlesResId, int descriptionsResId,
									int typesResId) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		String[] files = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] types = null;

		if (resources != null) {
			// Stored in the field before building so that onStartCommand and onDestroy can cancel
			// it mid-build.
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (expander != null) {
				files = resources.getStringArray(filesResId);
				titles = resources.getStringArray(titlesResId);
				descriptions = resources.getStringArray(descriptionsResId);
				types = resources.getStringArray(typesResId);

				// Carries over the playback settings of the original playlist so the expanded one
				// keeps them.
				expander.startIndex = playlist.startIndex;
				expander.shuffleMode = playlist.shuffleMode;
				expander.description = playlist.description;
				expander.repeatMode = playlist.repeatMode;
				expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
			}
		}

		return expandedPlaylist;
	}


	/**
	 * Reports success or failure by broadcast in every case except when the loader cannot be
	 * created.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader kept from a previous load, so a later cancel targets this save.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			} else {
				boolean saved = false;

				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Reached when save throws, in which case the saved broadcast was not sent.
				if (!saved) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Sets the shared playlist just before the broadcast, so a receiver calling
			// getCurrentPlaylist gets the one named by the id extra.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the shared playlist is replaced before listeners are told, so the
			// id in the broadcast matches it.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
