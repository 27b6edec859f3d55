/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and writes a status name to private SharedPreferences, which the
 * static helpers read from any ContextWrapper. onHandleIntent dispatches by action: load reads a
 * stored playlist through PlaylistLoader and passes it to AudioService, expand builds a new
 * playlist from four string-array resources through PlaylistExpander, and save writes the static
 * loadedPlaylist. Load and expand overwrite loadedPlaylist and save reads it. Cancellation arrives
 * through onStartCommand on the main thread, which sets a flag and cancels the current loader or
 * expander.
 */
package com.prisalix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.prisalix.Playlist.PlaylistExpander;
import com.prisalix.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613032336_77b9260aa7_PlaylistManager extends IntentService {

    /**
	 * The broadcaster.
	 */
	private LocalBroadcastManager broadcaster;
    
    /**
     * The loaded playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread, and broadcastError copies it into its
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * A new loader is assigned for each load and each save, so the object onStartCommand and
     * onDestroy mark as cancelled is the one currently in use.
     */
    private volatile PlaylistLoader playlistStore;
    
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by onStartCommand, and never cleared within this instance.
     */
    private volatile boolean cancelled;
    
    private static final String ACTION_PREFIX = "com.prisalix.Audioplayer_1613032336_77b9260aa7.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.prisalix.PlaylistManager.";

    /**
     * Action names for intents and broadcasts
     */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD",
    		ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND",
    		ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE",
    		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
    		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
    		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
    		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
    		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
    		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
    		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
    		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
    		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
    		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
    		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
    		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
    		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
    		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * The key "STATUS" in this file holds the name of a PlaylistStatus constant.
     */
    private static final String PREFERENCES_FILE = "com.prisalix.Audioplayer_1613032336_77b9260aa7.PlaylistManager";

    public Audioplayer_1613032336_77b9260aa7_PlaylistManager() {
        super("Audioplayer_1613032336_77b9260aa7_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no limit. An intent that lacks the extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1613032336_77b9260aa7_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, ((long) 0));

		return i;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or older than
	 * maxAgeMillisecs; the status records which case. Example: stored 2 hours ago with a one-hour
	 * limit gives age 7200000 > 3600000, so STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist pl = null;
    	
        PlaylistStatus status;

        playlistStore = new PlaylistLoader();
        
		if (playlistStore != null) {
			
			try {
				
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled() == false &&
					playlistStore.hasFailed() == false) {
			
					// age of the stored playlist
					long age = now - playlistStore.timestamp;
					
					// a max age of 0 or less accepts any age
					if (maxAgeMillisecs <= 0 ||
						(age >= 0 &&
						age <= maxAgeMillisecs)) {
						
			    		pl = playlistStore.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(pl);
					} else {
						
						status = PlaylistStatus.STALE;
						setStatus(status);
					}
				} else if (playlistStore.hasFailed()) {
					// When the loader was cancelled, no status is set here and null is returned;
					// onHandleIntent then reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// File not found.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		
		return pl;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs =
				cw.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null &&
			sharedPrefs.contains("STATUS")) {

			status =
					PlaylistStatus.valueOf(sharedPrefs.
							getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;			
	}
	
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast, which
	 * carries the file name only when it is not null.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
        if (pl == null ||
        	fileName == null ||
        	"".equals(fileName)) {
    	
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(fileName, null);
    		return;
    	}
        
        setStatus(PlaylistStatus.SAVING);
        
        playlistStore = new PlaylistLoader(pl);
        
		if (playlistStore == null) {
			
			return;
		}
		
		try {
			
			playlistStore.save(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the field and the preferences copy in step; the static query helpers see only the
	 * preferences copy.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(i);			
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs =
				getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		if (sharedPrefs == null) {
			return;
		}
		
		SharedPreferences.Editor edit = sharedPrefs.edit();
		if (edit == null) {
			return;
		}
		edit.putString(key, status.name());
		// commit writes synchronously, which is acceptable here because every caller runs on the
		// worker thread.
		edit.commit();
	}

	private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so callers set the failure status before
        // calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	
        	i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        
	        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);	
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the stored status, so other components can query progress without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper cw) {		
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {		
        PlaylistStatus currentStatus = readStatus(cw);

        return currentStatus == PlaylistStatus.LOADING ||
        	   currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {		
        PlaylistStatus currentStatus = readStatus(cw);

        return currentStatus == PlaylistStatus.SAVING ||
        	   currentStatus == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but not while the status is SAVING, so a save in
		// progress keeps running.
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null &&
			(playlistStore.isPending() || playlistStore.isRunning())) {
		
			//  Cancel the load running.
			playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
			 playlistExpander.isRunning())) {
		
			//  Cancel the expansion running.
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			
	    	if (ACTION_LOAD_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	        	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day when the extra is absent; createLoadIntent always supplies
	        	// 0.
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        	
				if (fileName != null &&
					!"".equals(fileName)) {
					
		        	Playlist pl = null;
		        	pl = loadPlaylist(fileName, maxAgeMillisecs);
		        	
					//  Check if loading has been cancelled 
					//  and if so quit.
			        if (cancelled ||
			        	(playlistStore != null &&
			        	 playlistStore.isCancelled()) ||
			        	(playlistExpander != null &&
			        	 playlistExpander.isCancelled())) {
			        	
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(fileName, null);
			        	return;
			        }
			        
			        if (pl != null) {
				        if (pl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it through
							// getLoadedPlaylist.
							loadedPlaylist = pl;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(i);
				        }
				        
			        	return;
			        }
				} else { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
		        // Failed to load playlist
		        Intent i = new Intent();
		        // Reached when loadPlaylist returned null without cancelling; the status extra
		        // tells which case, such as STALE or NOT_FOUND.
		        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        i.addCategory(Intent.CATEGORY_DEFAULT);
		        i.putExtra(EXTRA_STATUS, status.name());
		        i.putExtra(EXTRA_FILENAME, fileName);
		        broadcaster.sendBroadcast(i);
	        	
	    	} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		Playlist pl = null;
	    		Playlist expanded = null;

	        	// A local copy of the shared static, so a concurrent setLoadedPlaylist call cannot
	        	// change it partway through.
	        	Playlist currentPlaylist = loadedPlaylist;
	        	if (currentPlaylist != null) {
	        	
	        		//  Keep the playlist ID for the broadcasts below.
	        		String playlistId = currentPlaylist.id;
	        		
					// Missing extras give ID 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty name and the extra set to true. A null name still
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =  "".equals(fileName) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    			if (cancelled) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, currentPlaylist.id);
				        return;
	    			} else if (pl == null &&
	    					   currentPlaylist != null) {
			        			
					    // Load arrays from resources
					    Resources res = getResources();
						if (res != null) {
							
							playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {										
			
								// Load the resources into the tracks
								String[] songFiles = res.getStringArray(filesResId),
										 titles = res.getStringArray(titlesResId),
										 descriptions = res.getStringArray(descriptionsResId),
										 trackTypes = res.getStringArray(trackTypesResId);
								// Playback settings are copied so the expanded playlist keeps the
								// original's order, repeat mode, start and description.
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								playlistExpander.startIndex = currentPlaylist.startIndex;
								playlistExpander.description = currentPlaylist.description;
										
								// The four arrays are passed together. If build returns null, pl
								// stays null and the code below reports ERROR_EXPANDING.
								expanded = playlistExpander.addTracks(songFiles, 
										  titles, 
										  descriptions, 
										  trackTypes).build();
								if (expanded != null) { 
								    pl = expanded;
								}
							}
				    	}
	    			}
	    			
			        // Picks up a cancel that onStartCommand delivered while the tracks were being
			        // built.
			        if (playlistExpander != null &&
			        	playlistExpander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
			        	return;
			        }
			        
			        if (pl != null) {
				        setStatus(PlaylistStatus.EXPANDED);
					    // The expanded playlist goes to AudioService and then replaces
					    // loadedPlaylist, so a later save action writes the expanded version.
					    AudioService.onPlaylistExpanded(pl);

				        if (pl != null) {
				        
					        Intent i = new Intent();
					        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        i.addCategory(Intent.CATEGORY_DEFAULT);
						    loadedPlaylist = pl;
				        	i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					        broadcaster.sendBroadcast(i);
				        }
						if (saveAfterExpanding) {
						
				        	// Runs after the EXPANDED broadcast and overwrites the status with
				        	// SAVING, then SAVED or ERROR_SAVING.
				        	savePlaylist(pl, fileName);
						}
				        return;
			        }
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
	        	}
	    	} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			    // If no playlist has been loaded, savePlaylist receives null and ends in
			    // ERROR_SAVING.
			    setStatus(PlaylistStatus.SAVING);
			    savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    	
	    	} else if (ACTION_CANCEL.equals(action)) {
	            // nothing to do here, cancelling is handled in onStartCommand()
	        }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            
            // Handled here on the main thread, because onHandleIntent may be busy with a load or
            // expansion on the worker thread and would only reach this intent after it finishes.
            if (ACTION_CANCEL.equals(action)) {
				// Signal all currently loading threads to stop 
				// and terminate this service now.
            	cancelled = true;
            	if (playlistStore != null) {
            	
            		playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
        		if (playlistExpander != null) {
        		
        			playlistExpander.cancel();
        		}
            	stopSelf();
            }
        }
		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
