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
 * Manager/Worker class for handling playlist specific tasks in a background
 * thread. This manager is responsible for loading, expanding, saving and
 * cancelling playlists.
 */
public class Audioplayer_1613033510_7845104a57_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file name that holds the persisted status; it also forms the prefix of
	 * every intent and broadcast action, so renaming it changes all of them.
	 */
	static final String PREFS_NAME = "com.prisalix.Audioplayer_1613033510_7845104a57.PlaylistManager";

	// Key to read/write the playlist manager status.
	static final String KEY_STATUS = "STATUS";

	/**
	 * Prefix of intent actions we can handle.
	 */
	static final String ACTION_PREFIX = PREFS_NAME + ".";

	/**
	 * Prefix of intent and broadcast extras.
	 */
	static final String EXTRA_PREFIX = "com.prisalix.PlaylistManager.";

	/**
	 * Intent action for loading a playlist.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Intent action for saving a playlist.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Intent action for expanding a playlist.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Intent action for cancelling ongoing playlist loading / expanding.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Intent extra when loading and saving a playlist.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Intent extra when loading: Allowed max age for playlist to be loaded.
	 * Playlists older than this will not be loaded. Value is in milliseconds;
	 * zero or less disables the check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra when expanding a playlist: Reference to resources defining
	 * files.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";

	/**
	 * Intent extra when expanding a playlist: Reference to resources defining
	 * titles.
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	/**
	 * Intent extra when expanding a playlist: Reference to resources defining
	 * descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra when expanding a playlist: Reference to resources defining
	 * track types.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra when expanding a playlist: Whether to save expanded playlists
	 * afterwards.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast prefix of actions we can broadcast when done with our work.
	 */
	static final String BC_ACTION_PREFIX = PREFS_NAME + ".broadcast.";

	/**
	 * Broadcast action to fire upon successful loading of a playlist.
	 */
	static final String BC_ACTION_PLAYLIST_LOADED = BC_ACTION_PREFIX
			+ "PLAYLIST_LOADED";

	/**
	 * Broadcast action to fire upon failed load of a playlist.
	 */
	static final String BC_ACTION_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action to fire upon successful save of our playlist.
	 */
	static final String BC_ACTION_PLAYLIST_SAVED = BC_ACTION_PREFIX
			+ "PLAYLIST_SAVED";

	/**
	 * Broadcast action to fire when expanding of playlist is done.
	 */
	static final String BC_ACTION_PLAYLIST_EXPANDED = BC_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action to fire when we're done with errors.
	 */
	static final String BC_ACTION_ERROR = BC_ACTION_PREFIX + "ERROR";

	/**
	 * Broadcast extra containing the last status after receiving the
	 * BC_ACTION_ERROR broadcast.
	 */
	static final String BC_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Broadcast extra containing filename after receiving the
	 * BC_ACTION_PLAYLIST_SAVED, BC_ACTION_PLAYLIST_LOADED or
	 * BC_ACTION_ERROR broadcast.
	 */
	static final String BC_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Broadcast extra containing playlist ID after receiving the
	 * BC_ACTION_PLAYLIST_LOADED or BC_ACTION_ERROR broadcast.
	 */
	static final String BC_EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Local-only broadcasts, so results reach receivers inside this app process only. Set in
	 * onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus keeps this field and the persisted copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each short-lived service instance; ACTION_EXPAND and
	 * ACTION_SAVE read it, and successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist;

	// Helpers for background loading/saving and expanding.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by ACTION_CANCEL and never cleared, so it affects only the instance that received
	 * the cancel; stopSelf then ends that instance.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1613033510_7845104a57_PlaylistManager() {
		super("Audioplayer_1613033510_7845104a57_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Max age 0 turns off the age check in loadPlaylist, whereas an intent without this extra
		// gets a one-day limit.
		final Intent intentLoad = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1613033510_7845104a57_PlaylistManager.class);
		intentLoad.putExtra(Audioplayer_1613033510_7845104a57_PlaylistManager.EXTRA_FILENAME,
				filename);
		intentLoad.putExtra(
				Audioplayer_1613033510_7845104a57_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				(long) 0);
		return intentLoad;
	}

	private Playlist loadPlaylist(final String filename,
			final long allowableAge) {
		Playlist playlist = null;

		// Holds temporary data when loading/saving.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Timestamp is taken before loading, so time spent loading does not count toward the
			// playlist's age.
			final long requestTime = System.currentTimeMillis();

			loader.load(this, filename);

			// Not loaded.
			if (loader.hasFailed() || loader.isCancelled()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Check valid age.
			final long age = requestTime - loader.timestamp;
			// A negative age means the file's timestamp is later than the request time; with a
			// limit set, that is treated as stale, like an over-age file.
			if (allowableAge > 0 && (age < 0 || age > allowableAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// The service is told only after the status is FRESH, so a status read from inside the
			// callback already shows success.
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * You can use this method to synchronously read the current status, however
	 * you should note that the status flag might get stuck in the intermediate
	 * state.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing has been persisted yet. valueOf throws if the stored
		// string names no PlaylistStatus constant.
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			current = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return current;
	}

	/**
	 * Intent actions will have this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1613033510_7845104a57_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// An empty or null filename or playlist fails before SAVING is set, so the status goes
		// straight to ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BC_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BC_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BC_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(BC_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(BC_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist, or null if none has been set yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Currently expanding?
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Currently loading or expanding?
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Currently saving or expanding?
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// LIFECYCLE AND ASYNCHRONOUS OPERATIONS
	//
	// ////

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels unfinished background work, except while saving.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a half-written file is less likely; only a load
		// is marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		// Load playlist.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no max-age extra the limit is one day: 24*60*60*1000 = 86,400,000 ms.
			// createLoadIntent passes 0 to skip the check.
			final long allowableAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load
			final Playlist playlist = loadPlaylist(filename, allowableAge);

			// Cancelled.
			if (cancelled || loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcast success.
			if (playlist != null) {
				if (playlist != null) {
					final Intent intent1 = new Intent();
					intent1.setAction(BC_ACTION_PLAYLIST_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast goes out, so receivers
					// that call getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					intent1.putExtra(EXTRA_FILENAME, filename);
					intent1.putExtra(BC_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent1);
				}
			} else {
				final Intent intent2 = new Intent();
				intent2.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here can be STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist,
				// which tells receivers why nothing was loaded.
				intent2.putExtra(BC_EXTRA_STATUS, status.name());
				intent2.putExtra(BC_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);

			}
		}

		// Expand playlist.
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Get expanded playlist.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = sourcePlaylist.id;
			Playlist playlist = null;

			// Get expand data.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty name. A null filename still passes this
			// test, but savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Cancel immediately if called.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}

			// Expand.
			if (sourcePlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.title);
					if (expander != null) {
						// Setup resources.
						final String[] files = resources
								.getStringArray(filesResId);
						final String[] titles = resources
								.getStringArray(titlesResId);
						final String[] descriptions = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Copy source tags onto expanded playlist.
						expander.description = sourcePlaylist.description;
						expander.startIndex = sourcePlaylist.startIndex;
						expander.shuffleMode = sourcePlaylist.shuffleMode;
						expander.repeatMode = sourcePlaylist.repeatMode;
						// Expand.
						playlist = expander
								.addTracks(files, titles, descriptions,
										trackTypes).build();
					}
				}
			}

			// Cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}

			// Broadcast success.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// The service is told about the expanded playlist, and this happens before the
				// current playlist is replaced below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					final Intent intent1 = new Intent();
					intent1.setAction(BC_ACTION_PLAYLIST_EXPANDED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					intent1.putExtra(BC_EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent1);
				}

				// Trigger save action after a successful expansion.
				if (saveAfterExpanding) {
					// Runs on the same worker thread, so the status moves EXPANDED then SAVING and
					// SAVED (or ERROR_SAVING), and the saved broadcast follows the expanded one.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		}

		// Save the current playlist state.
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets the status again, either to SAVING or, if input is invalid, to
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Cancel is handled here on the main thread because onHandleIntent works through intents
		// one at a time, and a cancel queued there would run only after the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		// Every intent, cancel included, is still passed on and queued; onHandleIntent ignores
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
