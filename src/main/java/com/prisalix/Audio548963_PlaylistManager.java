/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. LOAD reads a file and accepts it only if it is not older than a maximum age.
 * EXPAND rebuilds the current playlist with tracks taken from string-array resources and can save
 * the result. SAVE writes the current playlist to a file. Each step stores a status both in a
 * field and in shared preferences, so the static query methods can read it from other components,
 * and sends a local broadcast with the outcome. CANCEL is acted on in onStartCommand on the main
 * thread, which marks the running loader and expander cancelled while the worker is busy.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves the current playlist in the background.
 * It handles the actions LOAD, EXPAND, SAVE and CANCEL.
 * 
 * The current playlist is kept in a static field of the service.
 * Results and errors are sent as local broadcasts,
 * 		and the current status is stored in shared preferences.
 */
public class Audio548963_PlaylistManager extends IntentService 
{
	private static final String PLAYLIST_MANAGER_PREFS = "com.prisalix.Audio548963.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.prisalix.Audio548963.PlaylistManager.";
	private static final String ACTION_LOAD = "com.prisalix.Audio548963.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.prisalix.Audio548963.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.prisalix.Audio548963.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.prisalix.Audio548963.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.prisalix.Audio548963.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent, so
	 * it is volatile to keep writes visible across the two threads.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE read it, and the loaded and
	 * expanded broadcasts replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status set, put into the STATUS extra of broadcasts; other
	 * components read the copy kept in preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the most recent loader, whether it was created for a load or a save, so that
	 * onStartCommand and onDestroy can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio548963_PlaylistManager() 
	{
		super("Audio548963_PlaylistManager");
	}

	// Loads the given file without a maximum age.
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio548963_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Writes the field and the preferences together; putStatus uses commit, so the value is stored
	 * before this returns and getStatus sees it at once.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_MANAGER_STATUS, status);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * Static, so it reads the status from preferences rather than from an instance field.
	 */
	static boolean isExpanding(final ContextWrapper context) 
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// A null playlist, a null filename or an empty filename skips the save and ends in
    	// ERROR_SAVING below, just as an IOException from save does.
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
	    	if(playlistFile == null) {
	    		return;
	    	}
			try {
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				
				return;
			} catch (IOException e) {
    			e.printStackTrace();
			}
		} 

		// Reached only on failure, because a successful save returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);    	
    }
    
	private Playlist loadPlaylist(final String filename, final long age) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
    		try {
    			// Taken before the load starts, so the age below is measured from when loading
    			// began.
    			final long now = System.currentTimeMillis();
    			playlistFile.load(this, filename);

				// A cancelled or failed load leaves playlist null, and a failed one sets ERROR_LOADING,
				// so the caller reports it as not loaded.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		    		
		    		// Example: with the default age of one day (86,400,000 ms), a file stamped two
		    		// hours before now gives diff 7,200,000 and is FRESH. A timestamp later than
		    		// now gives a negative diff and is STALE, unless age is 0 or less, which
		    		// accepts any timestamp.
		    		final long diff = now - playlistFile.timestamp;
		    		if(age <= 0 || (diff >= 0 && diff <= age)) {
		    			playlist = playlistFile.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    	} else if(playlistFile.hasFailed()) {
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
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
	    	Playlist playlist;
	    	
	    	final String action = intent.getAction();
	    	
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	    		
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A LOAD intent that lacks the extra allows files up to one day old; newLoadIntent
				// passes 0 to lift the limit.
				final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// validate - make sure we have a filename
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, age);
			
					// Checks the service-wide flag as well as the loader's and expander's own
					// state, since CANCEL may arrive during the load.
					if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} 
					else if (playlist == null) { // error
						// broadcast failure to load
				        final Intent failure = new Intent();
				        failure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        failure.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status here is the one loadPlaylist set (STALE, NOT_FOUND or
				        // ERROR_LOADING), which tells receivers why nothing was loaded.
				        failure.putExtra(EXTRA_STATUS, status.name());
				        failure.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(failure);
					} 
					else {
						broadcastPlaylistLoaded(playlist, filename);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
    		} 
			else if (ACTION_EXPAND.equals(action)) {
				// Needs a current playlist that an earlier load or setCurrentPlaylist put there;
				// without one it fails at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist original = getCurrentPlaylist();
				if (original == null) { // error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// Kept so that the error broadcasts below can name the playlist.
				final String id = original.id;
				boolean save = false;
				final int apiRID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int nameRID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionRID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    final int typeRID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // A null filename passes this test, so saving can still be requested; savePlaylist
			    // then ends in ERROR_SAVING.
			    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
			    	save = true;
			    }

			    playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, original.id);
					return;
				} 
				else {
					final Resources res = getResources(); // just for convenience
	
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);

						if (playlistExpander != null) {
						    final String[] paths = res.getStringArray(apiRID);
						    final String[] titles = res.getStringArray(nameRID);
						    final String[] descriptions = res.getStringArray(descriptionRID);
						    final String[] types = res.getStringArray(typeRID);
						    
					    	// These settings come from the original playlist, so the expanded one
					    	// keeps its start index, description, repeat mode and shuffle mode.
					    	playlistExpander.startIndex = original.startIndex;
					    	playlistExpander.description = original.description;
					    	playlistExpander.repeatMode = original.repeatMode;
					    	playlistExpander.shuffleMode = original.shuffleMode;
		    
						    playlist = playlistExpander.addTracks(paths, titles, descriptions, types)
						    										.build();
						}
					}
				}

				// A cancel during addTracks or build is reported as CANCELLED_EXPANDING, whatever
				// playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, id);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
	         		// The service is told about the expanded playlist before
	         		// broadcastPlaylistExpanded makes it the current playlist.
	         		AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					// Runs after the broadcast has made the expanded playlist current, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) savePlaylist(playlist, filename);
				}
				else { // error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, id);
				}
    		} 
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; setting it here covers the time spent reading
				// the intent.
				setStatus(PlaylistStatus.SAVING);

    			playlist = getCurrentPlaylist();
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			savePlaylist(playlist, filename);
    		} 
			else 
			if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()
			}
		}
    }

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if(playlist != null) {
	        final Intent playlistExpanded = new Intent();
	        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	        // Set before the broadcast is sent, so receivers that call getCurrentPlaylist get the
	        // new playlist.
	        setCurrentPlaylist(playlist);
	        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(playlistExpanded);
    	}
    }

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if(playlist != null) {
	        final Intent playlistLoaded = new Intent();
	        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
	        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	        setCurrentPlaylist(playlist);
	        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
	        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(playlistLoaded);
    	}
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so that the file write can finish; any pending or
    	// running expander is cancelled in every case.
    	if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
    	
    	super.onDestroy();
    }

    /**
     * Reports whatever status the caller set just before; the filename and id extras are added
     * only when not null.
     */
    private void sendErrorBroadcast(final String filename, final String id) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if(id != null) error.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(error);
    }

	private void sendSavedBroadcast(final String filename) {
        final Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);

    }
	
	/**
	 * Reads the stored status, so the answer reflects the last setStatus call from any instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value is turned back into the
	 * enum with valueOf, matching putStatus, which stores status.name().
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains(PLAYLIST_MANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;		
	}
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if(settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
	    		if(playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if(playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		stopSelf();
    		}
    	}
        
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
