/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * each chosen by the action of the Intent that started the service. Each request records its
 * progress and outcome with setStatus, which keeps a volatile field and a private
 * SharedPreferences entry in step, so static helpers can query progress from any ContextWrapper;
 * outcomes are also sent as local broadcasts. A loaded or expanded playlist becomes the static
 * currentPlaylist and is handed to AudioService. Cancel requests bypass the worker queue in
 * onStartCommand, setting volatile flags and loader or expander state that the worker checks after
 * its step returns.
 */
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
 * Dedicated service to manage the playlist: loading, expanding and saving it.
 *
 * This is a background task implemented as a service with a worker thread, using <code>IntentService</code>,
 * so it shuts down at the end of <code>onHandleIntent</code>. 
 * All requests are handled by sending an appropriate Intent to the service.
 * 
 * General status is continuously written to shared preferences (see PlaylistStatus).
 * 
 * Updates are broadcasted locally so they can be received by UI components.
 * 
 * The current playlist is stored in <code>currentPlaylist</code>.
 */
public class Audio548929_PlaylistManager extends IntentService {
	/**
	 * Prefix of the broadcast action names only; the request actions and extras use other literal
	 * prefixes, so senders and receivers must use these exact strings, and getPackagePrefix
	 * exposes this one for the broadcast side.
	 */
	private static final String PACKAGE_PREFIX = "com.prisalix.Audio548929.PlaylistManager.";
	
	/**
	 * Key under which setStatus stores, and readStatus reads, the name of the current
	 * PlaylistStatus in the service's private preferences file.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Loads the playlist from a file (extra FILENAME, optional extra MAX_AGE_MILLISECS).
	 */
	private static final String ACTION_LOAD =  "com.prisalix.Audio548929.PlaylistManager" + ".action.LOAD";
    
	/**
	 * Expands the current playlist with the tracks given as string array resources
	 * (extras FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID).<br>
	 * extra SAVE_AFTER_EXPANDING (optional): true to save the expanded playlist to the extra FILENAME;
	 * if not set is assumed as false.
	 */
	private static final String ACTION_EXPAND =  "com.prisalix.Audio548929.PlaylistManager" + ".action.EXPAND";
    
	/**
	 * Saves the current playlist to the file given in the extra FILENAME.
	 */
	private static final String ACTION_SAVE =  "com.prisalix.Audio548929.PlaylistManager" + ".action.SAVE";
    
	/**
	 * Cancels the current loading or expansion.
	 */
	private static final String ACTION_CANCEL =  "com.prisalix.Audio548929.PlaylistManager" + ".action.CANCEL";
    
	private static final String EXTRA_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.prisalix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prisalix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.prisalix.PlaylistManager.extra.PLAYLIST_ID";    
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS";    
	
