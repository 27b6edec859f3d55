package com.prisalix;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent in turn on one worker thread. The status it records is persisted to preferences
 * so activities can poll it without binding, and the last loaded or expanded playlist is kept in a
 * static shared with AudioService callers.
 */
public class Audio549007_PlaylistManager extends IntentService {
	/** An intent action to load a playlist. */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/** An intent action to expand a playlist. */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/** An intent action to save a playlist. */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/** An intent action to cancel loading, expanding, and/or saving a playlist. */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/** An intent action to broadcast that a playlist was loaded. */
	static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** An intent action to broadcast that a playlist was not loaded. */
	static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** An intent action to broadcast that a playlist was expanded. */
	static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** An intent action to broadcast that a playlist was saved. */
	static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/** An intent action to broadcast that an error has occurred. */
	static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** Extra data used to load or save a playlist. */
	static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
	
	/** Extra data carrying the playlist ID in broadcasts. */
	static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra data carrying the playlist status in broadcasts. */
	static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
	
	/** Extra data used to expand a playlist. */
	static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra data used to expand a playlist. */
	static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra data used to expand a playlist. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra data used to expand a playlist. */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Extra data used to expand a playlist. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra data used to load a playlist. */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Preference key under which the status is saved. */
	private static final String STATUS = "STATUS";
	
	/** For broadcasting intents. */
	private LocalBroadcastManager broadcaster = null;
	
	/** The playlist loader. */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/** The playlist expander. */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The loaded playlist. */
	private static Playlist loadedPlaylist = null;
	
	/** Used when destroying service to signal loading/expanding to stop. */
	private volatile boolean cancelled = false;
	
