package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving, and expanding playlists in a background
 * thread. This service stops itself as soon as there are no pending requests.
 *
 * Playlists are loaded and saved by the {@link Playlist.PlaylistLoader} class and
 * expanded by the {@link Playlist.PlaylistExpander} class.
 *
 * A static {@link Playlist} field named {@code loadedPlaylist} is used to share the
 * most current {@link Playlist} between classes.
 *
 * The current {@link PlaylistStatus status} is stored in {@link SharedPreferences}, where
 * other classes can read it through {@link #readStatus(ContextWrapper)}.
 *
 * This class uses {@link LocalBroadcastManager} to broadcast the following:
 * <dl>
 *   <dt>broadcast.PLAYLIST_LOADED</dt>
 *   <dd>A playlist has been loaded.
 *     <ul>
 *       <li>{@code extra.FILENAME}: the file name of the playlist file that was loaded.
 *       <li>{@code extra.PLAYLIST_ID}: the {@link Playlist#id ID} of the loaded playlist.
 *     </ul>
 *   <dt>broadcast.PLAYLIST_EXPANDED</dt>
 *   <dd>A playlist has been expanded.
 *     <ul>
 *       <li>{@code extra.PLAYLIST_ID}: the {@link Playlist#id ID} of the expanded playlist.
 *     </ul>
 *   <dt>broadcast.PLAYLIST_SAVED</dt>
 *   <dd>A playlist has been saved.
 *     <ul>
 *       <li>{@code extra.FILENAME}: the file name of the playlist file that was saved.
 *     </ul>
 *   <dt>broadcast.PLAYLIST_NOT_LOADED</dt>
 *   <dd>A playlist could not be loaded.
 *     <ul>
 *       <li>{@code extra.FILENAME}: the file name of the playlist file that could not
 *           be loaded.
 *       <li>{@code extra.STATUS}: the name of the {@link PlaylistStatus status} at the
 *           point when the playlist could not be loaded.
 *     </ul>
 *   <dt>broadcast.ERROR</dt>
 *   <dd>An error occurred, or a request was cancelled, while loading, saving, or expanding
 *       a playlist.
 *     <ul>
 *       <li>{@code extra.PLAYLIST_ID}: the {@link Playlist#id ID} of the playlist.
 *           This field is present only when available.
 *       <li>{@code extra.FILENAME}: the file name of the playlist file. This field is
 *           present only when available.
 *       <li>{@code extra.STATUS}: the name of the {@link PlaylistStatus status}.
 *     </ul>
 * </dl>
 *
 * @see #createLoadIntent(Context, String)
 */
public class Audioplayer_1613032874_a024a5f28e_PlaylistManager extends IntentService {
	/**
	 * Last status set by this service instance; volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Replaced on every load and save request; onDestroy and a cancel request mark it CANCELLED
	 * from the main thread, so it must stay volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a cancel request in onStartCommand and never cleared, so once set, every later load
	 * or expand handled by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared across service instances and classes; replaced whenever a playlist is loaded or
	 * expanded, and read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1613032874_a024a5f28e_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1613032874_a024a5f28e_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;

	} // PlaylistManager

	// ------------------------------------------------------------------------
	// PlaylistManager specific code
	// ------------------------------------------------------------------------

	private static final String EXTRA_PREFIX =
			"com.prisalix.PlaylistManager.";

	/**
	 * Action names use this prefix, but extras use the shorter EXTRA_PREFIX, so the two sets of
	 * keys are not interchangeable.
	 */
	public static final String ACTION_PREFIX =
			"com.prisalix.Audioplayer_1613032874_a024a5f28e.PlaylistManager.";
	
	/**
	 * {@code Intent} name for loading playlists.
	 */
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	/**
	 * {@code Intent} name for saving the loaded playlist.
	 */
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	/**
	 * {@code Intent} name for expanding a previously loaded playlist.
	 */
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	/**
	 * {@code Intent} name for cancelling a playlist load or expand operation.
	 */
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * <b>Optional</b> custom {@code Intent} parameter for {@link #ACTION_LOAD} requests.
	 * Specifies the maximum number of milliseconds a Playlist file timestamp may be older
	 * than {@link System#currentTimeMillis()} at the time of the load request in order for
	 * it to be considered "fresh" and built. If this parameter's value is {@code 0},
	 * the age is not checked. Defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Custom {@code Intent} parameter for {@link #ACTION_LOAD}, {@link #ACTION_SAVE} and
	 * {@link #ACTION_EXPAND} requests: the name of the playlist file.
	 */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * String-array resource ids for an expand request; each defaults to 0 when it is absent, and
	 * all four arrays are read from resources.
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Only honored when the file name extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Convenience method builds an {@link #ACTION_LOAD} {@code Intent}
	 * for the specified context and the provided File name, and sets the
	 * "maximum age" parameter to 0 ("build the Playlist regardless of when it
	 * was loaded or saved the last time").
	 *
	 * @param context the context to build the Intent for.
	 * @param filename the name of the File to load.
	 * @return the built {@code Intent}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1613032874_a024a5f28e_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check, so the playlist is built however old its
		// file is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	} // createLoadIntent
	
	/**
	 * Handles requests to load a playlist on the handler thread.
	 *
	 * @param filename the name of the File to load.
	 * @param maxAgeMillisecs if > 0, the maximum number of milliseconds a Playlist can be
	 *                        older than {@link System#currentTimeMillis()}
	 *                        in order to use it.
	 *                        Set it to 0 to disable the check.
	 *
	 * @return the loaded playlist if successful; {@code null} otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader for every request, so onDestroy and cancel act on the loader of the request
		// that is currently running.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) try {
				// Taken before load(), so the age is measured from the moment the request
				// began, not from when loading finished.
				long timestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// When the loader is cancelled or failed after load(), nothing is built
				// and null is returned; a failed load records ERROR_LOADING.
				if (playlistFile.isCancelled()) // nothing to build
					;
				else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else {
					// This is the file's age. For example, a request at 100000 ms for a file
					// stamped 40000 gives 60000; with maxAge 86400000 that file is fresh.
					timestamp = timestamp - playlistFile.timestamp;
					// A timestamp in the future gives a negative age and is also treated as stale
					// when the age check is on.
					if ((maxAgeMillisecs > 0) && ((timestamp < 0) || (timestamp  > maxAgeMillisecs)))
						setStatus(PlaylistStatus.STALE);
					else  {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	} // loadPlaylist

	/**
	 * Static convenience method for reading the current {@link PlaylistStatus} of the
	 * playlist load/expand process from {@link android.content.SharedPreferences}.
	 *
	 * @return the PlaylistStatus stored under {@link #STATUS_TOKEN} in the
	 *         {@link #PLAYLIST_PREFS} preferences if the entry is defined. Otherwise,
	 *         returns {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The default is used when the key is absent. A stored name that matches no PlaylistStatus
		// constant makes valueOf throw.
		String statusName = PlaylistStatus.UNKNOWN.name();
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_TOKEN))
			statusName = prefs.getString(STATUS_TOKEN, statusName);
		return PlaylistStatus.valueOf(statusName);
	} // readStatus

	/**
	 * Getter for the prefix of the action and broadcast names used by this
	 * {@link IntentService}.
	 *
	 * @return the constant {@link #ACTION_PREFIX} tag.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	} // getActionPrefix

	/**
	 * Mutator method caches a {@link Playlist} in {@link #loadedPlaylist},
	 * replacing the previous one.
	 *
	 * @param playlist the Playlist to cache.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	} // setLoadedPlaylist

	/**
	 * Handles requests to save a playlist on the handler thread.
	 * @param playlist the Playlist to save.
	 * @param filename the Playlist file to write the Playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Validation failures still record ERROR_SAVING and broadcast an error, so listeners
		// always hear the outcome of a save.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.
					PlaylistLoader(playlist);
			if (playlistFile == null)
				;
			else
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	} // savePlaylist

	/**
	 * Save the playlist {@link PlaylistStatus}.
	 *
	 * Use {@link #writeStatus(String, PlaylistStatus)} to save it into
	 * {@link android.content.SharedPreferences}.
	 *
	 * @param status the new playlist load/expand/etc. status to save to this
	 *               {@code PlaylistManager} and the persistent {@code SharedPreferences}.
	 *
	 * @see #writeStatus(String, PlaylistStatus)
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference, so the broadcast helpers that read the field see
		// the new status.
		this.status = status;
		writeStatus(STATUS_TOKEN, status);
	} // setStatus

	public static final String PLAYLIST_PREFS =
			"com.prisalix.Audioplayer_1613032874_a024a5f28e.PlaylistManager";

	public static final String BROADCAST_PREFIX =
			"com.prisalix.Audioplayer_1613032874_a024a5f28e.PlaylistManager.broadcast.";


	private static final String STATUS_TOKEN =
			"STATUS";


	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	/**
	 * Saves the playlist {@link PlaylistStatus} in the {@link #PLAYLIST_PREFS}
	 * preferences, where other classes may read it.
	 *
	 * @param key the preference key to write.
	 * @param status the playlist load/expand/etc. status to write to
	 *               {@link android.content.SharedPreferences}.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the calling thread, so readStatus in another
				// component sees the value at once.
				editor.commit();
			}
		}
	} // writeStatus

	/**
	 * Sends a local broadcast whenever a playlist was saved.
	 *
	 * @param filename the file name of the saved playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is assigned only in onCreate, so the broadcast helpers assume the
		// service has been created.
		broadcastManager.sendBroadcast(statusIntent);
	}

	/**
	 * Returns the currently cached playlist.
	 *
	 * @return Playlist the cached playlist.
	 */

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	} // getLoadedPlaylist

	/**
	 * Checks whether playlist tracks are currently being expanded.
	 *
	 * @param context the {@link ContextWrapper context} we need to look
	 *                the playlist loading/expansion status.
	 *
	 * @return {@code true} if playlist tracks are currently being expanded;
	 *         {@code false} otherwise.
	 *
	 * @see Audioplayer_1613032874_a024a5f28e_PlaylistManager#isLoadingOrExpanding(ContextWrapper)
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	} // isExpanding

	/**
	 * Checks whether a playlist is currently being loaded or expanded.
	 *
	 * @param context the {@link ContextWrapper context} we need to look
	 *                the playlist loading/expansion status.
	 *
	 * @return {@code true} if a playlist is being loaded or expanded;
	 *         {@code false} otherwise.
	 *
	 * @see #isExpanding(ContextWrapper)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	} // isLoadingOrExpanding

	/**
	 * Checks whether a playlist is currently being either saved or expanded.
	 *
	 * @param context the {@link ContextWrapper context} we need to look
	 *                the playlist expansion/saving status.
	 *
	 * @return {@code true} if a playlist is being saved or expanded;
	 *         {@code false} otherwise.
	 *
	 * @see #isExpanding(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	} // isSavingOrExpanding

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	/**
	 * Upon this service's destruction, cancels a running or pending load
	 * (unless a playlist is being saved) and a running or pending expansion.
	 */
	@Override
	public void onDestroy() {
		// A pending or running save is left alone when the service is destroyed; only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending())
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander !=null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
		super.onDestroy();
	} // onDestroy

	/**
	 * Main per-intent worker method: handles requests to load, expand, and save playlists on
	 * the handler thread.
	 * This method broadcasts the following messages:
	 * <ul>
	 *   <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
	 *   <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
	 *   <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
	 *   <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
	 *   <li>{@link #BROADCAST_ERROR}</li>
	 * </ul>
	 *
	 * @param intent the request to be matched.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written first, so isLoadingOrExpanding is true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, playlists older than one day (86400000 ms) are treated
				// as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * DateUtils.HOUR_IN_MILLIS);
				Playlist playlist = null;
				if (TextUtils.isEmpty(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancelled loader, or a cancelled expander left over
					// from an earlier request, is reported as a cancelled load.
					if (cancelled || ((playlistFile !=null) && playlistFile.isCancelled()) ||
							((playlistExpander !=null) && playlistExpander.isCancelled())) {
						// the load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else { // playlist is null
						broadcastPlaylistNotLoaded(filename);
					}
				}
				// The return prevents a load request from also matching the later action branches.
				return;
			} // ACTION_LOAD

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getLoadedPlaylist();
				String playlistId = null;
				if (currentPlaylist != null) {
					// id and playlistId are kept so that error broadcasts can name the playlist
					// even after the expand fails.
					String id = playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so a null name can still reach
					// savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterLoading =
							!"".equals(filename) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources =  getResources();
						if (resources != null) {
							playlistExpander = new Playlist.
									PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);


								playlistExpander.startIndex = currentPlaylist.startIndex;
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} // end if (playlistExpander != null)
						} // end if (resources != null)
					} // end if (currentPlaylist != null)

					// A cancelled expander means the cancel arrived while it was
					// expanding.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the newly built, expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
								broadcastPlaylistExpanded(playlist);
							if (saveAfterLoading)
								savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else { // currentPlaylist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
				}
			} // ACTION_EXPAND
			else
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; null or empty inputs end in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} // ACTION_SAVE
			else
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} // ACTION_CANCEL
		} // end intent != null
	} // onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because onHandleIntent would see it only
		// after the queued work had finished.
		if ((intent !=null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping the service triggers onDestroy, which cancels the loader and expander
			// again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	private void broadcastError(String fileName, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status is never null here, because the constructor sets it to UNKNOWN.
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			statusIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(statusIntent);
	} // broadcastError

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(statusIntent);
	} // broadcastPlaylistNotLoaded

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent statusExpandedIntent = new Intent();
		statusExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		statusExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Caches the expanded playlist so that later save and expand requests use it.
		loadedPlaylist = playlist;
		statusExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(statusExpandedIntent);

	} // broadcastPlaylistExpanded
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Caches the loaded playlist so that later expand and save requests use it.
		loadedPlaylist = playlist;
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(statusIntent);
	} // broadcastPlaylistLoaded
}
