/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action: LOAD reads a named playlist through a PlaylistLoader and checks its age, EXPAND builds a
 * larger playlist from the static current one plus four resource string arrays, and SAVE writes
 * the current playlist under a name. Every status change goes through setStatus, which keeps it in
 * a field and commits it to shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read it from outside the service. A CANCEL intent is acted on in onStartCommand,
 * which sets flags on the live loader or expander while the worker thread may still be busy.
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

public class Audioplayer_1613032401_686eeb8a21_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE read it, while a
	 * successful load, a successful expansion and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * sendError and the PLAYLIST_NOT_LOADED broadcast copy this value's name into the STATUS
	 * extra, so setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1613032401_686eeb8a21_PlaylistManager() {
		super("Audioplayer_1613032401_686eeb8a21_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a playlist of any age; an intent without this
	 * extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent playlistLoadIntent = new Intent(
				"com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1613032401_686eeb8a21_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", playlistName);
		playlistLoadIntent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return playlistLoadIntent;
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled, and sets a status in
	 * each case except cancellation, which the caller reports; on success it sets FRESH and
	 * notifies AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (loader != null) {
			try {
				// Taken before loading, so time spent in load() does not count toward the age.
				long now = System.currentTimeMillis();

				loader.load(this, playlistName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a timestamp 1000 ms before now and a max age of 500, age is
					// 1000 > 500, so STALE is set and null is returned; a negative age, meaning a
					// timestamp after now, is also treated as stale.
					long age = now - loader.timestamp;

					// A non-positive maximum age accepts playlists of any age
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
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

	/**
	 * Reads the same preferences file that persistStatus writes, returning UNKNOWN when no status
	 * has been stored; a stored string that is not a constant name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusText);
		}

		return status;
	}

	/**
	 * Each action and broadcast string in this class begins with this prefix, followed by
	 * "action." or "broadcast.".
	 */
	public static String getActionPrefix() {
		return "com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.";
	}

	/**
	 * Gives other code a way to set the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1613032401_686eeb8a21_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED; a rejected argument or an
	 * IOException sets ERROR_SAVING and broadcasts ERROR with the name.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		// An empty or null name is rejected before a loader is created, so save() never sees it.
		if (playlist == null || playlistName == null || "".equals(playlistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(playlistName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so a CANCEL can reach it, although onDestroy leaves the loader
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, playlistName);

					setStatus(PlaylistStatus.SAVED);

					sendPlaylistSaved(playlistName);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(playlistName, null);
				}
			}
		}
	}

	/**
	 * Each change is written synchronously, so a static status check made after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		persistStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String playlistName) {
		Intent i = new Intent();
		i.setAction("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", playlistName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes to disk before returning; this runs on the worker thread, so the main thread
	 * is not blocked.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;

		prefs = getSharedPreferences(
				"com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor;

			editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * either one being absent.
	 */
	private void sendError(String playlistName, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
		if (playlistName != null) {
			i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", playlistName);
		}
		if (playlistId != null) {
			i.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here, just as isSaving counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent call, so every send path can use
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active loader is marked cancelled unless a save is in progress; an active expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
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
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist;
				String playlistName = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 × 60 × 60000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000L);

				if (playlistName == null || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(playlistName, null);
				} else {
					playlist = loadPlaylist(playlistName, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist loaded just before
					// the flag was set is still dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(playlistName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();

							i.setAction("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is assigned before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", playlistName);
							i.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The STATUS extra carries whatever loadPlaylist set, such as STALE or
						// NOT_FOUND.
						Intent i = new Intent();
						i.setAction("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", playlistName);
						broadcastManager.sendBroadcast(i);
					}
				}

			} else if ("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works only on a playlist already placed in currentPlaylist by a load, an
				// earlier expansion or setCurrentPlaylist.
				Playlist prevPlaylist = Audioplayer_1613032401_686eeb8a21_PlaylistManager.currentPlaylist;

				if (prevPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					String origPlaylistId = prevPlaylist.id;
					boolean saveAfterExpansion = false;

					// Each resource id defaults to 0 when absent, and 0 is not a valid resource
					// id, so getStringArray would throw; all four must be supplied.
					int filesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");

					// An empty name turns off saving; a missing name passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpansion = intent.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					// Only a cancel that arrived before this point stops the build; a later one is
					// seen through the expander after the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, origPlaylistId);
						return;
					} else {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies the description, start index, shuffle mode and repeat
								// mode so the expanded playlist keeps the previous settings.
								expander.description = prevPlaylist.description;
								expander.startIndex = prevPlaylist.startIndex;
								expander.shuffleMode = prevPlaylist.shuffleMode;
								expander.repeatMode = prevPlaylist.repeatMode;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a playlist that was built anyway, and the ERROR
					// broadcast carries the original id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, origPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent i = new Intent();

							i.setAction("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							i.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(i);
						}

						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING, followed by SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, origPlaylistId);
					}
				}
			} else if ("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist reaches savePlaylist and ends in ERROR_SAVING.
				Playlist playlist = Audioplayer_1613032401_686eeb8a21_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the flags reach a worker that is still running; the
		// intent is passed on to super and later reaches onHandleIntent, which ignores it.
		if (intent != null && "com.prisalix.Audioplayer_1613032401_686eeb8a21.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
