/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an in-process local broadcast. The playlist most recently loaded or
 * expanded is kept in a static field that other classes can read or replace, and expanding and
 * saving both start from it. Each step's PlaylistStatus is stored in private shared preferences,
 * so readStatus and its helpers can answer from any context. A cancel intent is handled on the
 * main thread in onStartCommand by setting a volatile flag and cancelling the current loader or
 * expander, and the worker checks these once its step finishes.
 */
package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.prisalix.Playlist.PlaylistExpander;
import com.prisalix.Playlist.PlaylistLoader;
import com.prisalix.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio548992_PlaylistManager extends IntentService {
	/**
	 * ACTION_PREFIX, with its final dot removed, is also the name of the shared preferences file,
	 * so changing it leaves any previously stored status under the old name.
	 */
	private static final String ACTION_PREFIX = "com.prisalix.Audio548992.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.prisalix.PlaylistManager.";
	private static final String ACTION_LOAD_FROM_FILE =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String PREF_STATUS = "STATUS";

	public Audio548992_PlaylistManager() {
		super("Audio548992_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the static playlist, which is shared by every instance of this service and replaced
	 * only after a load or expansion that was not cancelled.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the same preferences file that writeStatusPref writes,
	 * "com.prisalix.Audio548992.PlaylistManager", and returns UNKNOWN until a status has been
	 * stored; stored values are enum names, so valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
			MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}	

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through this
	 * intent is accepted however old its file is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_FROM_FILE, null, context,
			Audio548992_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	private static Playlist loadedPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent creates them on the worker thread.
	 */
	private volatile PlaylistLoader fileTask;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish; otherwise a pending or
		// running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			// cancel PlaylistLoader task
			boolean stop = false;
			if (fileTask.isPending()) {
				// stop file load
				stop = true;
			}
			else if (fileTask.isRunning()) {
				// prevent file save
				stop = true;
			}
			if (stop) {
				fileTask.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			// cancel PlaylistExpander task
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_FROM_FILE.equals(action)) {
				// load a playlist from file
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit defaults to one day, 86,400,000 ms, which is
				// applied in loadPlaylist.
				final long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
				if (filename != null && !"".equals(filename)) {
					// load the playlist specified in the intent
					Playlist playlist =
						loadPlaylist(filename, maxAge);
					// check if user hit Cancel button
					if (cancelled ||
						(fileTask != null &&
							fileTask.isCancelled()) ||
						(expander != null &&
							expander.isCancelled())) {
						// load operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						 // Cancellation takes precedence: any playlist that loadPlaylist returned
						 // is dropped and an error broadcast carrying CANCELLED_LOADING is sent
						 // instead.
						 broadcastError(filename, null);
					}
					else if (playlist != null) {
						// playlist loaded
						if (playlist != null) {
							// broadcast the playlist
							final Intent bcastIntent =
								new Intent();
							bcastIntent.setAction(
								ACTION_PLAYLIST_LOADED);
							bcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// that calls getCurrentPlaylist gets the new one.
							loadedPlaylist = playlist;
							// include playlist filename
							bcastIntent.putExtra(
								EXTRA_FILENAME, filename);
							// include playlist ID
							bcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
					}
					else {
						// playlist was not loaded
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction(
							ACTION_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist goes with the broadcast, so receivers
						// can tell a stale file from one that is missing or unreadable.
						bcastIntent.putExtra(EXTRA_STATUS,
							status.name());
						// include playlist filename
						bcastIntent.putExtra(EXTRA_FILENAME,
							filename);
						broadcaster.sendBroadcast(bcastIntent);						
					}
				}
				else {
					// A null or empty filename is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// expand the current playlist from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				// The code works on a local copy of the static field, so a setCurrentPlaylist call
				// during expansion does not change the playlist being expanded.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent, so callers must
					// pass all four array ids.
					final int fileListResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleListResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descListResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving is considered only when the filename is not ""; a null filename also
					// passes this check, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					// The flag is checked only here, before work starts; a cancel that arrives
					// during addTracks is detected afterwards through expander.isCancelled.
					if (cancelled) {
						// operation was cancelled before it started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before building so that a cancel
							// or onDestroy on the main thread can reach it.
							expander = new PlaylistExpander(
								currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] fileList =
									res.getStringArray(
										fileListResId);
								final String[] titleList =
									res.getStringArray(
										titleListResId);
								final String[] descList =
									res.getStringArray(
										descListResId);
								final String[] trackTypes =
									res.getStringArray(
										trackTypesResId);
								// The expander takes over the current playlist's description, start
								// index, shuffle mode and repeat mode.
								expander.startIndex = currentPlaylist.startIndex;
								expander.description = currentPlaylist.description;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode =
									currentPlaylist.repeatMode;
								// expand the playlist
								playlist = expander.addTracks(
									fileList, titleList, descList, trackTypes).build();
							}
						}
					}
					// check if user hit Cancel button
					if (expander != null && expander.isCancelled()) {
						// operation was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// succeeded
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// broadcast the expanded playlist
							final Intent bcastIntent =
								new Intent();
							bcastIntent.setAction(
								ACTION_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							// include playlist ID
							bcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcastIntent);
						}
						// save the playlist to the specified file
						if (save) {
							// Saving reuses fileTask and moves the status from EXPANDED through
							// SAVING to SAVED or ERROR_SAVING, sending its own broadcast after the
							// expanded one.
							savePlaylist(playlist, filename);
						}
					}
					else {
						// failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// save playlist object to specified file
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current; if none has been loaded, savePlaylist
				// broadcasts ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		// onStartCommand runs on the main thread as soon as an intent arrives, while earlier
		// intents may still be running on the worker, so a cancel handled here can reach a load or
		// expansion already in progress.
		if (ACTION_CANCEL.equals(action)) {
			// request cancellation to onHandleIntent thread
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// After stopSelf, onDestroy cancels anything still running; super.onStartCommand still
			// queues the cancel intent, whose branch in onHandleIntent does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,
		final long maxAge) {
		Playlist playlist = null;
		fileTask = new PlaylistLoader();
		if (fileTask != null) {
			try {
				// now is taken before the read, so age is measured from when loading began.
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// continue only if the task was neither cancelled nor failed
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// check if playlist is older than max permissible age
					long lastModified = fileTask.timestamp;
					long age = (now - lastModified);
					// Example: now 10,000, timestamp 4,000 and maxAge 5,000 give an age of 6,000,
					// which exceeds the limit, so the status is STALE and null is returned. A
					// timestamp later than now gives a negative age and is also STALE. A maxAge of
					// 0 skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService is notified only of fresh playlists; stale, failed or
						// cancelled loads return null without notifying it.
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException noFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null playlist, a null filename or an empty filename all lead to an ERROR_SAVING
		// broadcast that carries the filename as given.
		if (playlist == null) {
			error = true;
		}
		else if (filename == null) {
			error = true;
		}
		else if ("".equals(filename)) {
			error = true;
		}
		// save playlist to local file
		else {
			setStatus(PlaylistStatus.SAVING);
			// fileTask now holds the saving loader; onDestroy sees the SAVING status and does not
			// cancel it.
			fileTask = new PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					error = true;
					ioe.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}		
	}

	/**
	 * The field supplies the status sent in broadcasts, and the preference serves readStatus
	 * callers in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when this method is called, so callers set the final status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		// include playlist filename
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// include playlist ID
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent =
			new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// include playlist filename
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
	}
	
	private void writeStatusPref(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				// commit writes synchronously, so the new status is already stored when the next
				// broadcast goes out, and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
	}
}
