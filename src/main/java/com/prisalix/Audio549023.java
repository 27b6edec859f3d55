/*
 * Runs a screen that lists one playlist of audio tracks and drives its playback through a
 * separately running audio service and a download cache service. onCreate builds the controls,
 * then either builds the playlist straight from resource arrays or asks a playlist manager service
 * to load or expand it. onStart binds both services and registers three local broadcast receivers;
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters. The screen and
 * the service each hold a Playlist, and when both name the same playlist the screen adopts or
 * hands over its instance. Most playback controls act only while isCurrentPlaying reports that the
 * service is playing this screen's playlist. Repeat and shuffle modes and the list position
 * persist in shared preferences, while track info, permission requests and sound setup run through
 * numbered dialogs, request codes and context menu groups.
 */
package com.prisalix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every player button and, through refreshList, the
 * item-click and context-menu listener handed three times to PlaylistAdapter, so taps on rows come
 * back to onItemClick and onCreateItemContextMenu.
 */
public class Audio549023 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstStart = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so the UI
     * reacts to service broadcasts only while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is dropped unless the service is playing this screen's
            // playlist, so another screen's playback can't rewrite this title, seek bar or
            // buttons.
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or names no PlaybackState, so the
                // service and this switch must agree on the state names.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the pause button and resets progress to zero, because a new
                    // track is starting and its duration isn't known yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only if it isn't already the "no track"
                        // placeholder, so the placeholder stays visible once refreshPlayerUi has
                        // set it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing re-reads duration and position from the service, and
                        // refreshPlayerUi restarts the once-a-second progressUpdater loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused makes the current time blink; the blinker toggles the time view's
                        // visibility on each tick until stopBlink is called.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws the whole list so the rows can reflect the new
                // playback state of their track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is in the same unit as the seek bar's maximum, which
                    // refreshPlayerUi sets from getDuration, and TimeFormatter turns it into text
                    // such as "1:05".
                    int progress = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the "no track" placeholder; while the
                // service is Stopped, any non-placeholder title is replaced by an empty string
                // instead of the new text.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.prisalix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the track title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // ============================================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    // ============================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies to loadPlaylist and expandPlaylist; both LOADED and
         * EXPANDED read the finished playlist from the manager's static current playlist rather
         * than from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the playlist this screen showed until now: the service
                // is updated only if it has none or already follows this screen.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the field is swapped, so a fallback in getRepeatMode or
                // getShuffleMode uses the old playlist's modes, and the loaded playlist inherits
                // them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio549023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the new playlist on the track the service is playing and hands it to
                    // the service, before the list is redrawn from it.
                    restorePlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written straight back through the manager,
                    // which also makes it the manager's current playlist again.
                    savePlaylist();
                    // Only done when the service was following this screen's playlist, so a
                    // service busy with another playlist keeps it.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this playlist, blinking resumes, as it would
                    // have after a Paused broadcast.
                    if (audioService != null && isCurrentPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so build it from the resources.
                expandPlaylist();
            } else if ("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio549023_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stops the refresh spinner that expandPlaylist started, whether or not the
                // manager produced a playlist.
                stopRefreshAnimation();
            } else if ("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved.
            } else if ("com.prisalix.Audio549023.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; it holds the manager's status name, not
                // the track title.
                String statusText = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the extra names no PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, ending the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // ============================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // ============================================================================================

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by cacheServiceConnection before execute; the task reaches the screen's playlist and
         * both services through this field.
         */
        Audio549023 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a connected cache service there is nothing to reconcile, and
            // the task reports no change.
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return changed;
            }

            // Entries count as present only when canUseCache is true and the file exists; queued
            // downloads are started only when canDownload is true.
            final boolean wifiOnly = NetworkUtils.canUseCache();
            final boolean wifiMobile = NetworkUtils.canDownload();

            if (activity.audioService != null) {
                // When the service is playing another playlist, an empty item stands in for its
                // current item, so matches is checked against that instead of a track from a
                // different list.
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem playerInfo = (isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    // onStop cancels the task, so cancellation is checked before each item and the
                    // loop ends early with whatever changed so far.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    final boolean isCurrentTrack = item.matches(playerInfo);
                    if (activity.cacheService.hasEntry(uri)) {
                        CacheItem cache = activity.cacheService.getItem(uri);
                        if (cache.cached) {
                            // An entry marked cached is demoted to not downloaded when its file is
                            // gone or canUseCache is false.
                            if (!(wifiOnly && activity.cacheFileExists(cache.fileName))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            // Is this item really cached?
                            if (wifiOnly && activity.cacheFileExists(cache.fileName)) {
                                // A DOWNLOADED entry is promoted to cached if its file really
                                // exists, otherwise reset to NONE; either way the entry changed.
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cache.state;
                        // Queued entries start downloading only for downloadable, non-live items,
                        // since a live stream has no file to fetch.
                        if (wifiMobile && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !isCurrentTrack)) {
                            // It isn't really playing.
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            // An entry left marked PLAYING or STREAMING for a track the service
                            // isn't playing from this list is set to STOPPED.
                            changed = true;
                        }
                    }

                    // The current track's entry mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; in any other state the entry is left as it is.
                    if (isCurrentPlaylist && isCurrentTrack) {
                        final CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.cacheService.setStatus(uri, newState);
                        changed = true;
                    }
                }
            } else {
                // The audio service is not connected.
                int count = playlist.size();
                // With no audio service, play states can't be checked, so only the cached flags
                // are reconciled against the disk.
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (activity.cacheService.hasEntry(uri)) {
                        CacheItem cache = activity.cacheService.getItem(uri);
                        if (cache.cached) {
                            // Here continue skips the changed flag: a cached entry whose file
                            // exists needs no update.
                            if (wifiOnly && activity.cacheFileExists(cache.fileName)) {
                                continue;
                            }
                            activity.cacheService.setDownloaded(uri, false);
                        } else {
                            // Only DOWNLOADED entries that aren't flagged cached need checking;
                            // all other states are left alone.
                            if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            // Is this item really cached?
                            if (wifiOnly && activity.cacheFileExists(cache.fileName)) {
                                activity.cacheService.setDownloaded(uri, true);
                            } else {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread; a task cancelled in onStop must not touch the
            // list.
            if (isCancelled()) {
                return;
            }
            // A single notifyDataSetChanged redraws every row once, rather than once per changed
            // entry.
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // ============================================================================================

    private static final String SHAREDPREF_LIST_INDEX = "listIndex";
    /**
     * The list index, player state and current track keys are written to the activity's own
     * preferences from getPreferences, while the repeat and playlist mode keys below go to the
     * shared "com.prisalix.AudioActivity" file from getPrefs.
     */
    private static final String SHAREDPREF_PLAYER_STATE = "playerState";
    private static final String SHAREDPREF_CURRENT_TRACK = "currentTrack";
    private static final String SHAREDPREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String SHAREDPREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Set from the dark vibrant swatch in onToolbarSwatchReady and used as the music controls'
     * background.
     */
    private int toolbarColor;
    // For notifying other apps what we're listening to.
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it may still refer to the
     * service after an unbind; almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks whether cacheServiceConnection is bound, so onStop unbinds only a connection that
     * exists.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running reconciliation task, cancelled and dropped in onStop.
     */
    private Audio549023.CacheSyncTask cacheSyncTask;
    /**
     * The track info dialog's content view, inflated once in onCreateDialog(2) and filled by
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog, saved across recreation and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the sections of the track info dialog; onPrepareDialog hides any section
     * whose string is null or empty, and all are saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching; non-null while a fetch is pending, and saved as a
     * parcelable so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri whose metadata fetch failed last, so isNewHtml can skip retrying it; volatile
     * makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager; then
     * the playlist is loaded, saved and refreshed through the manager instead of built in place.
     */
    private boolean playlistExpandable;
    /**
     * Read by refreshList and onServiceConnected, which start track 0 while it is set and then
     * clear it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item; null before the menu exists or when the refresh action has
     * been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; cleared by the dialog's button and cancel
     * listeners and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; may be replaced by the service's own instance when both name
     * the same playlist, so changes to one are seen by the other.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHelper;

    // Views for the current song selection.
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached; onStop clears seekBar and trackTitleView so that they
     * are found again in the new layout after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks a value not yet fetched; onCreate replaces it with AppUtils.getAppNameId, and share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;

    // The type of ringtone to set once we determine permissions.
    private int permissionRequestCode = -1;

    // The index of the currently selected item. Used for setting ringtones.
    private int permissionItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so rapid toggles replace the text shown instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    // activeColor is the color used for text, header icons, and other elements that are active.
    private int activeColor = -536870913;

    // inactiveColor is for text, header icons, and other elements that are inactive.
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set before bindService so onStart and playTrackAt don't bind twice while a
     * connection is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Optional menu items.
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The blinker's phase flag: the next tick shows the time when true and hides it when false.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; played once
     * when the playlist and service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Syncs the screen with the playback service as soon as the binding completes, which can
     * happen after the playlist is already loaded or before it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result may be null, and the steps
            // below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // Resumes the blinking time when the service was already paused on this playlist while
            // the screen was away.
            if (audioService != null && isCurrentPlaying()) {
                // If we're the current playlist and the player is paused, blink the time.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's playlist, with
                // retries reset and autoplay off so it doesn't start by itself.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    playlist = loadedPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }
                // A launch-requested track wins over a pending refresh; both flags are cleared so
                // the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes, which exist only now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service selects "audio_cache.dat" and then merges
     * "Audio549023_cache.dat" into it before a new sync task reconciles this playlist's entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio549023_cache.dat");
            // A new task is built on every connection, since an AsyncTask can be executed only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio549023.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Each tick flips the current time view between visible and invisible, giving the blinking
     * time shown while paused.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Example: with titleVisible false the first tick hides the time and sets the flag
                // true, and the next tick shows it again.
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Mirrors the service position into the seek bar and reposts itself every 1000 ms while the
     * service is playing; the loop ends once playback stops, the service is gone, or onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // The service reports -1 when it has no position; then the time text falls back to
            // "0:00".
            int length = audioService.getCurrentPosition();
            if (length != -1) {
                seekBar.setProgress(length);
                setCurrentTime(TimeFormatter.format(length));
            } else {
                seekBar.setProgress(length);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the "listening to" text for the item: title, details in parentheses and, for items
     * that have one, the item's address.
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
        // remote item then gains a space and its uri. An item without a title yields just its uri,
        // and a null item an empty prefix, before the listening_to format is applied.
        String songPrefix = "";
        if (item != null) {
            String detail = item.title;
            if (detail != null && detail.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, with commas between the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    detail = detail + " (";
                    if (hasArtist) {
                        detail += artist;
                        if (hasAlbum) {
                            detail += ", " + album;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detail += album;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;
                    }
                    detail += ")";
                }
                if (item.isRemote()) {
                    if (detail.length() > 0) {
                        detail += " ";
                    }
                    detail += item.uri;
                }
                songPrefix = detail;
            } else {
                String uriSource = item.uri;
                if (uriSource != null && uriSource.length() > 0) {
                    songPrefix = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, songPrefix);
    }

    /**
     * Checks for permission to save files, asking for it if needed, then sets the track as the
     * requested sound.
     *
     * @param ringtoneType The permission request code: 1 ringtone, 2 notification, 3 alarm.
     * @param index        The item's position in the playlist.
     */
    private void setSoundWithPermission(int ringtoneType, int index) {
        // Store info about the current item, since we might need to ask for permission first.
        permissionRequestCode = ringtoneType;
        permissionItemIndex = index;
        // Saving the track as a sound needs WRITE_EXTERNAL_STORAGE; until it is granted, the
        // request code and item index wait in fields for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog is shown first and
            // the real request is sent only if the user presses the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; request the permission when the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the sound request type
                                        // (1, 2 or 3), so onRequestPermissionsResult knows which
                                        // sound to set.
                                        ActivityCompat.requestPermissions(Audio549023.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the explanation clears both
                                        // fields, so no later callback acts on this request.
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
                // Leave the member variables alone until the dialog finishes.
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // Leave the member variables alone until the dialog finishes.
                return;
            }
        } else {
            // Request codes map to sound types: 1 stays 1 (ringtone), 2 stays 2 (notification) and
            // 3 becomes 4 (alarm), the values getSoundTypeLabel and SetRingtoneService receive.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(index, 1);
                    break;
                case 2:
                    setTrackAsSound(index, 2);
                    break;
                case 3:
                    setTrackAsSound(index, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver; NOT_LOADED makes the screen expand the playlist from resources
        // instead.
        Intent intent = new Intent("com.prisalix.Audio549023.PlaylistManager.action.LOAD", null,
                this, Audio549023_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME",
                "Audio549023_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog.
     *
     * @param item     The track being described.
     * @param metadata The stream metadata. Can be null.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing these first makes the progress dialog's cancel handler a no-op, since the fetch
        // has finished.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the main-thread handler so the dialog work runs on the UI thread whatever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the "getting track info" progress dialog before the info dialog is
                    // shown.
                    removeDialog(3);
                    // Metadata is compared with TrackMetadata.empty() by identity; the empty value
                    // and null both give a title-only dialog with no stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song title, it is appended after a blank line,
                        // e.g. "Radio One", two line separators, then "Song Name".
                        trackInfoTitle = metadata.getSongTitle().length() <= 0 ?
                                item.title :
                                item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        StringBuilder streamDataBuilder = new StringBuilder();
                        // First add a status message.
                        if (metadata.status == 0) {
                            streamDataBuilder.append(getString(R.string.metadata_status_offline));
                        } else {
                            streamDataBuilder.append(getString(R.string.metadata_status_online));
                        }
                        streamDataBuilder.append(lineSeparator);
                        streamDataBuilder.append(getString(
                                R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners));
                        streamDataBuilder.append(lineSeparator);
                        streamDataBuilder.append(getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners));
                        streamDataBuilder.append(lineSeparator);
                        streamDataBuilder.append(getString(
                                R.string.metadata_max_listeners, metadata.maxListeners));
                        streamDataBuilder.append(lineSeparator);
                        streamDataBuilder.append(getString(
                                R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = streamDataBuilder.toString();
                    }
                    // Streams have no album, artist or year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 creates it on first use in onCreateDialog, and
                    // onPrepareDialog then fills its views from the fields just set.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true if the specified uri is not the last one that failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // The track-info helpers of dialog 3; a screen that extends this one hands its own.
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // Each factory returns the helper bound to this screen and item; onPrepareDialog obtains
        // its fetch callbacks only through these methods.
        return new TrackMetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    // The helpers' steps: the request is over (no task to cancel, no pending item), and the
    // description starts at its top.
    static void clearTrackInfo(Audio549023 activity) {
        activity.trackInfoTask = null;
    }

    static void prepareTrackInfoDialog(Audio549023 activity) {
        activity.pendingItem = null;
    }

    static void refreshTrackInfoFields(Audio549023 activity) {
        activity.trackInfoScrollY = 0;
    }

    private boolean cacheFileExists(String fileName) {
        // An empty or null file name never counts as cached; otherwise the cache service resolves
        // the name to a path that is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String text) {
        if (text == null) {
            return;
        }
        if (text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }

    }

    /**
     * Asks the user whether to open the system screen that grants the write settings permission.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        // The pending sound type and index are stored before the dialog so onActivityResult can
        // resume once the settings screen returns.
        permissionRequestCode = ringtoneType;
        permissionItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package's own entry, and
                                // result code 50 is matched in onActivityResult.
                                permissionIntent.setData(Uri.parse("package:com.prisalix"));
                                startActivityForResult(permissionIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener object is given to both a and b, and it tells the buttons apart by the
        // which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.b(text);
        builder.a(listener);
        builder.b(listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Updates the play and pause buttons.
     *
     * @param isPlaying True if the player is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            // The player only counts as playing if it's playing this playlist.
            if (!isCurrentPlaying()) {
                isPlaying = false;
            }
        }

        // Exactly one of play and pause is visible at a time; the buttons are looked up lazily
        // because the controls come from an inflated stub.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param shuffleMode Sequential or shuffle.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SHUFFLE keeps the current drawable and turns the active color on; SEQUENTIAL and any
            // other value use the shuffle icon in the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode, updates the indicator, updates the service's playlist if it has one,
     * and saves the shuffle mode to shared preferences.
     *
     * @param newMode   SHUFFLE or SEQUENTIAL.
     * @param toastText Text to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        // Turning shuffle on reshuffles this screen's playlist each time; turning it off only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from this
                // screen's, so a shared or already-matching instance isn't shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is stored before getShuffleMode is
                // next called.
                editor.putString(SHAREDPREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param repeatMode OFF, ONE_TRACK or ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon; OFF and other values use the plain repeat icon,
            // OFF in the inactive color.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist, updates the indicator, and saves the
     * repeat mode to shared preferences.
     *
     * @param newMode   A RepeatMode.
     * @param toastText Text to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        // The service is told first so the running playback picks up the mode, then the screen's
        // playlist mirrors it.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHAREDPREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    private boolean isCurrentPlaying() {
        // True only when the service is connected and holds the same playlist as this screen; it
        // gates receivers, buttons and seeking.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Colors the player controls.
     *
     * @param customTrackInfoColor The active color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int customTrackInfoColor) {
        // -1 means no color was supplied: the active color then comes from the toolbar theme's
        // primary text, and stays at its previous value if the theme attribute is 0.
        if (customTrackInfoColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                customTrackInfoColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = customTrackInfoColor;
            }
        } else {
            activeColor = customTrackInfoColor;
        }
        // The inactive color starts equal to the active one and, when a toolbar theme exists,
        // becomes its secondary variant of the active color.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // recolor them once the modes are known.
        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected item as a ringtone, notification sound or alarm sound.
     *
     * @param index        The item's position in the playlist.
     * @param ringtoneType 1 ringtone, 2 notification sound, 4 alarm sound.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and telephony for ringtones; the first failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)
                    ), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            // A live stream can't be saved as a sound.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)
                    ),
                    Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The actual copy runs in SetRingtoneService, which reports back with broadcasts
            // handled by SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playing the specified track.
     *
     * @param index The track's position in the playlist.
     */
    private void playTrackAt(int index) {
        AudioItem item = null;
        if (playlist != null) {
            // The index is set on the playlist first; the item itself is then read from the
            // adapter, and nothing starts if the adapter has no item there.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // The service always receives this screen's playlist before the play request, so
            // playing a row switches the service to this list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio549023.this, audioService.getClass());
            intent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // If no binding exists, the screen binds with the same intent so onServiceConnected
            // will refresh the UI; otherwise it refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private String getSoundTypeLabel(int soundType) {
        int labelId;
        // Only the sound types 1, 2 and 4 are valid; anything else, including the request code 3,
        // throws IllegalArgumentException.
        switch (soundType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(labelId);
    }

    private void setTrackTitle(String newTitle) {
        // The text is kept in statusText even when the view isn't found, so it can be saved in
        // onSaveInstanceState and compared later.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Starts the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        // The intent uses the application context, so the manager's work isn't tied to this
        // activity instance.
        Intent intent = new Intent("com.prisalix.Audio549023.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio549023_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio549023" + "/" + "playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads the playlist skeleton from its static current playlist, which must
        // therefore be set before startService; the four resource arrays then supply files,
        // titles, descriptions and types.
        Audio549023_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549023_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549023_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549023_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549023_track_types);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549023_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler doesn't call savePlaylist
        // itself.
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            Audio549023 activity = Audio549023.this;
            PlaylistAdapter adapter = new PlaylistAdapter(
                    activity,
                    activity,
                    activity,
                    activity.playlist,
                    R.layout.audio_list_row_audio549023);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored on every refresh, before any autoplay decision.
        restoreListIndex();
        if (playlist == null || audioService == null) {
            return;
        }
        // The requested track starts only if the service is stopped or paused on another playlist,
        // so something already playing here isn't interrupted; the request is dropped either way.
        if (autoPlayTrack >= 0) {
            boolean serviceReady = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceReady)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean serviceReady = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceReady)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached only after the autoplay or pending-refresh branch, so refreshPending is cleared
        // just when one of them ran.
        refreshPending = false;
    }

    private SharedPreferences getPrefs() {
        // A private preference file named "com.prisalix.AudioActivity" holds the repeat and
        // shuffle modes.
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored preferences win, since loadRepeatMode returns OFF when the key is missing; the
        // playlist, service and OFF fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preferences first, then the playlist, then the service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(
                    SHAREDPREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name isn't a RepeatMode constant.
            return Playlist.RepeatMode.valueOf(modeString);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(
                    SHAREDPREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }
        return null;
    }

    private void restoreListIndex() {
        // Uses the activity's own preferences, where saveListIndex writes; with nothing saved, the
        // list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(SHAREDPREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION (-1), e.g. when no row is completely visible, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(SHAREDPREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    // The player state and current index are written next to the list index in the
                    // same commit.
                    editor.putString(SHAREDPREF_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(SHAREDPREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Keeps the new playlist on the service's current track, then hands the playlist to the
     * service.
     */
    private void restorePlaylistState(Playlist playlist) {
        // Without a service or playlist there is nothing to align, and the service isn't updated.
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service already matches the old playlist, the new one keeps its own index;
            // otherwise it must name the same playlist, or the service's playlist is left alone.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // The service's index is trusted only if its item equals the service's current
                // item; otherwise the item is searched by equality, then by uri, and -1 means not
                // found.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // Example: the service plays the item at uri X, which sits at position 4 in the
                // new list, so the new playlist's current index becomes 4; an invalid index leaves
                // it unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only a reported phone type of NONE
        // returns false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound request types set by setSoundWithPermission; on a
        // grant they map to sound types 1, 2 and 4.
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionItemIndex = -1;

    }

    /**
     * Continues setting the sound once the WRITE_SETTINGS permission screen returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettings; if the permission now holds, the stored request
        // continues into the storage permission check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void startRefreshAnimation() {
        boolean immediateMode;
        // With the menu item present it is started now through MenuItemCompat.b; without one, the
        // flag lets onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            immediateMode = false;
        } else {
            // The menu isn't ready yet; start the animation when it is.
            immediateMode = true;
        }
        startProgressWhenReady = immediateMode;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        // Clearing the flag stops a menu created later from restarting the animation.
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is always looked up afresh, since onStop set it to null and the layout may
        // have been recreated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // When the service isn't playing this playlist, everything resets to zero times, the
        // placeholder title and the play button, and the seek bar is disabled.
        if (audioService == null || !isCurrentPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            // The maximum is the track duration, so seek positions from broadcasts and
            // progressUpdater fit the same scale.
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text is shown only if no title view is cached or the title
            // is empty or the placeholder, so error text and broadcast titles survive a refresh.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentTime = audioService.getCurrentPosition();
            String text;
            if (currentTime == -1) {
                seekBar.setProgress(0);
                text = "0:00";
            } else {
                seekBar.setProgress(currentTime);
                text = TimeFormatter.format(currentTime);
            }
            setCurrentTime(text);
            // -1 from the service means no duration yet, shown as "0:00".
            currentTime = audioService.getDuration();
            String text2;
            if (currentTime != -1) {
                text2 = TimeFormatter.format(currentTime);
            } else {
                text2 = "0:00";
            }
            setTotalTime(text2);
            // The progress loop is started only while playing; progressUpdater stops itself once
            // playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so progress set by code doesn't trigger a seek; seeking
                // happens only when the service is playing this playlist.
                if (fromUser) {
                    if (audioService == null) {
                        return;
                    }
                    if (isCurrentPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Buttons are updated last, from the service's playing state filtered by isCurrentPlaying.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.prisalix.Audio549023.PlaylistManager.action.SAVE", null,
                this, Audio549023_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME",
                "Audio549023_playlist.json");
        // The intent carries only the file name; the playlist reaches the manager through its
        // static current playlist, set just before the service starts.
        Audio549023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // Blinking stops only once the time view exists, and the view is left visible rather
            // than in whatever phase the blinker reached.
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int stackIndex) {
        // Negative positions are ignored; otherwise the row starts playing through the same path
        // as autoplay.
        if (stackIndex < 0) {
            return;
        }
        playTrackAt(stackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Menu item ids carry the playlist index, and group ids select the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setTrackAsSound.
            if (hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Play sends the playlist's current index, or 0 without a playlist, after handing the
        // service this playlist and resetting its retries.
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.prisalix.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prisalix.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return;
            case R.id.prev:
                // When the service plays this list, previous and next go through the service;
                // otherwise only the screen's playlist moves its current index and the list is
                // redrawn.
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                return;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Item ids hold the playlist index; -1 carries no index and goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound first needs the system write-settings permission; without it
                    // the settings screen is requested, and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The share text is built by describeItem; if it comes back empty, it
                            // falls back to "listening to" the app's name.
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingItem to decide what to fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the item and play it when it's ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate IdGenerator codes are used so the play and load
                        // PendingIntents don't match and replace one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.prisalix.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio549023_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.prisalix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio549023_PlaylistManager.createLoadIntent(this,
                                "Audio549023_playlist.json");
                        // The play intent carries a PendingIntent that reloads the saved playlist,
                        // so the service can restore it when the download finishes.
                        playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                // A connected cache service downloads and autoplays directly;
                                // otherwise an intent to AudioCacheService carries the same uri,
                                // autoplay flag and play PendingIntent.
                                cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the item without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a connection the download is requested by intent with autoplay
                        // off; with one the cache service downloads the file itself.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the item is the service's current track of this
                // same playlist.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(
                            audioService.getPauseAction(), null,
                            Audio549023.this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(
                            audioService.getStopAction(), null,
                            Audio549023.this, audioService.getClass());
                    startService(i);
                }
                break;
            case 18:
                // Rewind the item to the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cache's saved progress
                    // is reset; for any other track only the saved progress is reset, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletes the cached file, by intent when the cache service isn't
                        // connected and directly when it is.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.prisalix.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549023_activity_title);

        // The controls come from a ViewStub; View.NO_ID keeps the stub's own id on the inflated
        // layout, so findViewById(R.id.music_controls) later finds the inflated controls.
        ViewStub music = (ViewStub)findViewById(R.id.music_controls);
        if (music != null) {
            music.setLayoutResource(R.layout.music_controls);

            music.setInflatedId(View.NO_ID);

            View inflatedView = music.inflate();
            if (inflatedView == null) {
                music.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row contents change, which the many
        // notifyDataSetChanged calls rely on.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // A restored state brings back the info dialog fields and flags, so the playlist load
        // below can tell that a dialog is being restored.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means dialog 3 was fetching info, so gettingTrackInfo is true
            // even if the saved flag was false.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Check for autoplay track.
        Intent launchingIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the screen after
        // rotation doesn't replay the track.
        if (launchingIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // If the manager isn't busy, an expandable playlist is loaded through it; otherwise the
        // playlist is built in place from the resource arrays and shown at once.
        if (!Audio549023_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549023_track_types, R.array.Audio549023_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't use a saved playlist older than a day unless a dialog is being restored.
                long maxAgeMillisecs = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio549023" + "/" + "playlist_5";
                expander = expander.addTracks(this,
                        R.array.Audio549023_track_files,
                        R.array.Audio549023_track_titles, R.array.Audio549023_track_descriptions,
                        R.array.Audio549023_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist is still loading.
            if (savedInstanceState == null) {
                // While the manager is still loading, the flags are recomputed only on a fresh
                // start, since a restored state already holds them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549023_track_types, R.array.Audio549023_track_files);
            }
            if (Audio549023_PlaylistManager.isExpanding(this)) {
                // A playlist still expanding resumes its refresh spinner, deferred until the menu
                // exists if necessary.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors derived from the toolbar theme until onToolbarSwatchReady supplies
        // others.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 the indeterminate progress while info is fetched;
        // both are created once and refilled in onPrepareDialog.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).a();
                builder.a(trackInfoView);
                builder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item;
                        // once showTrackInfo has cleared trackInfoTask, nothing happens here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the action bar with its share
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareOptionsItem = menu.findItem(R.id.share);
            if (shareOptionsItem != null) {
                shareOptionsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareOptionsItem != null) {
                    shareOptionsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOptionsItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // The blinker is stopped and any info fetch cancelled, so neither calls back into a
        // destroyed screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a remote item's uri, then
                // a description of this playlist's current item, and finally "listening to" the
                // app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Describe the current song.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sharingIntent);

                handled = true;
                break;
            // The shuffle entries don't set handled, so the result also depends on the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is marked handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback state are saved whenever the screen leaves the
        // foreground.
        saveListIndex();
        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections is shown when its string is non-empty and hidden with its
        // heading and separator otherwise; only the title always shows, using a fallback string
        // when empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (titleTextView != null) {
                    final String newTitleText;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        newTitleText = getString(R.string.track_has_no_title);
                    } else {
                        newTitleText = trackInfoTitle;
                    }
                    titleTextView.setText(newTitleText);
                }
                View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleView != null) {
                        artistTitleView.setVisibility(View.GONE);
                    }
                    if (artistSeparatorView != null) {
                        artistSeparatorView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = ((TextView)trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitleView != null) {
                        albumTitleView.setVisibility(View.GONE);
                    }
                    if (albumSeparatorView != null) {
                        albumSeparatorView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = ((TextView)trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitleView != null) {
                        yearTitleView.setVisibility(View.GONE);
                    }
                    if (yearSeparatorView != null) {
                        yearSeparatorView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitleView != null) {
                        shoutcastTitleView.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparatorView != null) {
                        shoutcastSeparatorView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = ((TextView)trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitleView != null) {
                        descriptionTitleView.setVisibility(View.GONE);
                    }
                    if (descriptionSeparatorView != null) {
                        descriptionSeparatorView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is prepared each time it shows; without a pending item, the error runnable
            // is posted instead of a fetch.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(newTrackInfoErrorRunnable());
                }
                return;
            }
            if (audioItem.type.isLiveStream()) {
                // Getting stream metadata.
                if (isNewHtml(audioItem.uri)) {
                    MetadataFetchTask.Listener shoutcastHandler = newMetadataListener(audioItem);
                    MetadataFetchTask task = new MetadataFetchTask(shoutcastHandler);
                    trackInfoTask = task;
                    task.execute(new String[] {audioItem.uri});
                } else {
                    // Don't retry an address that failed last time.
                    showTrackInfo(audioItem, TrackMetadata.empty());
                }
                return;
            }

            final TrackInfoCallback audioInfoHandler = newTrackInfoCallback(audioItem);
            // Assets are opened as file descriptors and read by AssetInfoTask; any other item is
            // treated as a remote file and read by StreamInfoTask.
            if (audioItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoHandler);
                trackInfoTask = assetInfoTask;
                try {
                    // Build the asset path from the playlist's folder and the item's file name.
                    String fileUri = audioItem.uri;
                    String assetFolder = playlist != null ? playlist.folder : null;
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                    // folder leaves "a.mp3".
                    String path = assetFolder != null && !"".equals(assetFolder) ?
                            assetFolder + "/" + fileUri : fileUri;
                    assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                } catch (IOException e) {
                    // If the asset can't be opened, the fetch is abandoned and an empty info
                    // dialog is posted for the item.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(newEmptyTrackInfoRunnable(audioItem));
                    }
                }
                return;
            }
            // The file is on the internet. Retrieve metadata from there.
            StreamInfoTask streamInfoTask = new StreamInfoTask(audioInfoHandler);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] {audioItem.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        MenuItem shuffleOptionsMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptionsMenuItem != null) {
            SubMenu subMenu = shuffleOptionsMenuItem.getSubMenu();
            if (subMenu != null) {
                // The submenus check the entries that match the current modes, so the menu
                // reflects changes made with the indicator buttons.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOptionsItem = subMenu.findItem(id);
                if (shuffleOptionsItem != null) {
                    shuffleOptionsItem.setChecked(true);
                }
            }
        }

        MenuItem repeatOptionsItem = menu.findItem(R.id.repeat_mode);
        if (repeatOptionsItem != null) {
            SubMenu subMenu = repeatOptionsItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatOptionsItem = subMenu.findItem(id);
                if (repeatOptionsItem != null) {
                    repeatOptionsItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expanded but unsaved playlist is expanded again, and a saved
        // one is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio549023_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is under way, so a restored screen knows
        // whether dialog 3 was active.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The current scroll offset is read from the live dialog so the description
                // reopens at the same place.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The service is started and bound with START only when neither bound nor binding; the
        // cache service is bound in the same step.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.prisalix.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        }

        // Each receiver is registered once per start and set to null in onStop, so restarting
        // registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prisalix.Audio549023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prisalix.Audio549023.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The UI is refreshed right away; if the service binds later, onServiceConnected refreshes
        // it again.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio549023_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, so it stops touching the
        // service after this point.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again in the current
        // layout.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int lightMutedColor) {
        // -1 means the swatch has no dark vibrant color, and the controls' background is left as
        // it was.
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;

            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // The light muted color becomes the active control color; -1 makes applyThemeColors fall
        // back to the toolbar theme.
        applyThemeColors(lightMutedColor);
    }

}
