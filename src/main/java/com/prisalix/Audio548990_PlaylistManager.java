/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context. A successful load or expand replaces the static current
 * playlist, which later expand and save requests then work on, so those need a loaded playlist
 * first. A CANCEL intent is caught in onStartCommand on the main thread, where it flags the
 * service and cancels the active loader or expander while the worker is still busy.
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

public class Audio548990_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by the static accessors; onHandleIntent sets it only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private static final String PREFS_NAME         = "com.prisalix.Audio548990.PlaylistManager";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * workers while onHandleIntent uses them on the worker thread.
	 */
	private volatile com.prisalix.Playlist.PlaylistLoader loader;
	private volatile com.prisalix.Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; sendErrorBroadcast reads it, so callers set the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status        = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns null when the loader fails or is cancelled, when the file is missing or unreadable,
	 * or when the saved copy is too old, setting the matching status in every case except cancel;
	 * a maxAgeMilliseconds of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured against the moment this request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long age = now - loader.timestamp; 
				// A timestamp ahead of the clock gives a negative age and also counts as stale.
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age is 90,000,000, which is stale.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// AudioService is told of the new playlist here, before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
	        } catch (FileNotFoundException fnfe) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING. Otherwise a loader wrapping the
	 * playlist writes it, followed by SAVED and a PLAYLIST_SAVED broadcast, or by ERROR_SAVING and
	 * an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		} 
		setStatus(PlaylistStatus.SAVING);
		// Reuses the shared loader field, so onDestroy sees this save loader and, because the
		// status is SAVING, leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    sendSavedBroadcast(filename);
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        sendErrorBroadcast(filename, null);
	       }
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist ID are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			i.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast sent
	 * afterwards.
	 */
	private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences status = getSharedPreferences(PREFS_NAME, 0);
        if (status != null) {
	        SharedPreferences.Editor editor = status.edit();
	        if (editor != null) {
	            editor.putString(key, value.name());
	            editor.commit();
	        }
        }
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored; in this class only putStatus writes the
	 * key, always as an enum name that valueOf can parse.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand request may save its result afterwards.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public Audio548990_PlaylistManager() {
		super("Audio548990_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.prisalix.Audio548990.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so this intent loads the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio548990_PlaylistManager.class);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, which
		// broadcasts through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During a save the loader is left alone so the file write can finish; a load or expand still
	 * pending or running is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancelled
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Intent i;
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename  = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
			// When the extra is absent the default age limit is 24 hours, 86,400,000 ms.
			final long maxAgeMilliseconds = intent.getLongExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked before the null result, so a cancel is reported as CANCELLED_LOADING rather
			// than as not loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// The status in this broadcast is whatever loadPlaylist left, such as STALE, NOT_FOUND
			// or ERROR_LOADING.
			if (loadedPlaylist == null) {
				i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.prisalix.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(i);
				return;
			}
			if (loadedPlaylist != null) {
				i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced only on success, so a failed load keeps the previous playlist for later
				// EXPAND or SAVE requests.
				currentPlaylist = loadedPlaylist;
				i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", filename);
				i.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
				broadcaster.sendBroadcast(i);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			
			final String playlistID = playlist.id;
			final int filesResID         = intent.getIntExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResID        = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResID  = intent.getIntExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResID    = intent.getIntExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
			// A missing filename passes this test because "".equals(null) is false, and the later
			// save then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expandedPlaylist = null;
			// A cancel before expansion starts reports CANCELLED_EXPANDING once and ends the
			// request.
			if (cancelled) {
				// no expanded playlist; nothing else is reported
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the current playlist's id and title, copies its
					// description, start index, shuffle mode and repeat mode, and then adds the
					// tracks from the four resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files        = resources.getStringArray(filesResID);
						String[] titles       = resources.getStringArray(titlesResID);
				        String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes   = resources.getStringArray(trackTypesResID);
						expander.description = playlist.description;
						expander.startIndex = playlist.startIndex;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
				        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
				        		.build();
					}
				}
			}
	        // A cancel during expansion takes precedence over a null result; in both cases the old
	        // current playlist stays.
	        if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistID);
	        } else if (expandedPlaylist == null) {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistID);
	        } else {
	        	setStatus(PlaylistStatus.EXPANDED);
		        // AudioService hears of the new playlist before the PLAYLIST_EXPANDED broadcast
		        // and before any save.
		        AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra("com.prisalix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(i);
				}
				if (saveAfterExpanding) { 
					// The save runs on this same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
					return;
				}
		    }
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVE writes whatever playlist is current; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.prisalix.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
			return;
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// do nothing, just return
			return;
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancelled
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then repeats the cancellation for any
				// loader or expander still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
