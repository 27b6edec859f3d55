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

public class Audioplayer_1613031576_9ba2ee3238_PlaylistManager extends IntentService {

    // Playlist load
    private static final String ACTION_LOAD =
    		"com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.prisalix."
    		+ "PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.prisalix." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    // Playlist expand
    private static final String ACTION_EXPAND =
    		"com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.prisalix."
    		+ "PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.prisalix."
    		+ "PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prisalix."
    		+ "PlaylistManager"
    		+ ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prisalix."
    		+ "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prisalix."
    		+ "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    // Playlist save
    private static final String ACTION_SAVE =
    		"com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "action.SAVE";
    // Common extras
    private static final String EXTRA_STATUS = "com.prisalix."
    		+ "PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.prisalix."
    		+ "PlaylistManager" + ".extra.PLAYLIST_ID";

    // Custom broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "broadcast.ERROR";

    // Preferences
    private static final String STATUS_PREFS_NAME =
    		"com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager";
    private static final String STATUS_PREF_ATTR = "STATUS";

    // This volatile variable allows checking the status of the current operation from another thread
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // ... and this one to cancel the current operation
    private volatile boolean cancelled;

    private static Playlist currentPlaylist;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

	public Audioplayer_1613031576_9ba2ee3238_PlaylistManager() {
        super("Audioplayer_1613031576_9ba2ee3238_PlaylistManager");
    }

    // Auxiliary methods for controlling the execution of the service
    static Intent createLoadIntent(Context context, String filename) {
        // The max age is always 0 here, so a load started through this helper never rejects a file
        // as stale.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613031576_9ba2ee3238_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a local file. Returns null if the file is older than maxAge (when
     * maxAge is positive), if the operation has been cancelled or if the file couldn't be read.
     * @param filename      The name of the file where the playlist is stored
     * @param maxAge        Maximum accepted age of the file in milliseconds (0 for no limit)
     * @return              The loaded playlist
     */
    @SuppressWarnings("SameParameterValue")
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        try {
            if ((loader = new Playlist.PlaylistLoader()) == null)
                return null;

            // Captura la hora del sistema para obtener la edad del archivo
            long currentTime = System.currentTimeMillis();

            // Read the playlist file
            loader.load(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);

            // Check whether the operation has been cancelled or has failed
            //noinspection NonAtomicOperationOnVolatileField
            if (loader.isCancelled() || loader.hasFailed())
                return null;

			// Calcula la edad del archivo (en ms)
			//noinspection NonAtomicOperationOnVolatileField
			long fileAge = currentTime - loader.timestamp;

			// A negative age means the file's timestamp is later than the captured time; with a
			// limit set it is treated as stale, like an old file. For example, a maxAge of
			// 86400000 rejects a file modified 90000000 ms ago.
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// The status becomes FRESH only after the age check passes; early returns leave
			// LOADING (on cancel), ERROR_LOADING, STALE or the exception's status in place.
			playlist = loader.getPlaylist(this);

            // The playlist is fresh enough
            setStatus(PlaylistStatus.FRESH);

            // Add newly loaded playlist and return it
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // This returns null on a missing file, a read error, staleness or cancellation; the caller
        // tells these apart by the stored status.
        return playlist;
    }

    // Reads the last stored status from the preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_ATTR)) {
            // This throws if the stored text is not a PlaylistStatus name, so only enum names may
            // be written under this key.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_ATTR, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getPrefsName() {
    	return  STATUS_PREFS_NAME;
    }

    // Sets the playlist shared with the rest of the app
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty name or a null playlist skips saving and goes straight to the error
        // status and broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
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
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Common action: store status in preferences for easier access from static methods
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it for the STATUS extra.
        this.status = status;

        // Store status name in preferences so that it can be retrieved later from static methods
        saveStatus(STATUS_PREF_ATTR, status);
    }

    // Saved playlist event
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistIntent);
    }

    // Stores a status under the given key
    private void saveStatus(String attribute, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(attribute, status.name());
                // The write is synchronous, so the static readers in other components see the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    // Error event while loading, saving or expanding
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status set just before the call, so setStatus must always come first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(errorIntent);
    }

    // Returns the current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy, so a file being written is allowed to
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent lacks the extra;
                // createLoadIntent always sets it to 0, which disables the age check.
                long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAge);

				// Give up if the operation has been cancelled
                //noinspection NonAtomicOperationOnVolatileField
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success; a failed or stale load
						// keeps the previous one.
						currentPlaylist = newPlaylist;
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(playlistIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

				// Maybe the current playlist has become null for some (weird) reason
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Keep track of the original playlist's id while it's still addressable
				String playlistId = oldPlaylist.id;

				// Parse expanding data
                int resFilesId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resTitlesId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resDescId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resTypesId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING
                // for it.
                boolean saveAfterExpanding = (!"".equals(filename)
                		&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Give up if the operation has been cancelled
				Playlist expandedPlaylist = null;
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, oldPlaylist.id);
    				return;
				} else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Build the expanded playlist from the resource arrays
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            // A missing extra yields resource id 0, which makes getStringArray
                            // throw, so all four array ids must be supplied.
                            String[] tracks = resources.getStringArray(resFilesId);
    						String[] titles = resources.getStringArray(resTitlesId);
                            String[] description = resources.getStringArray(resDescId);
                            String[] trackTypes = resources.getStringArray(resTypesId);
							expander.startIndex = oldPlaylist.startIndex;
							expander.description = oldPlaylist.description;
							expander.shuffleMode = oldPlaylist.shuffleMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							expandedPlaylist = expander
    								.addTracks(tracks, titles, description, trackTypes)
    								.build();
                        }
                    }
                }
				// Give up if the expander has been cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist before the shared reference
                    // is replaced with it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast event
                	if (expandedPlaylist!= null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(playlistIntent);
                    }

                	// Save if requested
                	if (saveAfterExpanding) {
                		// This runs after EXPANDED is stored and broadcast, so a save failure is
                		// reported separately and does not undo the expansion.
                		savePlaylist(expandedPlaylist, filename);
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    // Cancel requests are handled here, before they are queued behind the intent being processed.
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
		if (workIntent != null && ACTION_CANCEL.equals(workIntent.getAction())) {
			cancelled = true;
			if (loader != null)
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		// The cancel intent is still queued after this, and onHandleIntent ignores it.
		return super.onStartCommand(workIntent, flags, startId);
    }

	// Cancel any ongoing operations
	private static final String ACTION_CANCEL =
			"com.prisalix.Audioplayer_1613031576_9ba2ee3238" + ".PlaylistManager." + "action.CANCEL";

}
