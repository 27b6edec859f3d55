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
 * An {@link android.app.IntentService} subclass for handling an asynchronous
 * playlist load, save and expansion requests in a service
 */

public class Audio549000_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * hence volatile. broadcastError and the not-loaded broadcast report this value, so set it
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Shared preferences holding the last status
	private static final String PREFS_NAME = "com.prisalix.Audio549000.PlaylistManager";

	// Load intent parameters
	private static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
	/**
	 * A long extra. Zero or a negative value accepts a playlist file of any age, and when absent
	 * loadPlaylist is given one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";

	// Expansion intent parameters
	private static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The four resource array ids default to 0 when missing, and getStringArray then throws
	 * Resources.NotFoundException out of expandPlaylist.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast intent parameters
	private static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";

	// Action names
	private static final String ACTION_LOAD = "com.prisalix.Audio549000.PlaylistManager.action.LOAD";
	/**
	 * The name is built from getActionPrefix() plus a suffix, so renaming the prefix changes every
	 * action and broadcast string that receivers match.
	 */
	private static final String ACTION_SAVE = "com.prisalix.Audio549000.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.prisalix.Audio549000.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.prisalix.Audio549000.PlaylistManager.action.CANCEL";
	/**
	 * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS with the status name, such as STALE or NOT_FOUND, plus EXTRA_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when they are known.
	 */
	private static final String BROADCAST_ERROR = "com.prisalix.Audio549000.PlaylistManager.broadcast.ERROR";

	/** Broadcast manager from which to send playlist changes. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Carries out the low level loading and saving of the playlist file. It is held in a field so that it can be
	 * cancelled while it is working.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Carries out the low level expansion of the playlist. It is held in a field so that it can be cancelled
	 * while it is working.
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio549000_PlaylistManager() {
		// The name labels the single worker thread, and intents are handled one at a time in
		// arrival order.
		super("Audio549000_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.prisalix.Audio549000.PlaylistManager.";
	}

	/**
	 * This is a convenience routine for creating the intent for starting the load, for running in the UI thread
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio549000_PlaylistManager.class);
		// A max age of zero makes loadPlaylist accept the file whatever its timestamp.
		final long TURN_OFF_CACHING = 0;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, TURN_OFF_CACHING);
		return intent;
	}

	/**
	 * Returns the last status stored by the playlist manager in shared preferences, or unknown if none was stored.
	 * This allows the UI to know the status even if it was reported when the UI wasn't listening.
	 * @param context
	 * @return the last stored playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException, so constants that were once persisted must not be renamed.
		if ((playlistManagerSharedPreferences != null) && playlistManagerSharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(playlistManagerSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These checks read persisted status, so they can report a state left behind by a process that
	 * was killed mid-operation.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * One static instance of the currently loaded and optionally expanded playlist.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Not synchronized. The worker thread also assigns the field directly.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field before loading so that a cancel request or onDestroy can mark it
		// cancelled while it runs.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Load the playlist, without expanding it in case it was previously persisted
				final long nowMillisecs = System.currentTimeMillis();

				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// A timestamp in the future gives a negative age, which counts as stale unless
					// caching is turned off. For example, a max age of 86400000 and an age of
					// 3600000 loads the file, while an age of 90000000 gives STALE.
					long ageMillisecs = nowMillisecs - playlistFile.timestamp;
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {

						// Cancelled loads leave the status at LOADING and return null,
						// and the caller decides what is reported.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Send the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename or playlist skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
				// Just fall through and handle the failure below
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// The broadcast carries the filename even when it is null, and in that case the extra is
		// simply omitted.
		broadcastError(filename, null); // Send the broadcast
	}

	private void broadcastSaved(String filename) {
		// Send the broadcast
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_FILENAME, filename);

		// Send broadcast
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Reads the status field, so setStatus must be called with the failure status first.
	 */
	private void broadcastError(String filenameOrNull, String playlistIDOrNull) {
		// Send the broadcast
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(EXTRA_STATUS, status.name());
		if (filenameOrNull != null)
			newIntent.putExtra(EXTRA_FILENAME, filenameOrNull);
		if (playlistIDOrNull != null)
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistIDOrNull);

		// Send broadcast
		broadcastManager.sendBroadcast(newIntent);
	}

	private void expandPlaylist(Intent intent) {
		Playlist playlist = null;
		int saveAfterExpanding = 0;

		setStatus(PlaylistStatus.EXPANDING);

		Playlist currentPlaylist = getCurrentPlaylist();
		if (currentPlaylist != null) {
			final String loadedPlaylistID = currentPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String savedFilename = intent.getStringExtra(EXTRA_FILENAME); // Filename to save the expanded playlist to
			// A missing filename is null, and null passes this check, so saving can then be
			// attempted with a null name and ends in ERROR_SAVING.
			if (!"".equals(savedFilename)) {
				saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? 1 : 0);
			}

			// Checked before any work, so a cancel that arrives first skips the expansion and
			// the checks after it.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypeResId);

						// Get everything from the loaded playlist, just to make sure we carry it all along and don't have to refresh it all ourselves.
						expander.description = currentPlaylist.description;
						expander.startIndex = currentPlaylist.startIndex;
						expander.shuffleMode = currentPlaylist.shuffleMode;
						expander.repeatMode = currentPlaylist.repeatMode;

						// Expand the playlist from the resource arrays
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}

				}
			}


			// The expander field persists from earlier requests, so a previously cancelled
			// expander also takes this branch.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistID);
			}
			else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistID);
			}
			else { // If expansion was a success

				setStatus(PlaylistStatus.EXPANDED);

				// Send the playlist to the foreground service, if it can accept the playlist, to take care of loading it in its own thread
				AudioService.onPlaylistExpanded(playlist);

				// Send a broadcast about the playlist expansion
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast, so
				// receivers reading getCurrentPlaylist see it.
				Audio549000_PlaylistManager.currentPlaylist = playlist;
				newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				// Send broadcast
				broadcastManager.sendBroadcast(newIntent);

				// Save the expanded playlist, if necessary
				if (saveAfterExpanding != 0)
					savePlaylist(playlist, savedFilename);

			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	// Cancellation indicator
	private volatile boolean cancelled;

	/**
	 * Stores the new status and persists it in shared preferences
	 */
	private void setStatus(final PlaylistStatus newStatus) {

		// Store the new status
		status = newStatus;

		// commit() writes synchronously on the worker thread, so getStatus from another component
		// sees the value as soon as this returns.
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, final PlaylistStatus newStatus) {
		// Setup for a store
		SharedPreferences playlistManagerSharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistManagerSharedPreferences != null) {
			SharedPreferences.Editor editor = playlistManagerSharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Setup to be able to send broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state directly, and the loop in load is left
			// to notice it.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check to see if we need to shutdown instead of process the start command flags
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread before the intent is queued, so it can cancel work in
			// progress. The flag is never reset for the life of this service instance.
			cancelled = true;
			// Cancel the loader and expander if they are running
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Get the status ready
				setStatus(PlaylistStatus.LOADING);
				// Get the filename out of the request
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent. createLoadIntent always sends
				// 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // Default to a day
				if (filename != null && !"".equals(filename)) {
					// Start loading the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation takes priority over a successfully loaded playlist, which is
					// then discarded.
					if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Send the error broadcast
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Get the loaded playlist ready to be sent outside
						if (playlist != null) {
							// Send the success broadcast
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Make the loaded playlist the current playlist for others to use statically
							Audio549000_PlaylistManager.currentPlaylist = playlist;

							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							// Send broadcast
							broadcastManager.sendBroadcast(newIntent);
						}

					} else {
						// Send the error broadcast
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);

						// Send broadcast
						broadcastManager.sendBroadcast(newIntent);

					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send the error broadcast
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				expandPlaylist(intent); // Will cancel if it needs to
			} else if (ACTION_SAVE.equals(action)) {
				// Set before savePlaylist so that onDestroy will not cancel the loader during the
				// save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}

	}

}