	/**
	 * Create an intent to load a playlist.
	 * @param context                Context.
	 * @param fileName               File to load.
	 * @return                       Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Explicit component intent, so only this service receives the load command.
		Intent ret = new Intent(ACTION_LOAD,
				                null,
				                context,
				                Audio549007_PlaylistManager.class);
    	ret.putExtra(EXTRA_FILENAME,
    			     fileName);
    	// Zero disables the age check in loadPlaylist. A load intent built elsewhere without this
    	// extra falls back to one day (86,400,000 ms) in onHandleIntent.
    	ret.putExtra(EXTRA_MAX_AGE_MILLISECS,
			         0L); //Load the existing playlist, regardless of age.
		return ret;
	}
	
	/**
	 * Load the playlist.
	 * @param fileName               File to load.
	 * @param maxAgeMillisecs        Ignore playlist older than this many milliseconds. Ignored if a value less than or equal to zero.
	 * @return                       Loaded playlist (or null if unable to load).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null on cancel, failure, staleness or any exception, and callers treat null as
        // "not loaded".
        Playlist ret = null;
        
        // Kept in a field so onDestroy and an ACTION_CANCEL arriving through onStartCommand can
        // mark this loader cancelled while load() is running.
        loader = new Playlist.PlaylistLoader();
        if(null != loader) {
            try {
                // Taken before load() starts, so the time spent reading the file does not count
                // toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                	// For example, now = 10,000 and timestamp = 4,000 give an age of 6,000. That
                	// is accepted with maxAge 6,000 and stale with maxAge 5,999.
                	long ageMillisecs = nowMillisecs - loader.timestamp;
                	// A negative age, meaning a timestamp in the future, counts as stale whenever
                	// a positive limit is given.
                	if(maxAgeMillisecs <= 0 ||
                	   (ageMillisecs >= 0 &&
                	    ageMillisecs <= maxAgeMillisecs)) {
                        ret = loader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only for fresh playlists. Stale and failed loads
                        // leave it unchanged.
                        AudioService.onPlaylistLoaded(ret);
                	} else {
                        // A stale file returns null, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                	}
                } else if(!loader.isCancelled()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // Missing file gets its own status so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    
	/**
	 * Read status of playlist loader.
	 * The status is read from the application's preferences.
	 * @param context                Context.
	 * @return                       Playlist status.
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Returned when nothing has ever been written to the preferences.
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	
    	// This preference file name and key must match the ones saveStatus writes.
    	SharedPreferences prefs = context.getSharedPreferences("com.prisalix.Audio549007.PlaylistManager", MODE_PRIVATE);
		if(null != prefs &&
		   prefs.contains(STATUS)) {
			String stat = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name is not a PlaylistStatus constant, for example
			// after a constant is renamed.
			ret = PlaylistStatus.valueOf(stat);
		}
        
        return ret;
    }
    
	/**
	 * Check whether playlist loader is expanding.
	 * @param context                Context.
	 * @return                       Status.
	 */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return PlaylistStatus.EXPANDING == stat;
    }
    
	/**
	 * Check whether playlist loader is loading or expanding.
	 * @param context                Context.
	 * @return                       Status.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return PlaylistStatus.LOADING == stat ||
        		PlaylistStatus.EXPANDING == stat;
    }
    
	/**
	 * Check whether playlist loader is saving or expanding.
	 * @param context                Context.
	 * @return                       Status.
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return PlaylistStatus.SAVING == stat ||
        		PlaylistStatus.EXPANDING == stat;
    }
    
	/**
	 * Sets static playlist.
	 * @param playlist               Playlist.
	 */
    static void setLoadedPlaylist(Playlist playlist) {
    	// Replaces the playlist that ACTION_EXPAND and ACTION_SAVE operate on next.
    	loadedPlaylist = playlist;
    }
		
	/** The label used for debugging/logging. */
	public Audio549007_PlaylistManager() {
		// The name is used for the worker thread.
		super(Audio549007_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates the broadcaster when service is created.
	 */
    @Override
	public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * Signals running loading or expanding to stop upon destruction.
	 */
    @Override
	public void onDestroy() {
    	//Don't interrupt a save in progress.
    	if(PlaylistStatus.SAVING != status) {
    		// A loader that is only loading is stopped, but a save finishing when status is SAVING
    		// is left to complete.
    		if(null != loader &&
    		   (loader.isPending() ||
                loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	// Expansion is cancelled regardless of status.
    	if(null != expander &&
    	   (expander.isPending() ||
    	    expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	/**
	 * Gleans details on how to load the playlist from the intent action,
	 * then executes that command (unless signalled not to do so).
	 * @param intent                 Intent providing commands.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(null != intent) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	String fileName = null;
            	
                // Written before the file name is validated, so pollers see LOADING even for an
                // intent that is about to fail.
                setStatus(PlaylistStatus.LOADING);
                
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. Despite the variable name, the
                // value is in milliseconds.
                long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	if(null != fileName &&
    			   !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeSecs);
                    
                    // Checks the flag set by ACTION_CANCEL and both workers. A previous expander
                    // that was cancelled also makes this load report as cancelled.
                    if(cancelled ||
                       (null != loader &&
                        loader.isCancelled()) ||
                        (null != expander &&
                         expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(null != newPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publishes the new playlist for later expand and save requests before the
                        // broadcast goes out.
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
                        // the last also for the loader's own failure.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
    			}
            } else if(ACTION_EXPAND.equals(action)) {
            	/*
            	 * Based on resource ID's, expand a first-level playlist,
            	 * then broadcast an intent containing the second level playlist.
            	 */
            	Playlist playlistToExpand = loadedPlaylist;
            	// Stays null on every failure path, and the branches below use that null to choose
            	// the error broadcast.
            	Playlist playlistToSave = null;
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	if(null != playlistToExpand) {
                	String playlistId = playlistToExpand.id;
                	// A missing extra gives 0, and getStringArray(0) throws
                	// Resources.NotFoundException.
                	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String fileName = intent.getStringExtra(EXTRA_FILENAME);
                	boolean save = true;
                	// An empty file name always skips saving. A null name follows the extra and is
                	// then rejected inside savePlaylist.
                	if("".equals(fileName)) {
                		save = false;
                	} else {
                		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
                    if(cancelled) {
                    	playlistToSave = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if(null != playlistToExpand) {
                    	 Resources res = this.getResources();
                    	 if(null != res) {
                             // Kept in a field so a cancel can reach it while addTracks() runs.
                             expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                             if(null != expander) {
                                 String[] files = res.getStringArray(filesResID);
                                 String[] titles = res.getStringArray(titlesResID);
                                 String[] descriptions = res.getStringArray(descriptionsResID);
                                 String[] trackTypes = res.getStringArray(trackTypesResID);
                                 expander.description = playlistToExpand.description;
                                 expander.startIndex = playlistToExpand.startIndex;
                                 expander.shuffleMode = playlistToExpand.shuffleMode;
                                 expander.repeatMode = playlistToExpand.repeatMode;
                                 // The expander's settings are copied from the source playlist so
                                 // the result keeps its description, start index and modes.
                                 playlistToSave = expander.addTracks(files, titles, descriptions, trackTypes).build();
                             } else {
                            	 playlistToSave = null;
                             }
                    	 } else {
                        	 playlistToSave = null;
                    	 }
                    } else {
                    	playlistToSave = null;
                    }
                    
                    // The expander is checked after the work is done, because a cancel may arrive
                    // during addTracks().
                    if(null != expander &&
                       expander.isCancelled()) {
                    	playlistToSave = null;
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(null != playlistToSave) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, as are the broadcast and
                        // loadedPlaylist.
                        AudioService.onPlaylistExpanded(playlistToSave);
                        
            			if(null != playlistToSave) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlistToSave;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                            broadcaster.sendBroadcast(broadcastIntent);
            			}
            	        
            	        if(save) {
                            // Runs after PLAYLIST_EXPANDED has been broadcast, so receivers may
                            // see EXPANDED before the status changes to SAVED or ERROR_SAVING.
                            savePlaylist(playlistToSave, fileName); //Updates status.
            	        }
                    } else {
                    	playlistToSave = null;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            	} else {
            		playlistToSave = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if(ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = loadedPlaylist;
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
    	        // With no loaded playlist, this ends in ERROR_SAVING plus an error broadcast.
    	        savePlaylist(playlistToSave, fileName); //Updates status.
            } else if(ACTION_CANCEL.equals(action)) {
            	/*
            	 * Do nothing.
            	 * All cancels are handled in onStartCommand().
            	 */
            }
        }
    }
    
	/**
	 * Save a playlist.
	 * @param playlistToSave         Playlist to save.
	 * @param fileName               File.
	 */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist or a null or empty name becomes an error broadcast instead of an
        // attempted write.
        if(null == playlistToSave ||
           null == fileName ||
          "".equals(fileName)) {
        	 setStatus(PlaylistStatus.ERROR_SAVING);
        	 broadcastError(fileName, null);
         } else {
             setStatus(PlaylistStatus.SAVING);
 	         // Replaces any earlier loader, so a later cancel targets this save.
 	         loader = new Playlist.PlaylistLoader(playlistToSave);
 	         if(null != loader) {
    	         try {
    	        	 loader.save(this, fileName);
    	    	     setStatus(PlaylistStatus.SAVED);
                     broadcastPlaylistSaved(fileName);
    	          } catch (IOException e) {
    	        	  e.printStackTrace();
    	        	  setStatus(PlaylistStatus.ERROR_SAVING);
    	        	  broadcastError(fileName, null);
    	          }
 	         }
         }
    }
    
	/**
	 * Broadcast that an error has occurred.
	 * @param fileName               File, or null.
	 * @param playlistId             Playlist ID, or null.
	 */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the failure reason from here. It is the status set just before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(null != fileName) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * Update status.
	 * Also, write status to preferences.
	 * @param newStatus              Status to set.
	 */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// Every status change is written with commit(), which blocks the worker thread until the
    	// write is done.
    	saveStatus(STATUS, status);
    }
    
	/**
	 * Broadcast that the playlist was saved.
	 * @param fileName               Name of file.
	 */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);

    }
    
	/**
	 * Ensure that cancellation is honored, if possible.
	 * @param intent                 Intent.
	 * @param flags                  Start flags.
	 * @param startId                Start ID.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
    	// takes effect now instead of waiting in the queue.
    	if(null != intent) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
            	// This flag is never reset, so later intents handled by this instance also see it
            	// set.
            	cancelled = true;
                if(null != loader) {
                       loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if(null != expander) {
                       expander.cancel();
                }
                
                // Stopping triggers onDestroy, which cancels the loader again unless a save is
                // running.
                stopSelf();
            }
    	}
        
        // The cancel intent is still queued, and ACTION_CANCEL does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Save playlist status to application preferences for retrieval by activities.
	 * @param key                    Key.
	 * @param status                 Playlist status.
	 */
    @SuppressLint("CommitPrefEdits")
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = this.getSharedPreferences("com.prisalix.Audio549007.PlaylistManager", MODE_PRIVATE);
    	if(null != prefs) {
			Editor ed = prefs.edit();
			if(null != ed) {
				ed.putString(key, status.name());
				ed.commit();
			}
    	}
    }
     
	/**
	 * Return the common prefix to be used for action and broadcast identifiers.
	 */
    public static String getActionPrefix() {
		// Every action and broadcast identifier depends on this prefix, so senders and receivers
		// must agree on it.
		return "com.prisalix.Audio549007.PlaylistManager.";
	}
    
	/**
	 * Return the loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
