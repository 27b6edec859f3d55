/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static status helpers let other components check
 * progress without a service instance. The last loaded or expanded playlist is held in a static
 * field, which expansion and saving read. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it flags cancellation and cancels any active loader or expander; the volatile
 * fields carry that across threads.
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

public class Audio549013_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and static callers; it is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked after loading and before expanding; once set, it stays
	 * true for the life of this instance.
	 */
	private volatile boolean cancelled;

	public Audio549013_PlaylistManager() {
		super("Audio549013_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as accepting a stored playlist of any
	 * age; without this extra the handler would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.prisalix.Audio549013.PlaylistManager.action.LOAD", null, context,
				Audio549013_PlaylistManager.class);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded and the playlist is young enough;
	 * otherwise it returns null and leaves the reason in status. Example: with maxAgeMillis
	 * 86400000 and a timestamp 90000000 ms before now, the result is STALE; a timestamp later than
	 * now is also STALE unless the maximum age is non-positive. If the loader was cancelled
	 * without failing, status stays LOADING and the caller's cancellation check reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;

					// A non-positive maximum age accepts a stored playlist of any age
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told here, before onHandleIntent sets currentPlaylist
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status stored by writeStatusPref and gives UNKNOWN when nothing is stored. A
	 * stored string that matches no constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.prisalix.Audio549013.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.prisalix.Audio549013.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED only when the write succeeds; a null playlist, a null or empty
	 * filename, or an IOException each end in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean sent = false;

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
				sent = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (!sent) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step; broadcastError reads the field, so
	 * callers must set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void writeStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.prisalix.Audio549013.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so the worker thread waits until the status is
				// stored.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the status at send time; the filename and playlist id are added only
	 * when non-null, so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.prisalix.Audio549013.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(bcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path uses it, and onHandleIntent runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while status is SAVING, so destroying the service does
		// not flag a save that is in progress.
		if (!(status == PlaylistStatus.SAVING)
			&& loader != null && (loader.isRunning() || loader.isPending())) {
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

			if ("com.prisalix.Audio549013.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				// Without this extra, a maximum age of 86400000 ms, which is 24 hours, applies.
				final long maxAgeMillis =
					intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				boolean badFile = false;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					badFile = true;
				}

				if (badFile) {
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation takes precedence over a loaded playlist: even if loadPlaylist
				// returned one and set FRESH, the status becomes CANCELLED_LOADING and no
				// PLAYLIST_LOADED is sent.
				if (cancelled
					|| ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
						bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
				else {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The status gives listeners the reason: STALE, NOT_FOUND or ERROR_LOADING.
					bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
					bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			else if ("com.prisalix.Audio549013.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Expansion works from the last loaded playlist; without one it fails at once with
				// ERROR_EXPANDING and an error broadcast that carries neither a filename nor an
				// id.
				Playlist contractedPlaylist = currentPlaylist;

				if (contractedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Captured before expansion, so the error broadcasts below name the contracted
					// playlist.
					String playlistId = contractedPlaylist.id;
					// Each id must name a string-array resource; a missing extra yields 0, and
					// getStringArray throws Resources.NotFoundException for an id with no
					// resource.
					final int filesId =
						intent.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId =
						intent.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsId =
						intent.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesId =
						intent.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
						intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
					// A null filename is not caught here; if saving is requested, savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean badFile = "".equals(filename);
					final boolean saveAfterExpanding =
						!badFile && intent.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, contractedPlaylist.id);
						return;
					}
					else if (contractedPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(contractedPlaylist.id,
								contractedPlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descsId);
								String[] trackTypes = res.getStringArray(typesId);

								// The expanded playlist keeps the contracted one's playback
								// settings and description; only its tracks come from the resource
								// arrays.
								expander.startIndex = contractedPlaylist.startIndex;
								expander.shuffleMode = contractedPlaylist.shuffleMode;
								expander.description = contractedPlaylist.description;
								expander.repeatMode = contractedPlaylist.repeatMode;

								expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Called with the expanded playlist before currentPlaylist is replaced
						// by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcastIntent.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(bcastIntent);
						}

						// The save runs after PLAYLIST_EXPANDED is sent, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.prisalix.Audio549013.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.prisalix.Audio549013.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives; onHandleIntent would see CANCEL
		// only after the queued work had finished.
		if (intent != null && "com.prisalix.Audio549013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed to super, which queues it, and onHandleIntent then
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
