package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audio548971_PlaylistManager extends IntentService {
	private static final String INTENT_ACTION_PREFIX = "com.prisalix.Audio548971"+".PlaylistManager.";

	private static final String INTENT_ACTION_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	// Intents broadcast by this service
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_BROADCAST_PREFIX+"PLAYLIST_LOADED";
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_BROADCAST_PREFIX+"PLAYLIST_SAVED";
	static final String INTENT_ACTION_BROADCAST_ERROR = INTENT_ACTION_BROADCAST_PREFIX + "ERROR";

	// Extras use a prefix without the activity part
	private static final String INTENT_ACTION_EXTRA_PREFIX = "com.prisalix.PlaylistManager.extra.";
	// Actions handled by this service
	static final String INTENT_ACTION_PREFIX_LOAD = INTENT_ACTION_PREFIX + "action.";
	/**
	 * The load, expand and save prefixes are identical, so the three actions differ only by their
	 * suffix.
	 */
	static final String INTENT_ACTION_PREFIX_EXPAND = INTENT_ACTION_PREFIX + "action.";
	static final String INTENT_ACTION_PREFIX_SAVE = INTENT_ACTION_PREFIX + "action.";
	private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX_LOAD+"LOAD";
	private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX_EXPAND+"EXPAND";
	private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX_SAVE+"SAVE";
	/**
	 * Cancel is matched in onStartCommand on the calling thread; by the time onHandleIntent sees
	 * it, there is nothing left to do.
	 */
	private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX+"action.CANCEL";
	// Current status, also persisted for querying using isBusy()
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Preferences file holding the persisted status
	private static final String PREFERENCES_PLAYLIST_MANAGER = "com.prisalix.Audio548971"+".PlaylistManager";
	/**
	 * Zero or negative means a cached file of any age is accepted; see loadPlaylist.
	 */
	static final String EXTRA_CACHE_MAX_AGE_MILLISECS = INTENT_ACTION_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = INTENT_ACTION_EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = INTENT_ACTION_EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = INTENT_ACTION_EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = INTENT_ACTION_EXTRA_PREFIX+"TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_ACTION_EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_ACTION_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_ACTION_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = INTENT_ACTION_EXTRA_PREFIX + "STATUS";
	/**
	 * The key under which setStatus persists the status name; loadStatus reads it back with
	 * PlaylistStatus.valueOf, so a stored value must match an enum constant name.
	 */
	static private final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
    // Utility handles to playlist utility classes
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing shown ever resets it, so once set it applies to every later load and expand this
     * instance handles.
     */
    private volatile boolean cancelled;
    // The in-memory playlist being handled
	private static Playlist currentPlaylist;
	
	public Audio548971_PlaylistManager() {
		super("Audio548971_PlaylistManager");
	}

	/**
	 * Create an Intent to ask the Playlist Manager to load a playlist from disk. The cached copy is used regardless of its age.
	 * @param context The hosting application's context
	 * @param filename The name of the locally cached playlist
	 * @return an Intent to send to the Playlist Manager
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio548971_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age disables the age check, so a cached copy of any age is loaded.
		intent.putExtra(EXTRA_CACHE_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	/**
	 * May block; runs on the service's worker thread.
     * @param maxAgeMillis the oldest a cache file can be for it to be consumed as a valid cache entry, no limit if not positive. Otherwise, it will fail with status of PlaylistStatus.STALE.
	 * @return the loaded playlist, or null if it could not be loaded.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
        		// The time is taken before loading, so the age is measured against the start of
        		// the load rather than its end.
        		long currentTime = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			long age = currentTime - loader.timestamp;
        			// A negative age, meaning a timestamp in the future, counts as stale unless
        			// the age check is disabled. For example, with a max age of 86400000 and an
        			// age of 90000000, the status becomes STALE and null is returned.
        			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
        				playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				// This runs only on a fresh load. A stale, cancelled or failed load
        				// returns null without notifying AudioService.
        				AudioService.onPlaylistLoaded(playlist); // notify that playlist parse has completed
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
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
     * @param wrapper Typically an application context
     * @return Status of the playlist manager, mainly useful for detecting whether it is busy or not
     */
    static PlaylistStatus loadStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	// The contains check keeps UNKNOWN when nothing has been persisted yet.
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		// If the stored name matches no enum constant, valueOf throws.
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}    	
    	return status;
    }
    /**
     * @return Prefix for Intent actions and broadcasts specific to Playlist Management
     */
    public static String getActionPrefix() {
    	return INTENT_ACTION_PREFIX;
	}
    /**
     * Allow playlist manager to know what should be expanded and saved.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    /**
     * Save a playlist to disk.
     * @param playlist expanded playlist
     * @param filename file name to save as, must not be empty
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	// A newly constructed object is never null, so this early return never runs.
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	    		return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
		// This is reached for a null playlist, a null or empty filename, or a failed save, and all
		// three are reported with the same ERROR_SAVING status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The status is persisted on every change so other components can query it through
    	// loadStatus without binding to the service.
    	putStatus(PREF_STATUS, status);
    }
	private void broadcastPlaylistSaved(String filename) {
		Intent bc = new Intent();
		bc.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
	}

	// Utility methods
	/**
	 * Persists the status under the given key. This is an expensive operation because it commits every time it is called.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, and the worker thread blocks until the write
				// finishes.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistID) {
		Intent bc = new Intent();
		bc.setAction(INTENT_ACTION_BROADCAST_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners read the reason from the current status, so setStatus must be called before
        // broadcastError.
        bc.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	bc.putExtra(EXTRA_FILENAME, filename);        	
        }
        if (playlistID != null) {
        	bc.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(bc);		
	}
	/**
	 * @return The in-memory Playlist being handled by the Playlist Manager.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Readability wrapper around loadStatus.
	 * Useful for determining whether to restart the Playlist Manager's background thread
	 * @param wrapper typically an application context
	 * @return true if background thread is loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus status = loadStatus(wrapper);
    	// The load and expand checks read the persisted status, which can still say LOADING or
    	// EXPANDING after the process dies mid-task.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Readability wrapper around loadStatus.
	 * Useful for determining whether to restart the Playlist Manager's background thread
	 * @param wrapper typically an application context
	 * @return true if background thread is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
    	return (loadStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Readability wrapper around loadStatus.
	 * Useful for determining whether to show a busy dialog or restart background thread
	 * @param wrapper typically an application context
	 * @return true if background thread is expanding or saving a playlist.
	 */
	static boolean isBusy(ContextWrapper wrapper) {
    	PlaylistStatus status = loadStatus(wrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Intent service lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel running work when destroyed, unless saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A load running alongside a save is left alone, so the save is not interrupted.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			// Consume requested action
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the cache may be at most one day old; createLoadIntent
				// always sends 0, which means any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_CACHE_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) { 
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can come from the flag, the loader or a leftover expander from an
					// earlier expand. The shown code never resets the expander, so a cancelled one
					// also marks later loads as cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							Intent bc = new Intent();
							bc.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				            bc.addCategory(Intent.CATEGORY_DEFAULT);
				            // The status here says why nothing was loaded, such as STALE,
				            // NOT_FOUND or ERROR_LOADING.
				            bc.putExtra(EXTRA_STATUS, status.name());
				            bc.putExtra(EXTRA_FILENAME, filename);
				            broadcastManager.sendBroadcast(bc);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistID = sourcePlaylist.id;
					Playlist playlist = null;
					// resource IDs for lists
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResID);
								String[] titlesArray = resources.getStringArray(titlesResID);
								String[] descsArray = resources.getStringArray(descsResID);
								String[] typesArray = resources.getStringArray(typesResID);
								expander.startIndex = sourcePlaylist.startIndex;
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.description = sourcePlaylist.description;
								expander.repeatMode = sourcePlaylist.repeatMode;
								playlist = expander.addTracks(filesArray, titlesArray, descsArray, typesArray).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					// This also catches a cancel that arrives during expand, after the cancelled
					// check above has passed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Listeners, the broadcast and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist); // notify that playlist expansion has completed
						broadcastPlaylistExpanded(playlist);
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Retrieve Intent extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The save always uses currentPlaylist, which a load or expand may replace first
				// if its intent was queued earlier.
				savePlaylist(currentPlaylist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests at once: sets the cancelled flag, stops any running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	final String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The state is set directly, not through a cancel method; the worker thread
					// polls it through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}				
				stopSelf();				
			}
		}

		// Cancel intents are still passed to the superclass, which queues them. onHandleIntent
		// then ignores them.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent bc = new Intent();
		bc.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        // The loaded playlist becomes the source for later expand and save requests.
        currentPlaylist = playlist;
        bc.putExtra(EXTRA_FILENAME, filename); // disk playlist filename
        bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bc);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent bc = new Intent();
		bc.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bc);
	}
}