	/**
	 * Carries status.name() on error and not-loaded broadcasts, so the status must be set before
	 * such a broadcast is built.
	 */
	private static final String EXTRA_STATUS = "com.prisalix.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	
	/**
	 * Last status set by this instance; broadcastError and onDestroy read it, and it is volatile
	 * because onDestroy runs on the main thread while setStatus runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to mark work as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the short-lived service instance and can be read or replaced
	 * through getCurrentPlaylist and setCurrentPlaylist without a running service; ACTION_EXPAND
	 * starts from it and ACTION_SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Obtained in onCreate, which the service lifecycle runs before any onHandleIntent call, so
	 * every broadcast helper can use it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio548929_PlaylistManager() {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super(Audio548929_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no expiry check,
	 * so a playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio548929_PlaylistManager.class);
	    intent.putExtra(Audio548929_PlaylistManager.EXTRA_FILENAME, file);
	    intent.putExtra(Audio548929_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise returns null after recording ERROR_LOADING, NOT_FOUND or STALE, or,
	 * when merely cancelled, no status at all so the caller can report the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		// Assigning the field rather than a local lets onStartCommand and onDestroy mark this
		// loader cancelled while load runs.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			PlaylistStatus statusError = null;
			try {
				// Taken before loading, so the age below is measured from when the request started
				// rather than when reading ended.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled!
					if (loader.hasFailed()) {
						statusError = PlaylistStatus.ERROR_LOADING;
					}
				} else {
					// check if expired
					long age = now - loader.timestamp;
					// A positive max age rejects both old files and timestamps in the future; with
					// the default 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
					// exceeds the limit and the result stays null with status STALE, while a max
					// age of 0 skips the check.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);					
					}
				}
	        } catch (FileNotFoundException cause) {
	        	// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
	        	// rather than ERROR_LOADING.
	        	statusError = PlaylistStatus.NOT_FOUND;
	        } catch (IOException cause) {
	            cause.printStackTrace();
	            statusError = PlaylistStatus.ERROR_LOADING;
	        }
			if (statusError != null) { 
				setStatus(statusError);
			}
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string naming no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = null;
		sharedPref = context.getSharedPreferences(
			 "com.prisalix.Audio548929.PlaylistManager" , Context.MODE_PRIVATE);		
		if (sharedPref != null && sharedPref.contains(STATUS)) {
			 result = PlaylistStatus.valueOf(sharedPref.getString
					(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a playlist and a non-empty filename; otherwise it records ERROR_SAVING and
	 * broadcasts an error whose filename extra is present only when non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check arguments
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// The SAVING status also keeps onDestroy from marking the loader below cancelled
			// mid-write.
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist for writing and replaces the field, so a later
			// cancel or onDestroy sees this loader.
			if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException cause) {
		            cause.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);				
				}
			}
		}
	}
	
	/**
	 * Callers set the status before broadcasting, since broadcastError copies it into the intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(Audio548929_PlaylistManager.STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	private void storeStatus(String attr, PlaylistStatus status) {
		SharedPreferences sharedPref = null;
		sharedPref = getSharedPreferences(
			 "com.prisalix.Audio548929.PlaylistManager" , Context.MODE_PRIVATE);		
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(attr, status.name());
				// commit applies the change before returning, so a readStatus call made afterwards
				// sees the new value.
				editor.commit();			
			}
		}
	}
	
	/**
	 * Either argument may be null and its extra is then left out; the status extra always carries
	 * the current status, e.g. ERROR_SAVING right after a failed save.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only if no save is in progress, so a write is not cut short,
	 * while a running or pending expander is cancelled in any status.
	 */
	@Override
	public void onDestroy() {
		// just cancel it
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // Load, expand and save each set their in-progress status first, so readStatus callers
		    // see LOADING, EXPANDING or SAVING while the work runs.
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	Playlist playlist = null;
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// The value is in milliseconds; without the extra it defaults to 24 hours,
		    	// 86,400,000 ms, whereas createLoadIntent sends 0.
		    	long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); 
		    	if (filename == null ||
		    		"".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else {
		    		playlist = loadPlaylist(filename, maxAgeSecs);
		    		// A cancel from onStartCommand is detected here after loading returns, through
		    		// the flag or the loader state, and is reported as CANCELLED_LOADING even if a
		    		// playlist was read.
		    		if (cancelled || 
		    			(loader != null && loader.isCancelled()) ||
		    			(expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);						    			
		    		} else if (playlist == null) { 
			    		// any others: loading errors
			    		Intent broadcastIntent = new Intent();
			    		// A null result without cancellation means an error or a stale file; the
			    		// status set by loadPlaylist travels in the status extra.
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcaster.sendBroadcast(broadcastIntent);
		    		} else {
			    		// terminated
			    		if (playlist != null) {
			    			Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The loaded playlist becomes the shared current one before the
			        		// broadcast is sent, so receivers calling getCurrentPlaylist see it.
			        		currentPlaylist = (Playlist) playlist;
		            		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		broadcaster.sendBroadcast(broadcastIntent);		    			
			    		} 
		    		}
		    	}
		    } else if (ACTION_EXPAND.equals(action)) {				
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist expanded = null;
		    	// Expansion builds on the shared current playlist; with none loaded it ends at
		    	// ERROR_EXPANDING without a playlist id.
		    	Playlist initial = currentPlaylist;
		    	if (initial != null) {
		    		String playlistId = initial.id;
			    	// Missing extras default to resource id 0, so all four string-array resources
			    	// must be supplied.
			    	int filesResId 	= intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// Only an empty filename disables saving; a null filename with the save flag
			    	// set still reaches savePlaylist, which then records ERROR_SAVING.
			    	final boolean saveAfterExpanding = "".equals(filename)? false :
			    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	// A cancel that arrived before this point ends the request before any
			    	// resources are read.
			    	if (cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, initial.id);					
				    	return;
			    	} else if (initial == null ||
			    		(getResources() == null) ||
			    		((expander = new Playlist.PlaylistExpander(initial.id, initial.title)) == null)) {
			    		// no resources or expander: nothing expanded
			    	} else {
		    			Resources res = getResources();
		    			
				    	String [] files = res.getStringArray(filesResId);
				    	String [] titles = res.getStringArray(titlesResId);
				    	String [] descrs = res.getStringArray(descrsResId);
				    	String [] trackTypes = res.getStringArray(trackTypesResId);
			    		
				    	// recover navigation settings from the initial one
			    		expander.description = initial.description;
			    		expander.shuffleMode = initial.shuffleMode;
			    		expander.repeatMode = initial.repeatMode;
			    		expander.startIndex = initial.startIndex;
			    		
				    	expanded = expander.addTracks(files, titles, descrs, trackTypes)
				    		.build();
			    	}
			    	
			    	// The expander's own cancel state is checked after building, so a cancel
			    	// during expansion discards the result as CANCELLED_EXPANDING.
			    	if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);			    	
			    	} else if (expanded != null) { 		
			    		// On success the order is: status EXPANDED, AudioService notified, current
			    		// playlist replaced and broadcast, then the optional save, which moves the
			    		// status on to SAVING and then SAVED or ERROR_SAVING.
			    		setStatus(PlaylistStatus.EXPANDED);
			    		
						// The audio service is given the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
			    		
			    		if (expanded != null) {
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		currentPlaylist = (Playlist) expanded;
			        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			        		broadcaster.sendBroadcast(broadcastIntent);		    			
			    		}
				    	if (saveAfterExpanding) {
					    	// Save the expanded playlist
					    	savePlaylist(expanded, filename);				    		
				    	}
			    	} else {
				    	// Reached when no expanded playlist was produced and the expander was not
				    	// cancelled; the error carries the id of the playlist that was to be
				    	// expanded.
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);			    		
			    	}
		    	} else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
		    	// With no current playlist, savePlaylist replaces this status with ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)); 
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// handled in onStartCommand
		    }
		}
	}

	/**
	 * Overriden to receive ACTION_CANCEL requests at once, before they reach the worker queue:
	 * sets the cancellation status and &ldquo;cancels&rdquo; (warning: is NOT 
	 * &ldquo;killing&rdquo;) the loading and expansion processes.
	 */
	@Override    
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
		// flag work already running on the worker; the volatile fields make those writes visible
		// there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// finish service
			stopSelf();
		}
	// The cancel intent is still passed on and queued, where onHandleIntent does nothing with it.
	return (super.onStartCommand(intent, flags, startId));
	}
}
