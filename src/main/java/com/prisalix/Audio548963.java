/*
 * Shows one screen's audio playlist, drives a bound playback service and a bound cache service,
 * and mirrors their state in a control bar with seek bar, times, title, play/pause buttons and
 * shuffle and repeat indicators. The playlist is either built in place from resource arrays or
 * obtained from the playlist manager service, which loads or expands a saved JSON playlist and
 * answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers three local receivers, and onStop saves the playlist, cancels the cache sync,
 * unbinds and unregisters them, so every callback here can run only between those two calls.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the service's playlist whenever they change. Row context menus pick actions by group id,
 * among them a track-info dialog filled by background tasks, ringtone, notification and alarm
 * setting behind permission prompts, sharing, and cache downloads.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control bar buttons and as both row listeners of
 * PlaylistAdapter, which is why refreshAdapter passes this activity to the adapter more than once.
 */
public class Audio548963 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener{
    /**
     * Keys in the file returned by getPrefs; the stored values are enum names read back with
     * valueOf, so renaming a RepeatMode or ShuffleMode constant makes an old stored value throw
     * when it is loaded.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; the read dialog starts the info
     * fetch, and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READ_TRACK_INFO = 3;

    /**
     * The three RC_SET codes double as permission request codes and as the pendingRequestCode
     * selector that checkPermissionAndSet switches on; RC_WRITE_SETTINGS_PERMISSION marks the
     * return from the system write-settings screen in onActivityResult, so all four must stay
     * distinct.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION = 2;
    private static final int RC_SET_ALARM = 3;
    private static final int RC_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean autoStart = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Written to getPreferences, the activity's own store, not to the file from getPrefs, so
     * scroll and player state are kept apart from the shuffle and repeat modes.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the START_PROGRESS key
     * carries refreshAnimating.
     */
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several places
     * compare it with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Set when the service connection reports in and cleared in onDestroy; until then every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheApi pendingLoader;
    /**
     * Set when the cache connection reports in; click handlers fall back to starting the cache
     * service with an intent while it is null.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is started each time the cache service connects and is cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * find the dialog's text and scroll views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Track info shown by the info dialog, filled by showTrackInfo and the info callbacks, and
     * saved across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; a non-null value is saved in the bundle and makes onCreate
     * treat the info dialog as still in progress.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask infoTask;

    /**
     * A live-stream URL equal to this value makes onPrepareDialog skip the metadata fetch and show
     * empty metadata; the value survives recreation through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager instead of being built in place; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once the refresh item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open; its button and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * -1 until onCreate fills it once from AppUtils.getAppNameId; the share text falls back to
     * AppUtils.getAppName with this value.
     */
    int nowPlayingIndex = -1;

    /**
     * Both are -1 when nothing is pending; they carry a ringtone request across the permission
     * dialogs and system screens, and pendingRingtoneType holds the playlist position that
     * setRingtone later receives as its position argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int toolbarColor;

    /**
     * Set when a bind is issued so onStart does not bind again before the connection callback
     * arrives; onStop resets it together with serviceBound.
     */
    private boolean bindRequested;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast;

    /**
     * Start values until applyTheme works out the theme colors; primaryColor tints the main
     * controls and text, secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private boolean serviceBound;
    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Flipped by the blinker on each run, so the current-time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible;

    /**
     * Looked up lazily and cached; onStop drops seekBar and trackTitleView so the next lookup
     * finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks touch
     * views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Brings the cache service's entries for this playlist in line with the files on disk and,
     * while the player is bound, with what it is doing; the boolean result reports whether any
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Activity whose playlist and services are read from the background thread.
         */
        final Audio548963 owner;

