/*
 * Runs playlist loading, saving and expansion on the IntentService's single worker thread, which
 * onHandleIntent dispatches by intent action. Each step records a PlaylistStatus through
 * setStatus, which keeps it in memory and in shared preferences so the static queries such as
 * getStatus can read it from other components. Results reach the UI as local broadcasts. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later save and expand requests
 * read, so a load or a setCurrentPlaylist call must come first. Cancel requests are caught in
 * onStartCommand on the calling thread, where they flag the running loader or expander and stop
 * the service.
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

/**
 * Intent service that loads, expands and saves playlists and reports the
 * result to UI components through local broadcasts. The current status is
 * also stored in the shared preferences so other components can query it.
 */
public class Audio548984_PlaylistManager extends IntentService {

	// Intent actions, extras
	private final static String PREFIX = "com.prisalix.Audio548984.PlaylistManager.";
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so receivers must read extras
	 * with these exact keys, not with keys built from PREFIX.
	 */
	private final static String EXTRA_PREFIX = "com.prisalix.PlaylistManager.";
	/**
	 * Name of the preferences file; the status is stored in it under the key "STATUS", written by
	 * saveStatus and read by getStatus.
	 */
	private final static String PREFS_NAME = "com.prisalix.Audio548984.PlaylistManager";
	private final static String ACTION_LOAD          = PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND        = PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE          = PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL        = PREFIX + "action.CANCEL";
	private final static String EXTRA_FILENAME       = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS         =  EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID    =  EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID    = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// Last status set by this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only actions and broadcasts start with this prefix, so receivers can match names such as
	 * PREFIX + "broadcast.PLAYLIST_LOADED"; extra keys cannot be built from it.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	// Local broadcaster used to notify UI components / activities
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Loader reference: useful for cancel / change state during loading/saving
	private volatile Playlist.PlaylistLoader loader;
	// Expander reference: useful for cancel / change state during expanding
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by onStartCommand when a CANCEL intent arrives and read by the worker thread in
	 * onHandleIntent, which is why it is volatile, like the loader and expander fields.
	 */
	private volatile boolean cancelled;
	


	/**
	 * The name passed to super is used for the worker thread.
	 */
	public Audio548984_PlaylistManager() {
		super("Audio548984_PlaylistManager");
	}

	/**
	 * Because the max age is always put here, the one-day default in onHandleIntent never applies
	 * to intents built by this method.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548984_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Stores a new loader in the field so onStartCommand and onDestroy can cancel it while load
	 * reads storage. Returns null on a stale, failed, cancelled or missing file. On cancel no
	 * status is set here, so LOADING stays until the caller records the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (! this.loader.isCancelled() && ! this.loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a playlist saved 90000000 ms before
					// the load started, the age exceeds the limit, so the status becomes STALE and
					// null is returned.
					long playlistAge = timestamp - loader.timestamp;
					// Stale when older than the max age or stored with a future timestamp
					if (maxAgeMillis > 0 && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {												
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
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
	 * Reads the stored value, so it works from any context whether or not the service is running;
	 * it returns UNKNOWN when no status has ever been saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences preferences = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);				
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors and
	 * with onHandleIntent.
	 */
	static private Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		Audio548984_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a new loader and saves it, ending with SAVED
	 * or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is recorded before the loader field is replaced, so onDestroy sees SAVING and
		// does not mark the saving loader as cancelled.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}		
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	
	/**
	 * Stores the status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy is read by broadcastError and onDestroy; the stored copy is read by
		// the static status queries.
		this.status = status;
		saveStatus("STATUS", status);
	}
	/**
	 * A successful save carries only the filename, not the playlist id.
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Return a successful message broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 				
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit stores the value synchronously before returning, so a status query made after
	 * setStatus returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences =  this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
		   SharedPreferences.Editor editor = sharedPreferences.edit();
		   if (editor != null) {
			  editor.putString(key, status.name());
			  editor.commit();
		   }
		}
	}
	
	/**
	 * Every failure and cancel outcome uses this one action, and receivers tell them apart by
	 * EXTRA_STATUS. That extra holds whatever setStatus last stored, so callers must set the
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the current status with the filename and playlist id, if any
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 				
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}	
	

	/**
	 * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Like the two queries below, it reads the stored status, so the answer reflects the last
	 * value saved, which persists after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// All broadcasts go through this instance, and onCreate runs before any intent reaches
		// onHandleIntent.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// No need to free any service variables (e.g. playlist), but cancel during loading / expanding
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.loader != null && (this.loader.isPending() || this.loader.isRunning()))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker thread handles queued intents one at a time, so load, save and expand never
		// overlap one another.
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
				// load, including the rejection of an empty filename.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Successful load: do not notify loading if cancelled while accessing storage
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Return a successful message broadcast
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);							
						}
					} else {
						// Error loading playlist
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 				
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);				
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static currentPlaylist rather than a playlist taken from the intent;
				// savePlaylist sets SAVING again and reports its own outcome.
				this.savePlaylist(Audio548984_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the playlist from an earlier load, so without one it fails
				// at once with ERROR_EXPANDING.
				final Playlist basicPlaylist = Audio548984_PlaylistManager.currentPlaylist;
				if (basicPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basicPlaylist.id;
				// A missing resource id extra reads as 0.
				final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null filename keeps the extra's value;
				// if that is true, savePlaylist later rejects the null name with ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// Catches a cancel that arrived before this expansion started.
				if (this.cancelled) { // (cancelled while waiting for reply)
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlaylist.id);
					return;
				} else if (basicPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field so a cancel arriving during addTracks or build can
						// reach it.
						this.expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.title);
						if (this.expander != null) {
							final String fileRefs[]     = resources.getStringArray(filesResId);
							final String trackTitles[]  = resources.getStringArray(titlesResId);
							final String trackDescs[]   = resources.getStringArray(descriptionsResId);
							final String trackTypes[]   = resources.getStringArray(trackTypesResId);
							// clones metadata from basic playlist, then sets beans and builds
							this.expander.startIndex = basicPlaylist.startIndex;
							this.expander.description = basicPlaylist.description;
							this.expander.shuffleMode = basicPlaylist.shuffleMode;
							this.expander.repeatMode = basicPlaylist.repeatMode;
							expandedPlaylist = this.expander.addTracks(fileRefs, trackTitles, trackDescs, trackTypes).build();
						}
					}
				}
				
				// Checked after build so a cancel that happened during expansion wins over a
				// result that was still built.
				if (this.expander != null && this.expander.isCancelled()) { // (cancelled while waiting for reply)
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist here, which also becomes
					// currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Return a successful message broadcast
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the basic one before the broadcast, so
						// later save and expand requests use it.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);							
					}
					if (saveAfterExpanding) {
						// Runs after the expanded broadcast, so receivers get that first and then
						// a saved or error broadcast; the status then ends as SAVED or
						// ERROR_SAVING, not EXPANDED.
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}			
			} // expand?
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			final String action = intent.getAction();			
			// onStartCommand runs on the calling thread before the intent is queued, so cancel
			// takes effect while the worker is busy. The intent still goes to super and is queued,
			// and onHandleIntent then ignores CANCEL.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// Note 'saving' is synchronous, but 'loading' and 'expanding' are not...
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
