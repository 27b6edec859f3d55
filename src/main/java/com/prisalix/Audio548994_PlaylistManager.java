/*
 * Runs playlist work on the single background thread of an IntentService: LOAD reads a playlist
 * file and checks its age, EXPAND builds a full playlist from the static current playlist plus
 * four string-array resources, and SAVE writes the current playlist to a file. Each step records
 * its PlaylistStatus both in a field and in private SharedPreferences, so other components can
 * poll it through getStatus and the is-helpers at the end. Results go out as local broadcasts
 * carrying a filename, playlist id or status name, and loaded or expanded playlists are also
 * passed to AudioService. The static currentPlaylist is shared between requests: LOAD and EXPAND
 * replace it, while EXPAND and SAVE read it. CANCEL is acted on in onStartCommand, ahead of the
 * request queue, by flagging the running loader or expander and stopping the service.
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

public class Audio548994_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "com.prisalix.Audio548994.PlaylistManager.";
    static final String EXTRA_PREFIX = "com.prisalix.PlaylistManager.";
    static final String PREFERENCES_FILENAME = "com.prisalix.Audio548994.PlaylistManager";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Names of the local broadcasts sent by this service; each one is sent with CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String KEY_STATUS = "STATUS";
    
    /**
     * One day in milliseconds, 86,400,000; the worker uses it as the maximum playlist age when a
     * LOAD intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DAY = (1000*60*60*24);

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile;
     * nothing here clears it, so every later LOAD or EXPAND handled by this instance reports a
     * cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader of the latest load or save, so that CANCEL and onDestroy can reach it from
     * the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Latest status; broadcastError and the NOT_LOADED broadcast read it, so each setStatus call
     * has to come before the broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio548994_PlaylistManager() {
        // name the worker thread
        super("Audio548994_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is being shut down
     */

    @Override
    public void onDestroy() {
        // While status is SAVING the loader holds a save, so it is not flagged cancelled;
        // otherwise a pending or running load is.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // mark the running load as cancelled
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Creates an intent that makes this service load the given playlist file
     * without any age limit.
     *
     * @see IntentService
     */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist; without this extra the
        // worker would fall back to DAY.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548994_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, failed, cancelled
     * or stale. Every outcome except a cancelled load that has not failed sets a status here; that
     * case leaves LOADING for onHandleIntent to replace. Example: with maxAgeMillis DAY and a file
     * stamped two days before start, ageMillis is 172,800,000, above 86,400,000, so status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {

            try {
                // start is taken before loading, so the age is measured from the moment the
                // request began rather than from when reading finished.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = start - playlistLoader.timestamp;

                    // A timestamp later than start gives a negative age and counts as stale too; a
                    // maxAgeMillis of 0 or less skips the test entirely.
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Only a fresh playlist is handed to AudioService; stale, missing or failed
                    // loads never reach it.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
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

    private static Playlist currentPlaylist = null;

    /**
     * Writes playlist to filename through a loader that wraps it. The call ends in SAVED with a
     * PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast when playlist is null,
     * filename is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field while status is SAVING, which is what makes onDestroy
            // leave this write alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age means one day, whereas createLoadIntent sends 0 for no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The service-wide flag, or a cancelled loader or expander (even one left over
                    // from an earlier request), turns the result into CANCELLED_LOADING, and
                    // currentPlaylist is then not updated.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist without cancellation means NOT_FOUND, STALE or
                        // ERROR_LOADING, and the broadcast carries that status name so receivers
                        // can tell which.
                        if (playlist == null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs a playlist already stored by LOAD, EXPAND or setCurrentPlaylist;
                // without one it ends at once with ERROR_EXPANDING.
                Playlist builder = getCurrentPlaylist();
                String playlistId = null;
                if(builder != null) {
                    playlistId = builder.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The four ids name string arrays handed together to addTracks; each defaults to 0
                // when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename still passes this test and then ends as ERROR_SAVING inside
                // savePlaylist.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // Only the service-wide flag is checked before building; a cancel that arrives
                // during addTracks is caught afterwards through playlistExpander.isCancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, builder.id);
                    return;
                } else {
                    if(builder != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(builder.id, builder.title);
                            if(playlistExpander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                // These playlist-wide settings are copied onto the expander from
                                // the current playlist before any tracks are added.
                                playlistExpander.description = builder.description;
                                playlistExpander.startIndex = builder.startIndex;
                                playlistExpander.shuffleMode = builder.shuffleMode;
                                playlistExpander.repeatMode = builder.repeatMode;

                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during building wins over a built result: expanded is dropped and the
                // error broadcast carries the id of the playlist that was being expanded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and the
                        // broadcast sent, and only after that is the file written, so a failed
                        // save does not undo the expansion.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever currentPlaylist holds at this moment; if that is null the
                // request ends as ERROR_SAVING.
                Playlist builder = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(builder, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id asks the system to stop the service regardless of
                // other requests still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the persisted copy together, so what getStatus reports matches what
     * the broadcasts carry.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Sends ACTION_ERROR with the current status name, adding filename and playlist id only when
     * given, so receivers distinguish failures by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistExpandErrorIntent = new Intent();
        playlistExpandErrorIntent.setAction(ACTION_ERROR);
        playlistExpandErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistExpandErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            playlistExpandErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            playlistExpandErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(playlistExpandErrorIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to its next step.
                ed.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus from any component with a context; returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio548994_PlaylistManager.getStatus(context);
        boolean expanding = status == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio548994_PlaylistManager.getStatus(context);
        boolean loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    /**
     * True while saving or expanding, which covers both steps of an EXPAND that also saves.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio548994_PlaylistManager.getStatus(context);
        boolean savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }
}