        CacheSyncTask(Audio548963 audioActivity) {
            super();

            this.owner = audioActivity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The do/while(false) block lets a missing playlist or cache service end the work
            // early with false.
            Playlist playlist = owner.playlist;
            boolean result = false;

            do {
                if (playlist == null || owner.cacheService == null) {
                    break;
                }

                // When canUseCache is false, every entry flagged as cached is marked not
                // downloaded, even if its file is still there.
                boolean wifiOk = NetworkUtils.canUseCache();
                boolean autoDownload = NetworkUtils.canDownload();

                AudioItem current;
                if (owner.audioService != null) {
                    // When another playlist is playing, current is the empty item, so no row
                    // matches it and no row is treated as playing.
                    boolean playlistIsPlaying = playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    current = playlistIsPlaying ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentlyPlaying = item.matches(current);

                            // Entries are first reconciled with the disk: a cached entry whose
                            // file is gone, or whose cache may not be used, loses its downloaded
                            // flag; an entry in state DOWNLOADED but not flagged cached gains the
                            // flag if its file exists and falls back to NONE if not.
                            if (owner.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!wifiOk || !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOk && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(key, true);
                                    }  else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when canDownload allows it
                                // and the item is downloadable; live streams never download.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !currentlyPlaying) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped player
                            // writes nothing here.
                            if (playlistIsPlaying && currentlyPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are reconciled; the
                    // continue statements skip unchanged rows so that result becomes true only
                    // when a setter actually ran.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!wifiOk || !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOk && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(key, true);
                                    }  else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } while (false);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // A task cancelled by onStop skips the list refresh, since the activity may no longer
            // show it.
            if (!isCancelled()) {
                // The whole list is redrawn only when some cache state changed.
                if (aBoolean && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Connection to the playback service; on connect it refreshes the control bar, settles which
     * playlist instance the service and the adapter share, and may start an autoplay track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may come back null; the steps below check audioService before using
            // it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and title reflect the service before the playlist
            // is reconciled.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused track of this playlist resumes the time blinking that onStop's view
                // reset left off.
                if (isPlayingThisPlaylist()) {
                    if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Rules for sharing: an empty or missing service playlist is replaced by ours;
                    // a service already playing this playlist keeps its own instance, and this
                    // activity and the adapter adopt it so index and state stay shared; any other
                    // service playlist is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // autoPlayTrack wins over needsRefresh, and both are reset after use so
                    // reconnecting does not play again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsRefresh = false;
                    } else if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }

            // Indicators are redrawn from the stored modes because the service or playlist just
            // attached may hold other values.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * Connection to the cache service; once connected it picks the cache data files and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is merged
            // into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio548963_cache.dat");
            // The cache states are brought in line with the files and the player once connected.
            cacheTask = new CacheSyncTask(Audio548963.this);
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingLoader is dropped together with the binding.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Blinks the current-time text while a track is paused; each run flips visibility, and
     * resetBlink stops it and forces the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback service broadcasts in the control bar, ignoring all of them while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playerUiChanged = false;
            do {
                // The do/while(false) block lets this check and the TRACK_CHANGED and ERROR
                // branches skip the rest.
                if (!isPlayingThisPlaylist()) {
                    break;
                }

                if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.prisalix.extra.STATE");
                    intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                    // valueOf needs the extra to hold a PlaybackState constant name; a missing or
                    // unknown name throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Stopped:
                            // The seek bar may have been dropped by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            resetBlink();

                            // A stopped player clears the title unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                String nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
                            }
                            // Preparing already counts as playing for the buttons, so pause shows
                            // before audio starts.
                            updatePlayPauseButtons(true);

                            resetBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        case Playing:
                            // Playing re-reads duration, position and title from the service and
                            // restarts the progress updater.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Paused starts the time blinking until the next state change calls
                            // resetBlink.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // Only state changes redraw the whole list, since row states depend on the
                    // player state.
                    playerUiChanged = true;
                } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position changes come in the same units the seek bar uses, and the time
                        // text follows the bar.
                        int seekPosition = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                    // Trace: an empty or missing text shows no_track; a non-empty text while the
                    // service is stopped shows an empty title unless the title already reads
                    // no_track; otherwise the text is shown as given.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.prisalix.broadcast.TRACK_CHANGED".equals(action)) {
                    break;
                } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // A missing message leaves the title as it is.
                        setTrackTitle(errorMessage);
                    }
                    break;
                }
            } while (false);

            if (playerUiChanged) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            do {
                if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    break;
                }

                if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) {
                    break;
                }

            } while (false);
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the local
     * one, a load that found nothing triggers an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            do {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playlistsMatch;

                if ("com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Whether the service should take the new playlist is decided against the old
                    // local playlist, so this check must run before playlist is replaced; a
                    // service with no playlist also counts as a match.
                    playlistsMatch = false;
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                            playlistsMatch = true;
                        }
                    }

                    repeatMode = getRepeatMode();
                    shuffleMode = getShuffleMode();

                    // The manager hands the result over through a static holder, not through the
                    // intent.
                    Playlist newPlaylist = Audio548963_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        // Modes stored in preferences override whatever the loaded file carried.
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshAdapter();

                        Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                        updateShuffleIndicator(newShuffleMode);

                        Playlist.RepeatMode newRepeatMode = getRepeatMode();
                        updateRepeatIndicator(newRepeatMode);

                        // A loaded playlist is saved at once; the expand path does not save here
                        // because expandPlaylist asks the manager to save after expanding.
                        savePlaylist();

                        // playlistsMatch can only be true when audioService was non-null, so the
                        // service is there to receive the playlist.
                        if (playlistsMatch) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }

                        refreshPlaybackUi();

                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                                    if (blinker != null) {
                                        blinker.start();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                if ("com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing usable was loaded, so the playlist is rebuilt from the resource
                    // arrays.
                    expandPlaylist();
                    break;
                }

                if ("com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    playlistsMatch = false;
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                            playlistsMatch = true;
                        }
                    }

                    repeatMode = getRepeatMode();
                    shuffleMode = getShuffleMode();

                    Playlist newPlaylist = Audio548963_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshAdapter();

                        Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                        updateShuffleIndicator(newShuffleMode);

                        Playlist.RepeatMode newRepeatMode = getRepeatMode();
                        updateRepeatIndicator(newRepeatMode);

                        if (playlistsMatch) {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                        }
                    }
                    // The refresh animation stops even when no playlist came back.
                    stopRefreshAnimation();
                    break;
                }

                if ("com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    break;
                }

                if ("com.prisalix.Audio548963.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf needs a PlaylistStatus constant name; only ERROR_EXPANDING
                        // changes anything here.
                        PlaylistStatus savedStatus = PlaylistStatus.valueOf(status);

                        switch (savedStatus) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
                    }
                    break;
                }
            } while (false);
        }
    }

    /**
     * Copies the service position into the seek bar and time text once a second and stops
     * re-posting itself as soon as the service is not playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time text shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the store used
     * for scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prisalix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatPref supplies OFF for a missing key, so the playlist, service and OFF fallbacks
     * below are reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: stored value first, with SEQUENTIAL when the key is missing,
     * and the playlist, service and SEQUENTIAL fallbacks only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            // A stored name that is not a RepeatMode constant makes valueOf throw.
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }

    /**
     * Scrolls the list back to the first row recorded by saveScroll, or to the top when nothing
     * was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Records the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * player state and current index; commit writes synchronously before the activity goes on
     * pausing.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstItem);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and isSamePlaylist matches
     * them; most controls act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * Dispatches the control bar buttons by view id; prev and next go through the service only
     * when it plays this playlist, otherwise they move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before play so the track index in the
                    // intent refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio548963.this, audioService.getClass());
                    // The play request carries the playlist's current index, or 0 without a
                    // playlist.
                    int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.prisalix.extra.TRACK_INDEX", selectedTrack);

                    serviceIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio548963.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio548963.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio548963.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // The service is not playing this playlist, so only the local current index
                    // moves and the list is redrawn to show the new selection.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio548963.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio548963.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio548963.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new mode in a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context menu items carry the row position as their item id and the action as their group id,
     * as added in onCreateItemContextMenu; a position of NO_POSITION goes straight to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            handled = true;
            int group = item.getGroupId();
            switch (group) {
                // Pause is sent only when the row is the current track of the playlist the service
                // is playing; otherwise nothing happens.
                case 16: {
                    Intent serviceIntent = null;
                    do {
                        if (audioService == null || playlist == null) {
                            break;
                        }

                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (!isPlaying) {
                            break;
                        }

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // retryCount and autoplay are reset before the pause request is sent.
                        serviceIntent = new Intent(audioService.getPauseAction(), null, Audio548963.this, audioService.getClass());
                    } while (false);
                    if (serviceIntent != null) {
                        startService(serviceIntent);
                    }
                    break;
                }
                case 17: {
                    Intent serviceIntent = null;
                    do {
                        if (audioService == null || playlist == null) {
                            break;
                        }

                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (!isPlaying) {
                            break;
                        }

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        serviceIntent = new Intent(audioService.getStopAction(), null, Audio548963.this, audioService.getClass());
                    } while (false);
                    if (serviceIntent != null) {
                        startService(serviceIntent);
                    }
                    break;
                }
                // Rewinds a row to the start: the playing row seeks the service to 0 and clears
                // its cached progress, and any other row only clears its cached progress when the
                // cache service is bound.
                case 18: {
                    boolean positionChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(position), 0);
                            }
                            positionChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(position), 0);
                            positionChanged = true;
                        }

                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Downloads a row and plays it afterwards; the play request is wrapped in a
                // PendingIntent that the cache service fires when the download is done.
                // Non-downloadable items and live streams are skipped.
                case 11: {
                    Intent cacheIntent = null;
                    do {
                        if (playlist == null) {
                            break;
                        }
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 == null) {
                            break;
                        }

                        if (!item2.isDownloadable() || item2.type.isLiveStream()) {
                            break;
                        }

                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // one does not replace another that Android would treat as equal.
                        int threadId = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String fallbackTitle = item2.title;

                        Intent broadcastIntent = new Intent("com.prisalix.audio.action.PLAY", null, Audio548963.this, AudioService.class);
                        broadcastIntent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
                        broadcastIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null) {
                            broadcastIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        // The play request carries the playlist id, the manager's action prefix
                        // and an intent to reload the saved playlist, so the service can restore
                        // the playlist if it no longer holds it.
                        broadcastIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio548963_PlaylistManager.getActionPrefix());
                        if (fallbackTitle != null && !fallbackTitle.isEmpty()) {
                            broadcastIntent.putExtra("com.prisalix.extra.TITLE", fallbackTitle);
                        }

                        Intent serviceIntent = Audio548963_PlaylistManager.newLoadIntent(Audio548963.this, "Audio548963_playlist.json");
                        broadcastIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio548963.this,
                                        IdGenerator.next(),
                                        serviceIntent,
                                        0));

                        PendingIntent pendingIntent = PendingIntent.getService(Audio548963.this, threadId, broadcastIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is asked for directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                cacheIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } while (false);
                    break;
                }
                // Downloads a row without playing it, either directly through the bound cache
                // service or through a DOWNLOAD intent with autoplay off.
                case 12: {
                    Intent cacheIntent = null;
                    do {
                        if (playlist == null) {
                            break;
                        }
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 == null) {
                            break;
                        }

                        if (!item2.isDownloadable() || item2.type.isLiveStream()) {
                            break;
                        }

                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            cacheIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                        }
                    } while (false);
                    if (cacheIntent != null) {
                        startService(cacheIntent);
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it the request is
                // dropped.
                case 13: {
                    do {
                        if (playlist == null) {
                            break;
                        }

                        if (cacheService ==  null) {
                            break;
                        }

                        AudioItem item2 = playlist.getItem(position);
                        if (item2 == null) {
                            break;
                        }

                        cacheService.cancelDownload(item2.uri);
                    } while (false);
                    break;
                }
                // Deletes a row's cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    Intent cacheIntent = null;
                    do {
                        if (playlist == null) {
                            break;
                        }
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 == null) {
                            break;
                        }

                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            cacheIntent = new Intent("com.prisalix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
                        }
                    } while (false);
                    if (cacheIntent != null) {
                        startService(cacheIntent);
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Sets the item first, because onPrepareDialog reads gettingTrackInfo to start the
                // fetch when the dialog shows.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            gettingTrackInfo = item2;
                            showDialog(DIALOG_READ_TRACK_INFO);
                        }
                    }
                    break;
                // Setting a sound first needs the write-settings permission; with it the storage
                // permission is checked, and without it the user is sent to the system screen and
                // the request resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(RC_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RC_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(RC_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(RC_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(RC_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(RC_SET_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // buildTitle always wraps its text in the listening_to string, so
                                // the empty-length fallback below only applies if that string
                                // itself comes out empty.
                                String text = buildTitle(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio548963.this, nowPlayingIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Resumes a sound request after the system write-settings screen returns: with the permission
     * it continues with the stored request, without it the pending request is dropped; the base
     * class still receives the result in both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        do {
            boolean handled = false;
            if (requestCode == RC_WRITE_SETTINGS_PERMISSION) {
                final boolean isGrantedOrLowerVersion = canWriteSettings();
                if (isGrantedOrLowerVersion) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        checkPermissionAndSet(pendingRequestCode, pendingRingtoneType);
                        handled = true;
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    handled = true;
                }

            }

            if (handled) {
                break;
            }
        } while (false);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the control bar and list, restores saved track-info and menu state, and obtains the
     * playlist along one of three paths: load or expand through the manager, build in place, or
     * wait for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548963_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);

            // A stub that inflates to nothing is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio548963.this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled while still -1.
        if (nowPlayingIndex == -1) {
            nowPlayingIndex = AppUtils.getAppNameId(this);
        }

        // true while the track info dialog is shown or being fetched
        boolean restoringTrackInfo;
        // Restores the track-info fields, the last skipped URL, the title text and the
        // refresh-menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            // A pending fetch also counts as restoring track info, which later shortens the
            // playlist load's max age to 0.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(
                    BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);

        } else {
            restoringTrackInfo = false;
        }


        Intent intent;
        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // needsRefresh starts false on every creation.
        needsRefresh = false;

        Playlist savedPlaylist;

        // When the manager is not already loading or expanding, expandable playlists are loaded
        // from the saved file and others are built at once from the resource arrays.
        if (!Audio548963_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548963_track_types,
                    R.array.Audio548963_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Trace: a plain start passes DAY_IN_MILLIS, while a recreation with the info
                // dialog shown or being fetched passes 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            } else {
                // The built playlist takes its tracks from the files, titles, descriptions and
                // types arrays and its modes from preferences, and is shown without any round trip
                // to the manager.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548963/playlist_38";
                expander = expander.addTracks(this,
                        R.array.Audio548963_track_files,
                        R.array.Audio548963_track_titles,
                        R.array.Audio548963_track_descriptions,
                        R.array.Audio548963_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                savedPlaylist = expander.build();
                playlist = savedPlaylist;

                refreshAdapter();
            }
        } else {
            // The manager is busy: on a fresh start the expandable flag is worked out again, and a
            // running expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548963_track_types, R.array.Audio548963_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio548963_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Builds the info dialog around trackInfoView and the indeterminate progress dialog shown
     * while info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio548963.this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(Audio548963.this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by its button or by cancel clears
                                // showingTrackInfo, so it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                result = builder.create();
                break;
            case DIALOG_READ_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch task, drops the pending
                        // item and removes the dialog so the next showDialog builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_READ_TRACK_INFO);
                        }
                    }
                });
                break;
        }

        if (result == null) {
            result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem;

        // The share item is shown as an always-visible action with its icon, or removed when
        // sharing is off.
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefreshAction is true, and an animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Stops blinking and cancels any info fetch before the activity goes away; audioService is
     * cleared so later callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles mode changes, share, refresh and stop from the options menu; repeat choices need a
     * playlist, and unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Trace for share text: while the service has a track, it is listening_to with the
                // now-playing text, plus the item's URI when the item is remote; without a service
                // track it is buildTitle of the playlist's current item; an empty result falls
                // back to listening_to with the app name.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    AudioItem item2;

                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }

                    item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text += ' ';
                            }
                            text += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = buildTitle(item2);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio548963.this, nowPlayingIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can scroll back
                // to it when the new playlist arrives.
                saveScroll();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio548963.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll and player state are written each time the screen leaves the foreground.
        saveScroll();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog: the info dialog is filled from the trackInfo fields with empty
     * sections hidden, and the read dialog starts the fetch that later fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Only filled while showingTrackInfo is true and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, line and text are shown only when the value is
                    // non-empty and hidden with GONE otherwise; the same pattern repeats for
                    // album, year, stream status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }

                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }

                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling at once could be clipped to a shorter
                                // view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }

                    }
                }
                break;
            }
            case DIALOG_READ_TRACK_INFO: {
                // Picks how to fetch info: live streams read stream metadata, assets read their
                // file through an AssetFileDescriptor, and other tracks are read from their URI.
                final AudioItem track = gettingTrackInfo;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        final String audioUrl = track.uri;

                        // A URL equal to lastBadHtml, or a null URL, shows the dialog with empty
                        // metadata instead of fetching.
                        if (isNewHtml(audioUrl)) {
                            gettingTrackInfo = track;

                            MetadataFetchTask task = new MetadataFetchTask(newMetadataListener(track));
                            infoTask = task;

                            task.execute(new String[]{audioUrl});
                        } else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = track;
                        TrackInfoCallback callback = newTrackInfoCallback(track);
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                // Trace: with folder "music" and uri "a.mp3" the asset opened is
                                // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                                String assetName = track.uri;
                                String baseName = playlist != null ? playlist.folder : null;
                                if (baseName != null && !"".equals(baseName)) {
                                    assetName = baseName + "/" + assetName;
                                }
                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor afd = assetManager.openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the task state is cleared and a
                                // fallback runnable is posted to show what the item itself knows.
                                ex.printStackTrace();

                                infoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(newTrackInfoFallback(track));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // There is no item to fetch, so the progress dialog is removed on the next
                    // loop pass and the failure is shown.
                    if (handler != null) {
                        handler.post(newTrackInfoFailure());
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem buttonItem;
        SubMenu subMenu;
        MenuItem subMenuItem;

        buttonItem = menu.findItem(R.id.shuffle_mode);
        if (buttonItem != null) {
            subMenu = buttonItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        buttonItem = menu.findItem(R.id.repeat_mode);
        if (buttonItem != null) {
            subMenu = buttonItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any mode not listed below check the repeat-off entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }

                subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for one of the sound types, using the position kept in
     * pendingRingtoneType; the pending request is cleared whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes ads and picks up the manager's last result:
     * an expanded playlist is expanded again and a saved one is loaded with a day's max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio548963_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change before the base class
     * answers.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the refresh-menu flags and the title text so onCreate can
     * rebuild the dialogs and control bar.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback and cache services once per start and registers the three local
     * receivers, then refreshes the control bar from whatever state is already there.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        Intent serviceIntent;
        // Both bindings are issued together and guarded by serviceBound and bindRequested, so a
        // second onStart before the connection arrives does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            serviceIntent = new Intent("com.prisalix.audio.action.START", null, Audio548963.this, AudioService.class);
            serviceIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only when missing; onStop unregisters it and
        // sets it to null, so each start registers exactly one.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisalix.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                LocalBroadcastManager broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisalix.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                LocalBroadcastManager broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisalix.Audio548963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisalix.Audio548963.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                LocalBroadcastManager broadcastManager = this.broadcastManager;
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio548963_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            LocalBroadcastManager broadcastManager = this.broadcastManager;
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            LocalBroadcastManager broadcastManager = this.broadcastManager;
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            LocalBroadcastManager broadcastManager = this.broadcastManager;
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {  }

    /**
     * A background color of -1 leaves the control bar background alone; the text color always goes
     * through applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(primaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; others start playback of that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu; each entry uses the action's group id and the row position as
     * item id, which is what onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        do {
            // An invalid position or a missing playlist leaves the menu empty.
            if (playlist == null || !playlist.isValidIndex(position)) {
                break;
            }

            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (item != null) {
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only when hasPhone reports telephony.
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        } while (false);
    }

    /**
     * Without the refresh item the request is remembered in refreshAnimating and replayed from
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // the menu is not ready yet; start once it is created
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a deferred start does not fire later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the control bar from the service: only when it plays this playlist are the seek bar
     * enabled, the times and title filled and the progress updater started; otherwise everything
     * resets to zero and the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a loaded track the bar is still enabled but left at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached or
                    // the title is unset or shows no_track, so an error or status message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    String s;
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        s = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        s = TimeFormatter.format(duration);
                    } else {
                        s = "0:00";
                    }
                    setTotalTime(s);

                    if (audioService.isPlaying()) {
                        // The updater starts one second later and keeps re-posting itself while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the one
                        // playing; the time text follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // The list is redrawn so rows lose any playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stops the blinker and forces the time text visible, so it is not left hidden mid-blink.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist is put in the manager's static holder before the save service starts, because
     * the service reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prisalix.Audio548963.PlaylistManager.action.SAVE", null, Audio548963.this,
                Audio548963_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548963_playlist.json");
        Audio548963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the view up on first use, and again after onStop has cleared the cached views.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the cache
     * service maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track: if the service
     * plays a playlist the new one does not match but isSamePlaylist accepts, the current item is
     * located in the new list before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // The comparison uses the playlist field, which both callers have already set to
                // newPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    // The service plays a different playlist, so it keeps that one and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only when it still points at the service's
                    // current item; otherwise the item is searched for in the new list, first as
                    // an item and then by URI. Trace: a current item at index 3 of the old list
                    // with one track inserted before it is found at 4, and the new list's index
                    // becomes 4.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        savedIndex = -1;
                        if (savedItem != null) {
                            savedIndex = newPlaylist.indexOf(savedItem);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(savedItem.uri);
                            }
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when nothing was
                    // found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // The new list takes the service's player state so rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks the storage permission before setting a sound; the request is remembered in the
     * pending fields so the rationale dialog or the permission result can finish it.
     */
    private void checkPermissionAndSet(final int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, a confirm dialog asks first and its positive
            // button issues the request with pendingRequestCode; declining or cancelling drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio548963.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once for the type that matches
            // the request code and the pending fields are cleared.
            switch (requestCode) {
                case RC_SET_RINGTONE:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Starts SetRingtoneService for one row after these checks in order: external storage mounted,
     * playlist present, valid position, not a live stream, and for the ringtone type a phone
     * present; each failure shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the RingtoneManager type
                    // to set.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * Below API 23 apps may write system settings without asking, so only newer versions check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing telephony service counts as having a phone; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a null URL or one equal to lastBadHtml, which makes onPrepareDialog skip the
     * metadata fetch.
     */
    private boolean isNewHtml(String audioUrl) {
        return audioUrl != null
                && !audioUrl.equals(lastBadHtml);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Remembers the request and asks the user to grant write-settings access; the positive button
     * opens the system screen for this package, whose result arrives in onActivityResult with
     * RC_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.prisalix"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * statusText is updated even when the title view is not found, so later comparisons and the
     * saved state still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tints the control bar: -1 takes the primary text color of the toolbar theme, or keeps the
     * previous primaryColor when the theme attribute is missing; any other value is used directly,
     * and the secondary color is derived from it.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        ImageView imageView;

        secondaryColor = primaryColor;

        int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview;

        textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }

        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }
    }

    /**
     * A single Toast is reused so quick repeated taps replace the text instead of queueing toasts;
     * empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the stored
     * preference; a null or empty toast text shows nothing, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefValue = mode.name();
                editor.putString(PREF_REPEAT_MODE, prefValue);

                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (mode) {
                case OFF:
                    imageview.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageview.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon in the secondary color; SHUFFLE only switches the tint to
     * the primary color and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imgButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imgButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
     * indicator and stores the mode; switching to SHUFFLE reorders the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist shufflePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
            if (shufflePlaylist != null) {
                shufflePlaylist.shuffleMode = mode;
                // The service's list is shuffled only when hasSameOrder reports that it differs
                // from the local list.
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean playlistsAreSame = false;
                    if (playlist != null) {
                        playlistsAreSame = shufflePlaylist.hasSameOrder(playlist);
                    }

                    if (!playlistsAreSame) {
                        shufflePlaylist.shuffle();
                    }
                }
            }

        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefValue = mode.name();
                editor.putString(PREF_SHUFFLE_MODE, prefValue);

                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge; the answer arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.prisalix.Audio548963.PlaylistManager.action.LOAD", null,
                Audio548963.this,Audio548963_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME",
                "Audio548963_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the holder gets a playlist with only name, source, modes and owner, while the array ids
     * travel in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.prisalix.Audio548963.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio548963_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.name = "Audio548963/playlist_38";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio548963_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548963_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548963_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548963_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548963_track_types);

        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME",
                "Audio548963_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, restores the scroll
     * position, and then may start an autoplay track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio548963));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java's precedence reads this as stopped, or paused on another playlist; a player
                // busy with this playlist is not interrupted. Trace: paused on another playlist
                // plays autoPlayTrack, paused on this playlist does not.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used up even when nothing was played, so later refreshes do not
                // start it.
                autoPlayTrack = -1;
            } else if (needsRefresh) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(0);
                }
            } else {
                // Nothing to autoplay, so needsRefresh is left untouched.
                return;
            }

            needsRefresh = false;
        }
    }

    /**
     * Selects a row and asks the service to play it, provided the adapter has an item at that
     * index and the service is available.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem adapterItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapterItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (adapterItem != null) {
            if (audioService != null) {
                // The service takes this playlist with retries and autoplay reset before the play
                // request.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio548963.this, audioService.getClass());
                serviceIntent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // The title view is dropped so the next setTrackTitle finds it again.
                trackTitleView = null;
                // If the service is not bound yet, binding with the same intent lets
                // onServiceConnected refresh the control bar; otherwise it is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // Each factory returns a helper bound to this activity and the item; the metadata listener
        // handles live-stream results.
        return new Audio548963MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        // Callback for the asset and stream info tasks.
        return new Audio548963TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        // Posted when an asset cannot be opened, to show the item's own information.
        return new Audio548963ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoFailure() {
        // Posted when the read dialog shows with no item to fetch.
        return new Audio548963ErrorRunnable(this);
    }

    /** The track-info task is done with. */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /** The item whose info was fetched is done with. */
    void clearTrackInfoItem() {
        gettingTrackInfo = null;
    }

    /** New track info shows from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Finishes a fetch with live-stream metadata: the task state clears at once, and the dialog
     * work is posted to the handler so it runs on the main thread after the current call.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metaData) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_READ_TRACK_INFO);

                    String statusText = "";
                    // TrackMetadata.empty() is compared by identity; that value or null shows only
                    // the track's own title.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Trace: a track titled "Radio" with song title "Song" gets "Radio", two
                        // line separators, then "Song"; an empty song title keeps "Radio" alone.
                        trackInfoTitle = metaData.getSongTitle().length() > 0 ? track.title + lineSep + lineSep + metaData.getSongTitle() : track.title;

                        // The status text lists online or offline, current and unique listeners,
                        // peak, maximum listeners and bitrate, one per line.
                        statusText = getString(metaData.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep + getString(
                                R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineSep + getString(
                                R.string.metadata_peak_listeners, metaData.peakListeners) + lineSep + getString(
                                R.string.metadata_max_listeners, metaData.maxListeners) + lineSep + getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // the stream status and the track description fill the others.
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Builds share text for an item, always wrapped in listening_to; a null item wraps an empty
     * string.
     */
    private String buildTitle(AudioItem item) {
        String title = "";
        do {
            if (item == null) {
                break;
            }
            // Without a title the text is only the URI, with no album, year, artist or remote
            // suffix.
            if (item.title != null && item.title.length() > 0) {
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
                break;
            }

            String s = item.title;

            String album = item.album;
            String year = item.year;
            String artist = item.artist;

            boolean gotAlbum = album != null && album.length() > 0;
            boolean gotYear = year != null && year.length() > 0;
            boolean gotArtist = artist != null && artist.length() > 0;

            // Trace: title "Song", album "A", year "Y", artist "B" gives "Song (A, Y, B)"; with
            // only a year and artist it gives "Song (Y, B)"; with none of them there are no
            // brackets.
            if (gotAlbum || gotYear || gotArtist) {
                s += " (";
                if (gotAlbum) {
                    s += album;
                    if (gotYear) {
                        s += ", " + year;
                    }
                    if (gotArtist) {
                        s += ", " + artist;
                    }
                } else if (gotYear) {
                    s += year;
                    if (gotArtist) {
                        s += ", " + artist;
                    }
                } else if (gotArtist) {
                    s += artist;
                }

                s += ')';
            }

            // Remote items get their URI appended after a space.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += ' ';
                }
                s += item.uri;
            }

            title = s;
        } while (false);

        return getString(R.string.listening_to, title);
    }
}
