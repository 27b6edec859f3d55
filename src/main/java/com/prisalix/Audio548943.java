package com.prisalix;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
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
 * Serves as the click listener for the control buttons wired in onCreate and as the
 * PlaylistAdapter's row-click and context-menu callback. Most work runs on the main thread;
 * CacheSyncTask.doInBackground runs on a background thread, and setTrackInfo posts its UI work
 * through handler.
 */
public class Audio548943 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR
     * actions and unregistered in onStop; SAVED matches no branch below, so it is received and
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.Audio548943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist goes to the service below unless no service is bound or the service
                // holds a different playlist. Because && binds tighter than ||, a service whose
                // playlist is null leaves playing true: service bound, getPlaylist() returns null,
                // the second operand is false, so the new playlist is handed over.
                boolean playing = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                // Read before the playlist field is replaced, so the fallback in getRepeatMode and
                // getShuffleMode, used only when no preferences object is available, sees the
                // outgoing playlist; the new playlist is then given these modes, so a reload keeps
                // the shuffle and repeat modes in effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's result is read through a static getter rather than from the
                // broadcast; a null result leaves the list, service and indicators untouched.
                Playlist newPlaylist = Audio548943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced first so the new playlist takes over the service's current index and
                    // player state before refreshList rebinds the adapter and may start a
                    // requested track.
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Writes the loaded playlist back through the manager; the EXPANDED branch
                    // skips this because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // refreshPlaybackUi never starts the blinking time label, so a paused track of
                    // this playlist needs it restarted here.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.prisalix.Audio548943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so one is expanded from the resource arrays;
                // expandPlaylist also shows the refresh item, which the EXPANDED branch or an
                // ERROR_EXPANDING status hides again.
                expandPlaylist();
            } else if ("com.prisalix.Audio548943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED but without saving, redrawing the playback
                // controls or restarting the blink; the refresh item is hidden even when the
                // manager has no current playlist.
                boolean playing = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio548943_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.prisalix.Audio548943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be null or the name of a PlaylistStatus constant, since
                // valueOf throws IllegalArgumentException for any other string. Only
                // ERROR_EXPANDING changes the screen, by hiding the refresh item; other statuses
                // are ignored.
                String statusString = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles playback events pushed by the service; each one is dropped unless the service
     * currently holds this screen's playlist, so playback started elsewhere does not move this
     * seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // TRACK_CHANGED is in the filter registered by onStart but has no branch here, so it
            // falls through all checks and does nothing.
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a missing extra gives
                // valueOf a null name, which throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // seekBar is cleared in onStop, so it is looked up again before being reset to
                    // 0; the title is blanked unless it already shows the no-track text, which is
                    // kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button is shown as soon as the track starts preparing, with the
                    // title taken from the service and the position and time label reset to the
                    // start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi reads duration and position from the service and starts
                    // the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing leaves progressRunnable without a repost, so the label stops
                    // advancing, and the blinking label marks the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the track's
                // new state; recyclerView is assumed set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label follow the position pushed by the service, formatted
                // by the same TimeFormatter as the polling loop; nothing happens while seekBar is
                // not looked up yet.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no-track string. Otherwise, while the service is
                // stopped and a title other than no-track is showing, the text is blanked: service
                // stopped, statusText "Song A", incoming "Song B" gives an empty title.
                String nowPlayingText = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                // Service errors take the title slot; a broadcast without a message leaves the
                // current title.
                String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of the ringtone service are not acted on here.
        }
    }

    /**
     * On connect the AudioService is taken from the binder, the controls are redrawn and the
     * playlists reconciled. If the service holds a non-empty list that isSamePlaylist with ours,
     * its instance replaces ours so its index and order are kept; if it holds none or an empty
     * one, ours is handed over. In both cases auto play is turned off; a different playlist in the
     * service is left alone. A pending launch track or refresh is then played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // If serviceRef.get() yields null, audioService stays null, refreshPlaybackUi shows
            // the disabled controls and the reconciling block below is skipped.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // After this the local playlist and the service's list are one object, so
                        // later index, shuffle and repeat changes act on the list the service
                        // plays from.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent takes precedence over refreshPending; both
                // are cleared afterwards so a later refreshList does not start playback again. -1
                // means no track was requested.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;

                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and onStop checks
            // serviceBound before unbinding.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Runs once the cache service binds: it selects the data file, merges this screen's
            // own cache file into it, then starts CacheSyncTask with an explicit activity
            // reference, which onStop cancels.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio548943_cache.dat");
            // The cache states are brought in line with the files and the player once connected.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548943.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by serviceConnection; it is null before the first connect and after onDestroy, so
     * each use checks it first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart and playTrackAt from binding again while a bind is pending, and
     * serviceBound records that onServiceConnected has run; onStop resets both after unbinding.
     */
    private boolean bindRequested = false;

    // Cache functionality
    private AudioCacheService audioCacheService;
    /**
     * True from cacheConnection's onServiceConnected until its disconnect or onStop; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheObserver;

    /**
     * Track-info dialog state: scroll offset, the item whose info is being fetched, the running
     * fetch task and the text fields below, all written in onSaveInstanceState and read back in
     * onCreate so the dialog content survives recreation.
     */
    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;
    /**
     * volatile so a value written on one thread is visible to others; isDifferentHtml compares
     * stream uris with it before deciding to fetch stream metadata.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * -1 until onCreate fills it from AppUtils.getAppNameId; it is later passed to
     * AppUtils.getAppName to name the app in share text.
     */
    int themeColor = -1;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the first track is played once both playlist and service are ready, either in
     * refreshList or on service connect; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from the manager service; it decides the refresh action, saving
     * in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. startProgressWhenReady records a
     * showRefreshItem request made before the menu existed so the menu can replay it, and
     * needRefreshAction decides whether the refresh item stays in the menu at all; both flags are
     * saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Context-menu type (1 ringtone, 2 notification, 3 alarm) and row index of a set-as-sound
     * request waiting on a permission dialog or the write-settings screen; -1 in both means none
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Shared by all instances of this screen; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Lowercasing "Audio" and appending the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted behind the controls row.
     */
    private int toolbarColor;
    /**
     * accentColor tints the buttons, labels and active indicators, shuffleRepeatColor the shuffle
     * and repeat indicators when off; both start equal and are overwritten by applyThemeColors,
     * which onCreate calls last.
     */
    private int accentColor = -536870913;
    private int shuffleRepeatColor = -536870913;

    /**
     * Mirrors the title text, written only through setTrackTitle and saved as "StatusText";
     * comparisons with the no-track string decide whether a now-playing text may replace it.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Track to play once playlist and service are both ready, read from the "AutoPlayTrack" extra
     * on a fresh start; -1 means none, and it returns to -1 after use.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548943_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An action bar swatch of -1 leaves toolbarColor and the controls background alone; the status
     * bar swatch goes to applyThemeColors, where -1 means take the accent from the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarSwatchColor, int statusBarSwatchColor) {
        if (actionBarSwatchColor != -1) {
            toolbarColor = actionBarSwatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts false, so the first blink tick hides the time label and the next shows it again;
     * stopBlinking forces the label visible whatever the phase. handler posts track-info results
     * from background callbacks to the main thread.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    // Toggles the current time label on and off while playback is paused
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service reports
     * playing, so a pause or stop ends the loop; refreshPlaybackUi starts it. A position of -1 is
     * passed to the bar as is while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up because they
     * live in the inflated layout; saved state is restored before the playlist decision because a
     * showing or pending track-info dialog changes the playlist age; applyThemeColors runs last so
     * it tints the inflated views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548943_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from R.layout.music_controls
            // instead of taking the stub's; a null result hides the stub.
            controlsStub.setInflatedId(-1);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is assumed present from here on, since several methods call
        // recyclerView.getAdapter() without a null check; setHasFixedSize tells it that adapter
        // changes never change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameId(this);
        }

        boolean gettingInfoOnCreate = false;
        // Restores dialog, title and refresh-action state written by onSaveInstanceState; the key
        // "LastBad7Html" matches the one written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null parcel means a track-info fetch was in progress when the old instance was
            // saved; gettingInfoOnCreate then forces a playlist age of 0 below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfoOnCreate = pendingTrackItem != null;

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
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // requested track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no second load is started;
        // expandability is computed only on a fresh start, since restored state already carries
        // it, and the refresh item is shown if an expansion is running.
        if (Audio548943_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548943_track_types,
                        R.array.Audio548943_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio548943_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548943_track_types,
                    R.array.Audio548943_track_files);
            if (playlistExpandable) {
                // Show refresh action when playlist is expandable
                needRefreshAction = true;
                // The age passed is 0 while track info is showing or being fetched, otherwise
                // 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxPlaylistAge;
                if (showingTrackInfo || gettingInfoOnCreate) {
                    maxPlaylistAge = 0L;
                } else {
                    maxPlaylistAge = 86400000L;
                }

                startPlaylistLoad(maxPlaylistAge);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays with
                // the stored modes, so no manager round trip or broadcast is involved;
                // expandPlaylist uses the same name.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio548943/playlist_24";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Audio548943_track_files, R.array.Audio548943_track_titles,
                        R.array.Audio548943_track_descriptions, R.array.Audio548943_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream on this screen even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean initialized = true;

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any other
     * value throws IllegalArgumentException, so callers pass only these codes.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when no TelephonyManager is available and false only when one reports
     * PHONE_TYPE_NONE; setTrackAsSound uses it to refuse ringtones on devices without a phone
     * type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return !(telephonyMgr != null && telephonyMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 true is returned without a check; from API 23 Settings.System.canWrite decides.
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
     * Parks the request in the pending fields, then asks the user; the positive button opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes with checkStoragePermissionAndSet if the permission is now held. The negative
     * button, any other button and cancel drop the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prisalix"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * Second step of the set-as-sound chain. With storage permission the sound is set at once,
     * mapping menu type 3 to sound type 4, and the pending request is cleared. Without it a
     * rationale dialog or a direct request follows; the request code is the menu type, 1 to 3,
     * which onRequestPermissionsResult maps back the same way.
     */
    private void checkStoragePermissionAndSet(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        } else {
            // The rationale dialog's positive button requests the permission with
            // pendingPermissionRequest, which still holds the type stored above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548943.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio548943.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Checks in order external storage, a playlist, a valid index, a non-live item and, for
     * ringtones only, telephony, showing a toast at the first failure. On success the item, the
     * playlist folder and the sound type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        boolean externalStorageReady = isExternalStorageMounted();
        if (externalStorageReady) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds (types 2 and 4) pass without telephony;
                        // only a ringtone (type 1) needs it.
                        if (hasTelephony || type != 1) {
                            Intent setRingtoneIntent = new Intent(Audio548943.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio548943.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio548943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With the menu item present MenuItemCompat.b is applied to it at once and the deferred flag
     * cleared; without it the request is deferred in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Applies MenuItemCompat.a when the item exists and drops any deferred request in every case,
     * so a later menu creation does not replay it.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.a(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved position. With a playlist and a service present, a requested launch track or a
     * pending refresh may then start playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, Audio548943.this,
                    Audio548943.this, playlist, R.layout.audio_list_row_audio548943);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a track of this playlist that is playing or paused is not interrupted;
                // autoPlayTrack is consumed either way. Example: service paused on this playlist
                // and autoPlayTrack 2 gives no playback and autoPlayTrack becomes -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playingThisPlaylist;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playingThisPlaylist = true;
                } else {
                    playingThisPlaylist = false;
                }

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Named preferences file holding the stored shuffle and repeat modes; the list position lives
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prisalix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Missing keys default to SEQUENTIAL here and OFF in loadRepeatMode; a stored name that is no
     * constant of the enum makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        } else {
            result = null;
        }

        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL serve only when
     * no preferences object is available. getRepeatMode follows the same order and ends with OFF.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;

        result = loadShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;

        result = loadRepeatMode();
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
     * Uses the activity's own preferences (mode 0 is MODE_PRIVATE), a separate file from getPrefs,
     * and scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and -1 comes back,
     * together with the playlist's player state and current index; commit writes synchronously
     * before returning. Runs on each onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON under the given age limit; the outcome is
     * handled in PlaylistManagerReceiver's LOADED and NOT_LOADED branches.
     */
    private void startPlaylistLoad(long maxPlaylistAge) {
        Intent loadIntent = new Intent("com.prisalix.Audio548943.PlaylistManager.action.LOAD", null,
                Audio548943.this, Audio548943_PlaylistManager.class);
        loadIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548943_playlist.json");
        loadIntent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(loadIntent);
    }

    private void startBlinking() {
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeView; otherwise stops the
     * blinker and leaves the label visible whatever phase it was in.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks the path
     * the cache service gives for the name. Called from CacheSyncTask's background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state, including
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up afresh because onStop clears it. While the service holds this playlist
     * the bar is enabled, sized to the track duration, set to the position, and the one-second
     * loop starts if playing; otherwise every control is reset and the title shows no-track.
     * Called on start, service connect, playlist load, Playing broadcasts and track taps.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when the title view is not
                    // cached yet, no title was set, or it still shows no-track, so an error
                    // message or a blank title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags act: they seek
                // the service while it holds this playlist and move the time label in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * The requested state is forced to false unless the service holds this playlist, so playback
     * started elsewhere leaves the play button showing here; when both views exist exactly one of
     * them is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the muted shuffleRepeatColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in accentColor. The colorPrimary filter
     * set for ALL_TRACKS is replaced by the accent filter after the switch, so the accent is what
     * shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color = shuffleRepeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(Audio548943.this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's list matches the playlist field, the index is left as is; if it is a different
     * playlist, nothing is handed over. Otherwise the new list's index comes from the service: its
     * own index if that still points at its current item, else that item's position in the new
     * list, found by item and then by uri.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // Example: the service's index is -1 and its current item has uri U;
                        // indexOf finds nothing in the new list, indexOfUri(U) returns 7, so index
                        // 7 is set. A null current item gives -1, which isValidIndex rejects,
                        // leaving the new list's index alone.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The player state is copied whenever the service holds a list, including when the
                // index is kept.
                newPlaylist.playerState = audioService.getState();
            }

            // With no list in the service the new one is handed over directly; the retry counter
            // is reset on each handover.
            audioService.setPlaylist(newPlaylist);

            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it, then to the service's list, which is
     * reshuffled when there is no local playlist or the two lists differ in order by hasSameOrder.
     * The mode is stored under "PLAYLIST_MODE", and a toast shows only when a message is given,
     * which indicator taps do and menu choices do not.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playingThisPlaylist;
                if (playlist != null) {
                    playingThisPlaylist = true;
                } else {
                    playingThisPlaylist = false;
                }

                if (!playingThisPlaylist || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the indicator and stores it
     * under "REPEAT_MODE"; unlike shuffle, the service is told through setRepeatMode rather than
     * by editing its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused so quick repeated taps replace the showing text instead of queueing
     * further toasts; null or empty text is ignored.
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
     * The one button listener receives the pressed button in which, and callers branch on
     * BUTTON_POSITIVE and BUTTON_NEGATIVE; cancelListener lets callers clear their pending state
     * when the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .b(message)
                .a(buttonListener)
                .b(buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A navBarColor of -1 takes the accent from the primary text colour of the toolbar theme when
     * one is set, otherwise the current accent stays; any other value becomes the accent. The
     * muted colour for shuffle and repeat is derived from the accent through the toolbar theme, or
     * equals the accent without one.
     */
    private void applyThemeColors(int navBarColor) {
        if (navBarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        } else {
            accentColor = navBarColor;
        }

        shuffleRepeatColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            shuffleRepeatColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * statusText is updated even before the view exists, so the text is still saved and restored;
     * the view reference is cached, and playTrackAt and onStop clear it to force a fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Menu items carry the row position as item id and the action as group id (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. Track info appears
     * only for a non-null item; the others follow the allow flags below, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Assigned only here, so with these values the share entry appears and the ringtone,
     * notification and alarm entries do not; the same flags guard the handlers in
     * onContextItemSelected. showShareAction decides whether onCreateOptionsMenu keeps the toolbar
     * share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the playlist's index first, so the index moves even when no adapter item or service is
     * available. With a service, the playlist is handed over with auto play off and a play command
     * for the position is sent; the service is then bound if not bound yet, otherwise the controls
     * are redrawn.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;

            audioService.setAutoPlay(false);

            // The intent names the service's own class and play action, so startService delivers
            // it to the running service as a command.
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Audio548943.this,
                    audioService.getClass());
            playTrackIntent.putExtra("com.prisalix.extra.TRACK_INDEX", position);

            startService(playTrackIntent);

            // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and
            // take the service's now-playing text, and the next setTrackTitle looks the view up
            // again.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The save intent carries only the file name, so the playlist is published as the manager's
     * current playlist before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.prisalix.Audio548943.PlaylistManager.action.SAVE", null,
                this, Audio548943_PlaylistManager.class);
        saveIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548943_playlist.json");

        Audio548943_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Publishes a playlist built without tracks, carrying this screen's name, modes and owner
     * class, as the manager's current one, then asks the manager to fill it from the four resource
     * arrays and save it to the same JSON file. The refresh item is shown until
     * PlaylistManagerReceiver hides it on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.prisalix.Audio548943.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548943_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio548943/playlist_24";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio548943_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548943_track_files);
        expandIntent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548943_track_titles);
        expandIntent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548943_track_descriptions);
        expandIntent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548943_track_types);
        expandIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME",
                "Audio548943_playlist.json");
        expandIntent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * Called from a background task, so dialog work is posted to the main thread. The pending task
     * fields are cleared first so a cancel no longer targets a finished task.
     */
    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // Each factory passes this activity and the item; onPrepareDialog uses the results as
        // callbacks for the fetch tasks and as runnables posted to handler for the repeated-stream
        // and failure cases.
        return new MetadataLoadListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    Runnable newTrackInfoFailure() {
        return new ToastFailureRunnable(this);
    }

    /** The track-info task is done with. */
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    /** The item whose info was fetched is done with. */
    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    /** New track info shows from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new one.
                    removeDialog(TRACK_PROGRESS_DIALOG);

                    String shoutcastText;

                    // Metadata is compared by reference with TrackMetadata.empty(). Title example:
                    // item "Radio" and song "Hit" give "Radio", an empty line, then "Hit", joined
                    // with the platform line separator; an empty song title leaves the item title
                    // alone.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Set online status
                        String onlineString = getString(
                            metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        );

                        // Set Shoutcast info
                        shoutcastText = onlineString + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog then posts the fallback
     * runnable instead of fetching stream metadata.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog and routed by
     * onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * The inflated view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. Both the button and a cancel clear
     * showingTrackInfo, so those methods treat the dialog as closed afterwards.
     */
    private Dialog getTrackInfoDialog() {
        LayoutInflater factory = LayoutInflater.from(this);

        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        Dialog alertDialog = new AlertDialog.Builder(Audio548943.this)
                .a()
                .a(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

        return alertDialog;
    }

    static final int TRACK_PROGRESS_DIALOG = 3;

    private Dialog getTrackProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling aborts the running fetch with interruption, forgets the pending item and
        // removes the dialog so the next request builds a fresh one; with no task running the
        // cancel does nothing more.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingTrackItem = null;
                    removeDialog(TRACK_PROGRESS_DIALOG);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Managed dialogs are built here once per id and reused until removeDialog; onPrepareDialog
     * runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                dialog = getTrackInfoDialog();
                break;
            case TRACK_PROGRESS_DIALOG:
                dialog = getTrackProgressDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The title falls back to the no-title string; each of artist, album, year,
                // shoutcast and description is shown with its heading and divider only when
                // non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The saved offset is applied in a posted runnable, after the new text
                            // has been laid out; it is restored only when a description is
                            // present.
                            final ScrollView scrollview =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
            // Preparing the progress dialog is what starts the fetch, so each showDialog for it
            // begins work for pendingTrackItem. Live streams fetch stream metadata unless the uri
            // equals lastBadHtml; other tracks read their info from an asset or a stream. A
            // missing item posts the failure runnable.
            case TRACK_PROGRESS_DIALOG:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.uri)) {
                            pendingTrackItem = item;

                            MetadataFetchTask task = new MetadataFetchTask(newMetadataListener(item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else if (handler != null) {
                            handler.post(newTrackInfoFallback(item));
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback infoListener = newTrackInfoCallback(item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            metadataTask = task;
                            try {
                                // Asset paths are relative to the playlist's folder: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                                // empty folder opens the uri as is.
                                String trackPath = item.uri;
                                String audioFolderName = playlist != null ? playlist.folder : null;
                                if (audioFolderName != null && !"".equals(audioFolderName)) {
                                    trackPath = audioFolderName + "/" + trackPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(trackPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the task and the item so a
                                // later request starts fresh, then reports through the failure
                                // runnable.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(newTrackInfoFailure());
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(newTrackInfoFailure());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu; a -1 id and unhandled groups go to the superclass, and each handled
     * group returns true even when its guard skips the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        boolean cacheChanged = false;
        Intent startServiceIntent = null;

        switch (group) {
            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);

                    if (audioItem != null) {
                        // The fetch itself starts in onPrepareDialog, which reads pendingTrackItem
                        // when the progress dialog is shown.
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_PROGRESS_DIALOG);
                    }
                }
                break;
            // Ringtone
            case 1:
                // Ringtone, notification and alarm follow one chain: write-settings check, storage
                // permission, then setTrackAsSound, with each step able to wait on a user dialog
                // while the request sits in the pending fields.
                if (ringtoneAllowed) {
                    boolean writeSettingsPermitted = canWriteSettings();
                    if (writeSettingsPermitted) {
                        checkStoragePermissionAndSet(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                break;
            // Notification sound
            case 2:
                if (notificationAllowed) {
                    boolean writeSettingsPermitted = canWriteSettings();
                    if (writeSettingsPermitted) {
                        checkStoragePermissionAndSet(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                break;
            // Alarm sound
            case 3:
                if (alarmAllowed) {
                    boolean writeSettingsPermitted = canWriteSettings();
                    if (writeSettingsPermitted) {
                        checkStoragePermissionAndSet(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                break;
            // Share
            case 4:
                // Shares plain text describing the row's track through ACTION_SEND, with toasts
                // for a missing playlist or item.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);

                        if (audioItem != null) {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            startServiceIntent = new Intent(android.content.Intent.ACTION_SEND);
                            startServiceIntent.setType("text/plain");
                            startServiceIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio548943.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio548943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (startServiceIntent != null) {
                        startActivity(startServiceIntent);
                    }
                }
                break;
            // Pause
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and position reset act only when the row is the service's
                    // current track of this playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startServiceIntent = new Intent(audioService.getPauseAction(), null, Audio548943.this,
                                audioService.getClass());
                        startService(startServiceIntent);
                    }
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startServiceIntent = new Intent(audioService.getStopAction(), null, Audio548943.this,
                                audioService.getClass());
                        startService(startServiceIntent);
                    }
                }
                break;
            // Reset the saved position
            case 18:
                // For the current track the service seeks to 0 and the cache service's stored
                // progress is zeroed; for any other row only the stored progress is zeroed, which
                // needs a bound cache service. Rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(menuId), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(menuId), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Play
            case 14:
            // Both play groups start the row's track the same way a tap does.
            case 15:
                playTrackAt(menuId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Download and play
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    // Only remote, non-live items can be downloaded and played. The play intent
                    // names the track index, player type 0, playlist id, the manager's action
                    // prefix and the title, and carries a second PendingIntent that loads the
                    // saved playlist; it is wrapped as a PendingIntent for the download request.
                    // Fresh request codes from IdGenerator keep each PendingIntent distinct from
                    // earlier ones built from equal intents.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist trackList = playlist;

                        String nowListeningText = audioItem.title;

                        Intent serviceIntent = new Intent("com.prisalix.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.prisalix.extra.TRACK_INDEX", menuId);
                        serviceIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                        if (trackList != null) {
                            serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", trackList.id);
                        }
                        serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548943_PlaylistManager.getActionPrefix());
                        if (nowListeningText != null && !nowListeningText.isEmpty()) {
                            serviceIntent.putExtra("com.prisalix.extra.TITLE", nowListeningText);
                        }

                        Intent playlistManagerIntent = Audio548943_PlaylistManager.createLoadIntent(this,
                                "Audio548943_playlist.json");
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                IdGenerator.next(), playlistManagerIntent, 0);
                        serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service gets a direct call; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent as
                            // AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
                                        null, Audio548943.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.prisalix.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            int errorId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(Audio548943.this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a binding a DOWNLOAD intent with AUTOPLAY false is sent; with
                        // one, downloadFile is called directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
                                    null, Audio548943.this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.prisalix.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Delete the cached file
            case 19:
                // Deleting works with or without a binding, through a DELETE intent or a direct
                // call.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.prisalix.AudioCache.action.DELETE",
                                    null, Audio548943.this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.prisalix.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel the download
            case 13:
                // Cancelling a download needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the uri for remote
     * items and wraps the result in listening_to. Example: title "Song", artist "A", no album,
     * year "1999", remote uri U gives "Song (A, 1999) U". Without a title the uri alone is used; a
     * null item yields an empty text, still wrapped.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String nowListeningText = audioItem.title;
            if (nowListeningText != null && nowListeningText.length() > 0) {
                String author = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasAuthor;
                if (author != null && author.length() > 0) {
                    hasAuthor = true;
                } else {
                    hasAuthor = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                if (hasAuthor || hasAlbum || hasYear) {
                    nowListeningText += " (";

                    if (hasAuthor) {
                        nowListeningText += author;
                        if (hasAlbum) {
                            nowListeningText += ", " + album;
                        }
                        if (hasYear) {
                            nowListeningText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowListeningText += album;
                        if (hasYear) {
                            nowListeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowListeningText += year;
                    }

                    nowListeningText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowListeningText.length() > 0) {
                        nowListeningText += " ";
                    }
                    nowListeningText += audioItem.uri;
                }

                text = nowListeningText;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed; the refresh item stays
     * only when needRefreshAction is set, and a showRefreshItem request made before the menu
     * existed is replayed now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry for the current modes whenever the menu is prepared: any shuffle
     * mode other than SEQUENTIAL checks the on entry, and a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem currentModeItem = shuffleMenu.findItem(itemId);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currentModeItem = repeatMenu.findItem(itemId);
                if (currentModeItem != null) {
                    currentModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission; canWriteSettings is read again and resultCode is not
        // consulted. The chain continues only while both pending values are still set.
        if (requestCode == 50) {
            boolean writeSettingsPermitted = canWriteSettings();
            if (writeSettingsPermitted) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes are the menu types from checkStoragePermissionAndSet, mapped to sound types 1,
     * 2 and 4; a denial does nothing. The pending request is cleared afterwards on every path,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Shuffle entries leave consumed false, so the superclass also sees them; repeat entries count
     * as consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The list position is saved before expansion so refreshList can scroll back to it
            // once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String text = "";

                boolean playingThisPlaylist;
                // Uses the service's now-playing text whenever the service has any track, even one
                // from another playlist, appending the uri for remote items; otherwise the local
                // current item is formatted. Example: text "Song B" and a remote item with uri U
                // give listening_to("Song B"), a space and U. An empty result falls back to
                // listening to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    playingThisPlaylist = true;
                } else {
                    playingThisPlaylist = false;
                }

                if (playingThisPlaylist) {
                    String nowListeningText = audioService.getNowPlayingText();
                    if (nowListeningText != null && nowListeningText.length() > 0
                        && !nowListeningText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowListeningText);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, Audio548943.this,
                            audioService.getClass());
                    startService(stopTrackIntent);
                }

                consumed = true;
                break;
            default:
               break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next command the service while it holds this playlist; otherwise they only move
     * the local index and redraw rows, so nothing starts playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio548943.this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio548943.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio548943.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio548943.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio548943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio548943.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio548943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a
                // toast for each step, while the shuffle indicator above toggles between
                // SEQUENTIAL and SHUFFLE.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the muted colour; SHUFFLE keeps the current drawable
     * and only tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = shuffleRepeatColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with a START intent and AudioCacheService once per bind cycle,
        // guarded by bindRequested; the cache binding's connection starts CacheSyncTask.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.prisalix.audio.action.START", null, Audio548943.this,
                    AudioService.class);
            bindIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so one registration exists per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisalix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisalix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.prisalix.Audio548943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisalix.Audio548943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisalix.Audio548943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisalix.Audio548943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisalix.Audio548943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null here, so the disabled controls are drawn and
        // serviceConnection redraws them on connect.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would write the same file.
        if (playlistExpandable) {
            if (!Audio548943_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a connect; serviceBound and bindRequested are reset together so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, and hiding the refresh item clears any
        // deferred request so the next menu does not replay it.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Stops the blinker and cancels any metadata fetch so neither keeps running against a
     * destroyed activity, then drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on each pause so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen returns from the background with an expandable playlist, the manager's
        // last status decides: EXPANDED repeats the expansion, SAVED reloads the saved file with a
        // one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio548943_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is read from the live view only while the dialog is showing;
        // otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

        // Refresh-action and title state saved here is read back in onCreate, not in
        // onRestoreInstanceState.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * services through it on a background thread, and onPostExecute redraws its list.
         */
        Audio548943 activity;

        /**
         * Returns whether any cache entry changed, boxed as a Boolean for onPostExecute; both
         * loops stop early once the task is cancelled. With a service bound, stale playback states
         * are also cleared and the current item's state set; without one, only the downloaded
         * flags are checked against the files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkUtils.canUseCache();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist AudioItem.empty() is the comparison
                    // item, and playingThisPlaylist being false already keeps every row out of the
                    // current-item step.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is missing, or whose storage cannot be
                                // used, is marked not downloaded; an uncached entry in DOWNLOADED
                                // state is marked downloaded when its file exists, else reset to
                                // NONE. Example: cached, fileName "x", no such file gives
                                // setDownloaded(uri, false) and changed true.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With downloads allowed, a QUEUED remote non-live item is handed
                                // to downloadFile again; a PLAYING or STREAMING entry that is not
                                // the service's current item of this playlist is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other service state it is skipped and its entry
                            // left as is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same file checks as above without a service: consistent entries continue,
                    // and every other entry with a cache record ends with changed true.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean is unboxed; the list is redrawn only when the task was not cancelled,
            // something changed and the RecyclerView exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
