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
 * Runs each start request on one worker thread in arrival order, so load, expand and save never
 * overlap; only cancel is acted on at once, from onStartCommand.
 */
public class Audio549023_PlaylistManager extends IntentService {
	/**
	 * Kept in memory for the broadcasts and onDestroy; setStatus also stores it in preferences so
	 * getStatus can read it from another component.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**Holds a flag indicating whether the operation should be cancelled.*/
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives this service, which stops when its queue is empty;
     * activities and the expand and save actions all read it.
     */
    private static Playlist currentPlaylist;
    
    public Audio549023_PlaylistManager() {
        super("Audio549023_PlaylistManager");
    }

    /**Name of the preferences in which the status is stored.*/
    private static final String PREFS_NAME = "com.prisalix.Audio549023.PlaylistManager";

    /**Action for loading a playlist from a file.
     * 
     * Extras:<p/>
     * <code>com.prisalix.PlaylistManager.extra.FILENAME</code> The file from which to load the playlist.<p/>
     * <code>com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS</code> The maximum age of the stored playlist.
     * Defaults to one day; a value of zero or less accepts any age.<p/>
     */
    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    
	/**Action for expanding the current playlist from resource arrays.*/
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	/**Action for saving the current playlist to a file.*/
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    /**Action for cancelling playlist operations (load, expand or save).*/
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/**A broadcast issued after a playlist was loaded.
	 * 
	 * Extras:<p/>
	 * <code>com.prisalix.PlaylistManager.extra.FILENAME</code> The file from which the playlist was loaded.<p/>
	 * <code>com.prisalix.PlaylistManager.extra.PLAYLIST_ID</code> The id of the loaded playlist.<p/>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**A broadcast issued when an operation failed or was cancelled.
	 * 
	 * Extras:<p/>
     * <code>com.prisalix.PlaylistManager.extra.STATUS</code> The current PlaylistStatus.<p/>
	 * <code>com.prisalix.PlaylistManager.extra.FILENAME</code> The file concerned, if known.<p/>
     * <code>com.prisalix.PlaylistManager.extra.PLAYLIST_ID</code> The id of the playlist concerned, if known.<p/>
	 */
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	/**A broadcast issued after the current playlist was expanded, with the id of the expanded playlist.*/
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**A broadcast issued after a playlist was saved, with the filename.*/
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	/**A broadcast issued when no playlist could be loaded, with the status and the filename.*/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	// intent and broadcast extras. MAX_AGE_MILLISECS overrides the default
	// maximum age of a loaded playlist
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =
			"com.prisalix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
			"com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**Creates an intent asking the service to load the given file, accepting a playlist of any age.*/
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of zero turns off the staleness check in loadPlaylist, so a stored playlist of
        // any age is read.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio549023_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPackagePrefix() {
        return "com.prisalix.Audio549023.PlaylistManager.";
    }

    /**Sets the current status*/
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	/**Getter for the status*/
    static PlaylistStatus getStatus(ContextWrapper activity) {
        SharedPreferences prefs;
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        // Must use the same name and mode as saveStatusPref, or the status written by the service
        // is never seen here.
        prefs = activity.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                s = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    /**Updates the preferences with the given key and status*/
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;

		prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null){
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a reader polling getStatus right after sees the
				// new status.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers must call setStatus before this method for the
		// broadcast to carry the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcaster.sendBroadcast(intent);
	}

    /**Gets the current Playlist.
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**Gets a value indicating whether the service is expanding.
	 *
	 * @param activity The context used to read the stored status.
	 * @return True if the service is expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		return Audio549023_PlaylistManager.getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	/**Gets a value indicating whether the service is loading (or expanding).
	 *
	 * @param activity The context used to read the stored status.
	 * @return True if the service is loading or expanding, false otherwise.
	 */
	static boolean isLoading(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**Gets a value indicating whether the service is saving (or expanding).
	 *
	 * @param activity The context used to read the stored status.
	 * @return True if the service is saving or expanding, false otherwise.
	 */
	static boolean isSaving(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**Updates the current playlist.
	 * @param playlist The Playlist to set as the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		//Cancel the PlaylistLoader if it's running.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (this.expander != null)
			if (this.expander.isRunning() || this.expander.isPending())
				expander.cancel();

		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    String action, filename, playlistId;
	    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
	    String[] files, titles, descriptions, trackTypeArray;
	    long maxAge;
	    boolean saveAfter;
	    Intent broadcast;
        
        if (intent != null) {
            action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	            maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	            		24*60*60*1000);
	            // A null or empty filename skips loading and is reported as ERROR_LOADING.
	            if ((filename != null) && !"".equals(filename)) {
		            Playlist playlist = loadPlaylist(filename, maxAge);
		            // Cancellation can happen while loadPlaylist blocks, so the flag and both
		            // workers are checked only after it returns.
		            if (!cancelled) {
		                //Only report the result if neither the loader nor the expander was cancelled
		                if ((this.loader == null) || !this.loader.isCancelled()) {
			                if ((this.expander == null) || !this.expander.isCancelled()) {
			                	// A null result covers stale, missing and unreadable files;
			                	// loadPlaylist has already stored the matching status, which
			                	// NOT_LOADED reports.
			                	if (playlist != null) {
				                    Audio549023_PlaylistManager.currentPlaylist = playlist;
				                    broadcast = new Intent();
				                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				                    broadcast.putExtra(EXTRA_FILENAME, filename);
				                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                    broadcaster.sendBroadcast(broadcast);
			                	}
	                    		else {
			                    	broadcast = new Intent();
				                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				                    broadcast.putExtra(EXTRA_STATUS, status.name());
				                    broadcast.putExtra(EXTRA_FILENAME, filename);
				                    broadcaster.sendBroadcast(broadcast);
	                    		}
			                }
			                else {
			                	setStatus(PlaylistStatus.CANCELLED_LOADING);
			                	broadcastError(filename, null);
			                }
		                }
		                else {
		                	setStatus(PlaylistStatus.CANCELLED_LOADING);
		                	broadcastError(filename, null);
		                }
		            }
		            else {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	Resources res;
	        	Playlist src = Audio549023_PlaylistManager.currentPlaylist;
	        	if (src != null) {
	        		playlistId = src.id;
	        		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A missing filename gives null here, which still counts as set; savePlaylist
	        		// then rejects it and broadcasts ERROR_SAVING.
	        		saveAfter = !"".equals(filename) &&
	        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	        		// A cancel that arrived earlier means the expansion is never started.
	        		if (cancelled) {
	        			playlist = null;
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, src.id);
	        			return;
	        		}
	        		else if (src != null) {
	        			res = getResources();
	        			if (res != null) {
	        				// Each expand request gets a new expander so onStartCommand and
	        				// onDestroy cancel only the current one.
	        				expander = new Playlist.PlaylistExpander(src.id, src.title);
		            		if (expander != null) {
		            			files = res.getStringArray(filesResId);
		            			titles = res.getStringArray(titlesResId);
		            			descriptions = res.getStringArray(descriptionsResId);
		            			trackTypeArray = res.getStringArray(trackTypesResId);
		            			expander.description = src.description;
		            			expander.startIndex = src.startIndex;
		            			expander.shuffleMode = src.shuffleMode;
		            			expander.repeatMode = src.repeatMode;
			        			playlist = expander.addTracks(
			        					files, titles, descriptions,
			        					trackTypeArray).build();
		            		}
	        			}
	        		}
	        		// Checked before the result, so an expansion cancelled midway is reported as
	        		// cancelled even if it returned a playlist.
	        		if ((this.expander != null) && this.expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			// playlistId is always set here because src is non-null on this path.
	        			broadcastError(null, playlistId);
	        		}
		            else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService is given the expanded playlist, and this happens before
		            	// currentPlaylist is replaced by it.
		            	AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
    		            	broadcast = new Intent();
    		                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		                Audio549023_PlaylistManager.currentPlaylist = playlist;
    		                broadcast.putExtra(EXTRA_PLAYLIST_ID,
    		                		playlist.id);
    		                broadcaster.sendBroadcast(broadcast);
                        }
		                // The save runs only after the EXPANDED broadcast, so listeners see the
		                // expansion even if the save then fails.
		                if (saveAfter)
		                	savePlaylist(playlist, filename);
	                }
		            else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
		            }
		        }
		        else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
	        }
	        else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(Audio549023_PlaylistManager.currentPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
            	;//Cancellation is handled in onStartCommand.
	    }
	 }
	
	/** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
        if (intent != null) {
        	if (ACTION_CANCEL.equals(intent.getAction())) {
        		// This runs on the main thread while onHandleIntent may be blocked in the loader
        		// or expander, which is why the shared fields are volatile.
        		cancelled = true;
            	if (loader != null)
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	// Stops the service once the queue is handled, which leads to onDestroy and its
            	// second round of cancelling.
            	stopSelf();
            }
		}
		// Cancel intents are still queued through the superclass so the IntentService keeps its
		// start bookkeeping.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		long now, last, age;
		Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
        	return null;

        try {
            // Remember when loading started to compute the age of the stored playlist.
            now = System.currentTimeMillis(); 
            loader.load(this,
            		filename);

            // Nothing is read when the loader was cancelled or failed.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
            else {
                last = loader.timestamp;
                age = (now - last);
                if (maxAge > 0) {
	                // A negative age means the stored timestamp lies in the future; it is treated
	                // as stale, not fresh.
	                if ((age < 0) || (age > maxAge)) {        
	    				// Returns null without reading, and the caller broadcasts NOT_LOADED with
	    				// status STALE.
	    				setStatus(PlaylistStatus.STALE);
	                    return playlist;
	                }
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
	    		AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
        catch (IOException ex) {
			setStatus(PlaylistStatus.ERROR_LOADING);
        	ex.printStackTrace();
        }

        return playlist;
	}


	/**
	 * Every path ends in exactly one broadcast: SAVED on success, ERROR_SAVING otherwise,
	 * including null input.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field, so a cancel arriving during the save targets this saving
        	// loader.
        	loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;

	        try {
				loader.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;//Return successfully.
	        }
	        catch (IOException ex) {
	            ex.printStackTrace();
	        }
        }

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
