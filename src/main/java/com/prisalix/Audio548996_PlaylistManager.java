/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * in a volatile field and in SharedPreferences, so other components can query it through the
 * static helpers without a service instance. The current playlist lives in a static field shared
 * by every instance, and a successful load or expand replaces it. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag the loader or expander while a job is still
 * running on the worker.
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

public class Audio548996_PlaylistManager extends IntentService {

	public Audio548996_PlaylistManager() {
		super("Audio548996_PlaylistManager");
	}

	/**
	 * Static, so it outlives a single service instance; onPlaylistLoaded, onPlaylistExpanded and
	 * setLoadedPlaylist replace it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays true for this instance, so later load and expand requests on it report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, so a
	 * status must be set before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.prisalix.Audio548996.PlaylistManager.";
	}

	private static final String ACTION_LOAD = "com.prisalix.Audio548996.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.prisalix.Audio548996.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.prisalix.Audio548996.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.prisalix.Audio548996.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_LOADED = "com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.prisalix.Audio548996.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	private static final String PROPS_FILENAME = "com.prisalix.Audio548996.PlaylistManager";

	/**
	 * Reads the persisted status rather than the field, so it answers even when no service
	 * instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PROPS_FILENAME, 0);
		if (settings != null && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * commit writes synchronously, so once this returns readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus pl) {
		status = pl;
		saveStatus(PREF_STATUS, pl);
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PROPS_FILENAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMS is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548996_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough; otherwise null with the reason in status. Example: maxAgeMS 86,400,000 and a
	 * timestamp two days before now gives age 172,800,000, so STALE. A timestamp after now makes
	 * age negative and also STALE. On success FRESH is set and AudioService is told before the
	 * caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// stays null when the loader was cancelled: status is left as it was
			PlaylistStatus tmpStatus = null;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMS > 0
							&& (age < 0 || age > maxAgeMS)) {
						tmpStatus = PlaylistStatus.STALE;
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					tmpStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException x) {
				tmpStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				tmpStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (tmpStatus != null) {
				setStatus(tmpStatus);
			}
		}
		return result;
	}

	/**
	 * Sends the current status with whichever of the file name and playlist id are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private volatile Playlist.PlaylistExpander expander;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left alone, so a save in progress still completes; a pending or
	 * running load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day, 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMS);
					// Cancellation wins even when a playlist was returned, and an expander left
					// from an earlier expand on this instance counts too.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null) {
						onPlaylistLoaded(pl, filename);
					}
					else {
						// The status carried here gives the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING, set inside loadPlaylist.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(msg);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a loaded playlist to build on.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPl = loadedPlaylist;
				if (oldPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String oldId = oldPl.id;
				// Each of these ids is passed straight to getStringArray, so the caller must
				// supply all four.
				int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A missing file name still passes this check; savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				saveAfter = saveAfter && !"".equals(saveFilename);
				Playlist newPl = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
					return;
				}
				else if (oldPl != null) {
					Resources res = getResources();
					if (res != null) {
						// The id, title, description, start index, shuffle and repeat modes are
						// copied so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(oldId, oldPl.title);
						if (expander != null) {
							String[] f = res.getStringArray(files);
							String[] t = res.getStringArray(titles);
							String[] d = res.getStringArray(descriptions);
							String[] tt = res.getStringArray(trackTypes);
							expander.description = oldPl.description;
							expander.startIndex = oldPl.startIndex;
							expander.shuffleMode = oldPl.shuffleMode;
							expander.repeatMode = oldPl.repeatMode;
							// The four arrays are passed together to addTracks.
							newPl = expander.addTracks(f, t, d, tt).build();
						}
					}
				}
				// Checked before the result, so an expansion cancelled mid-way is reported as
				// cancelled even if it built a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
				}
				else if (newPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist only after expansion succeeds, so a
					// failure keeps the old one loaded.
					AudioService.onPlaylistExpanded(newPl);
					// This replaces loadedPlaylist and sends EXPANDED before any save, so
					// listeners get EXPANDED and then SAVED or an error.
					onPlaylistExpanded(newPl);
					if (saveAfter) {
						savePlaylist(newPl, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A null loadedPlaylist or file name ends in ERROR_SAVING via savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * loadedPlaylist is stored before the broadcast is sent, so receivers calling
	 * getLoadedPlaylist get the new playlist.
	 */
	private void onPlaylistLoaded(Playlist pl, String filename) {
		if (pl != null) {
			Intent msg = new Intent();
			msg.setAction(BROADCAST_LOADED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = pl;
			msg.putExtra(EXTRA_FILENAME, filename);
			msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcaster.sendBroadcast(msg);
		}
	}

	private void onPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			Intent msg = new Intent();
			msg.setAction(BROADCAST_EXPANDED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = pl;
			msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcaster.sendBroadcast(msg);
		}
	}

	private void onPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(msg);
	}

	/**
	 * Replaces the loader field with one wrapping pl, and status SAVING keeps onDestroy from
	 * cancelling it. A null playlist or a null or empty name skips the write and broadcasts
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean ok = false;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				ok = true;
			} 
			catch (IOException e) {
				e.printStackTrace();
				ok = false;
			} 
		}
		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			onPlaylistSaved(filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
