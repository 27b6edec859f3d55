/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors playback state into a seek bar, time labels,
 * play/pause buttons and shuffle/repeat indicators. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them, so the service
 * objects are only usable between those calls. Expandable playlists are loaded, expanded and saved
 * by Audio548996_PlaylistManager, whose broadcasts swap in the new playlist and pass it to the
 * service when that fits. Track-info and ringtone requests go through dialogs, permission prompts
 * and background tasks that share pending fields on the activity.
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
import android.media.MediaMetadataRetriever;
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
 * The activity is its own click listener for the transport and indicator buttons, and also the
 * adapter's item-click and context-menu listener. The PlaylistAdapter built in refreshAdapter
 * therefore reports row taps and long presses back to onItemClick and onCreateItemContextMenu
 * here.
 */
public class Audio548996 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches it to resume the ringtone request parked in pendingRingtoneType and
     * pendingItemIndex.
     */
    static final int REQUEST_SETTINGS = 50;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether up navigation to a parent screen applies.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar background passed to onToolbarSwatchReady, which paints it onto the music
     * controls layout so the two match.
     */
    private int toolbarColor;
    /**
     * Mirrors the title label's text and is set even when the view is missing, so it can be saved
     * in onSaveInstanceState and compared against the no_track string by the receivers and
     * updatePlayerUi.
     */
    private String statusText;

    /**
     * Bound playback service: null until audioConnection connects, and nulled again in onDestroy.
     * Nearly every control path checks it for null before sending an intent or reading state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True only between cacheConnection connecting and onStop unbinding it, so unbindService is
     * called only on a live binding.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from the binder. Context-menu cache actions call it directly when it is
     * set, and otherwise fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;
    /**
     * Background reconciliation pass, started anew on each cache-service connection and cancelled
     * in onStop so it stops walking the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled in onPrepareDialog
     * each time the dialog is shown.
     */
    private View trackInfoView;

    /**
     * Scroll offset and section texts of the track-info dialog. showTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into trackInfoView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. A non-null value restored in onCreate counts as restoring
     * track info, which forces a playlist reload; onDestroy, cancelling the spinner and
     * showTrackInfo clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and showTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Declared volatile so that a write from another thread is seen here. A live stream whose uri
     * equals this value skips the metadata fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves, whether onRestart checks the manager status and, through needRefreshAction,
     * whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and consumed by the service connection and refreshAdapter; while true,
     * the first track is started once both a playlist and the service exist.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Null until the options menu is built with the refresh item. showRefreshItem defers its work
     * through progressWhenReady while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * checks it, and it is saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists, otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both of its dismiss paths clear it, and onCreate
     * uses the restored value to force a playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. The reference can change during the activity's life: the service's
     * matching copy may replace it, and so can a loaded or expanded playlist from the manager.
     */
    private Playlist playlist;
    private AudioCacheApi cacheService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * App-name id used in share text; -1 means it has not been looked up yet, which onCreate does
     * once.
     */
    int stationId = -1;
    /**
     * Ringtone request parked while a permission prompt or the settings screen is open, with -1
     * meaning none. Each dialog button, cancel and result path resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Reused instance, so rapid mode changes replace the text on screen instead of queuing one
     * toast per tap.
     */
    private Toast toast = null;
    /**
     * Tints for active controls (shuffleColor) and idle indicators (repeatColor). These literals
     * apply only until applyThemeColors runs at the end of onCreate.
     */
    private int shuffleColor = 0xdfffffff;
    private int repeatColor = 0xdfffffff;
    /**
     * bindRequested stops onStart from binding a second time while a bind is in flight. onStop
     * resets both fields after unbinding, so the next start binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the per-track context menu. With these values only the share entry is
     * added besides track info, because ringtone, notification and alarm are all false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread, where view changes belong.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. The
     * service connection or refreshAdapter consumes it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Once the service is bound, this lines up the screen's playlist with the service's. When the
     * service holds the same playlist, the screen adopts the service's instance; when the service
     * has none or an empty one, the screen's playlist is handed over.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service object; get() plus the cast exposes it
            // for direct calls such as getState and setPlaylist.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the title, seek bar and buttons reflect whatever the
            // service was already doing before this screen bound.
            updatePlayerUi();

            // Blink the time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTitle();
            }

            // See if the service's playlist should replace this activity's playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's instance means the current index and player state are
                    // one shared object from here on, so cursor moves made by either side are seen
                    // by the other.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Update the playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no tracks of its own, so it receives this screen's playlist
                    // and the transport controls act on these tracks.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested start track takes priority over a plain auto-play of track 0, and
                // both flags are cleared so the start happens only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, this points the cache service at its data file, merges older cache data into it,
     * and then starts a sync pass that checks cache entries against files on disk and against
     * current playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Store the active Service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Select the file to use
            audioCacheService.selectFile("audio_cache.dat");

            // Merge legacy cache data into the current cache
            audioCacheService.mergeFile("Audio548996_cache.dat");

            // A fresh task on each connection, because an AsyncTask runs only once; the activity
            // reference is set before execute since doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548996.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible while playback of this
     * playlist is paused; stopTitleBlink ends the cycle and leaves the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The visibility comes from the flag before it flips. Starting from false, the
                // runs go invisible, visible, invisible, and so on.
                boolean show = titleBlinkOn;
                currentTimeView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and reschedules itself. When isPlaying turns
     * false the chain ends until updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // Get the current position
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known, and the label then falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Is it still playing?
                if (audioService.isPlaying()) {
                    // Posting through the seek bar uses the view's handler; the 1000 ms delay
                    // gives one update per second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved state, and then either builds the playlist
     * straight from resources or defers to the playlist manager, whose broadcast delivers it
     * later. The order matters: restored flags are read before the expandability decision uses
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup receivers
        localBroadcasts = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio548996_activity_title);

        // Setup the music controls UI
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub swaps in the music controls layout. NO_ID leaves the inflated root
        // with whatever id its own layout gives it, and the stub is hidden if nothing was
        // inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached in fields. Each listener points at this
        // activity, so all taps arrive in onClick and are told apart by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Setup the previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        // Setup the next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Setup the shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        // Setup the repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Setup the audio list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its size does not depend on adapter content, so changing the
        // list does not force it to re-measure itself.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Get station ID (used for sharing)
        if (stationId == -1) {
            // Looked up only when not already known; the value later supplies the app name in
            // share text when no track text is available.
            stationId = AppUtils.getAppNameId(this);
        }

        // Handle activity re-creation
        boolean restoringTrackInfo;
        // Restores from the bundle with keys that must match onSaveInstanceState exactly. A
        // pending track item counts as restoring track info, so the playlist reload below ignores
        // its age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // This key string is the same one onSaveInstanceState writes; renaming one without the
            // other loses the value across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored status text into the title view at once, so the label is right
            // before the service binds and updatePlayerUi runs.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startingIntent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a recreated activity, for example after
        // rotation, does not start the requested track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared unconditionally here; only the service connection and refreshAdapter act on this
        // flag afterwards.
        autoPlayPending = false;

        // If the manager is idle, this screen decides whether the playlist needs expansion. If the
        // manager is already loading or expanding, its broadcast will bring the result and only
        // the flags need setting.
        if (!Audio548996_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548996_track_types, R.array.Audio548996_track_files);
            // The max age of 86400000 ms is 24 × 60 × 60 × 1000, one day. Passing 0 instead, while
            // the info dialog is showing or being restored, always reloads.
            if (playlistExpandable) {
                // This activity will be notified via broadcast that the playlist loaded
                // (handled by PlaylistManagerReceiver.onReceive)
                needRefreshAction = true;

                // Load the playlist if it is older than a day, or always when restoring track info
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Create the new playlist instance from the resources
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                // Uses the same name, source, modes and owner class that expandPlaylist sets, so
                // both ways of building describe one playlist.
                exp.name = "Audio548996/playlist_42";
                Playlist.PlaylistExpander loaded = exp.addTracks(this, R.array.Audio548996_track_files,
                        R.array.Audio548996_track_titles,
                        R.array.Audio548996_track_descriptions,
                        R.array.Audio548996_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the saved preferences first, so a playlist built here starts
                // in the user's last shuffle and repeat choice.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                // No manager is involved, so the adapter is filled now, and any auto-play request
                // runs at once if the service happens to be bound already.
                refreshAdapter();
            }
        } else {
            // This activity will be notified via broadcast (handled by PlaylistManagerReceiver.onReceive)
            if (savedInstanceState == null) {
                // Chained assignment: both flags take the result of isExpandable. This runs only
                // on a fresh start, because a restored bundle already supplied both values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548996_track_types, R.array.Audio548996_track_files);
            }

            // Start the progress bar when the playlist manager is expanding
            if (Audio548996_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Use the hardware audio volume controls for media playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Tints the controls from the toolbar theme before any swatch arrives;
        // onToolbarSwatchReady calls this again with the real foreground color.
        applyThemeColors(-1);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored shuffle
     * and repeat modes, so changes made through the indicator buttons show up in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle on/off menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Update repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at the off entry, so OFF and any mode not listed in the switch leave it
                // checked.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the player type, binds both services at most once per start/stop cycle, registers the
     * receivers, and then shows the current state; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind service
        if (serviceBound == false && bindRequested == false) {
            // Set before binding, so a second onStart before onServiceConnected runs does not bind
            // again.
            bindRequested = true;

            Intent playIntent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

            // Bind to the service so we can tell it what track
            // to play or get information on what is playing
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound alongside the player; its connection callback starts the
            // sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null and nulled in onStop, so each start/stop cycle
        // registers exactly one of each with the local broadcast manager.
        if (audioReceiver == null) {
            // Playback broadcasts from the service. AudioServiceReceiver ignores all of them
            // unless this screen's playlist is the one the service holds.
            IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisalix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcasts.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisalix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results from the playlist manager: loaded, not loaded, saved, expanded and error, all
        // handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisalix.Audio548996.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects as well, showing the idle state until
        // onServiceConnected calls it again with a live service.
        updatePlayerUi();
    }

    /**
     * Looks up the seek bar again and fills the controls from the service when it holds this
     * playlist; otherwise it resets everything to the idle no-track state. While playing, it also
     * starts the one-second progress chain.
     */
    private void updatePlayerUi() {
        // Get the SeekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title already shown is kept, such as an error message or restored text.
                    // The service's text replaces it only when the title view is not cached,
                    // nothing is stored, or the label reads no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current position
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // Get the total playing time
                    int total = audioService.getDuration();
                    // A duration of -1 means none is known and is shown as 0:00.
                    setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");

                    // Start updating the progress bar
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh, which progressUpdater keeps rescheduling
                        // for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Handle regular use while player is active
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags count. They seek the service only when it holds this
                        // playlist, but the time label follows the thumb in either case. The
                        // listener is replaced on each refresh.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle path, reached when the service is missing or holds another playlist: the seek
            // bar is disabled and every label is reset.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Row states depend on the service, so the list is redrawn to clear any playing
            // marker.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the pause button only when playing is true and the service holds this playlist; in
     * every other case play is shown, so playback from another screen never shows a pause button
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();

        // Show the pause button only while this playlist is playing
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's current playlist is the same playlist as this screen's, whatever the
     * playback state; it does not check that audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the text even when the view cannot be found, so it is still saved in
     * onSaveInstanceState and used by later title checks.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily and caches it; onStop does not clear this cache, unlike the title
     * view and the seek bar.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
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
     * Also looks the seek bar up again if onStop dropped it, then zeroes both the bar and the
     * current-time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Tears down in reverse of onStart: save, cancel the sync task, unbind, unregister. Cached
     * views are dropped so the next updatePlayerUi finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or expanding
        if (playlistExpandable && !Audio548996_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, because that job writes
            // the same JSON file itself.
            savePlaylistFile();
        }

        // Cancelled with interruption allowed, and the reference dropped; onPostExecute checks
        // isCancelled, so no list refresh follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player service
        if (serviceBound) {
            // bindRequested is reset too, so the next onStart binds again instead of assuming a
            // bind is pending.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces the next updatePlayerUi and setTrackTitle to look these views up again.
        trackTitleView = null;
        seekBar = null;

        // Ensure the refresh menu item is reset
        hideRefreshItem();
    }

    /**
     * Private file that holds the shuffle and repeat choices; it is a separate store from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: preference, then this playlist, then the service, then SEQUENTIAL.
     * loadShufflePref returns null only when getPrefs does, so the stored value, defaulting to
     * SEQUENTIAL, normally decides.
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

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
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
     * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Applies the mode to this playlist and to the service's, saves it and optionally shows a
     * toast. Turning shuffle on reshuffles this playlist; the service's copy is reshuffled only
     * when its order differs from ours, so a shared instance is not shuffled twice. Without a
     * local playlist, the service's copy is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userNotification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist list;
        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !list.hasSameOrder(playlist) : true)) {
                list.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (userNotification != null && userNotification.length() > 0) {
            showToast(userNotification);
        }
    }

    /**
     * Unlike shuffle, repeat goes through the service's own setter and does not reorder anything;
     * the local playlist field is set separately.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userNotification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (userNotification != null && userNotification.length() > 0) {
            showToast(userNotification);
        }
    }

    /**
     * The toast is created once with empty text, and later calls only change its text and show it
     * again.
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
     * Sequential mode shows the shuffle icon in the idle tint. SHUFFLE keeps the current image and
     * only retints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    break;

                case SHUFFLE:
                    color = shuffleColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the idle tint, ONE_TRACK shows the repeat-one icon in the
     * active tint, and ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is taken from the dialog only while
     * it shows; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll view lives inside the dialog's content, so it can only be found through
        // trackInfoView.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Always save the status text since we may be in a stopped state
        outState.putString("StatusText", statusText);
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
     * The list position is saved on every pause, so restoreListPosition brings it back after the
     * adapter is rebuilt or the playlist reloads.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the blinker and cancels any info fetch so that no callback reaches a destroyed
     * activity; audioService is dropped because onStop has already ended the binding.
     */
    @Override
    public void onDestroy() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the screen comes back, the manager's status is checked again: EXPANDED triggers a fresh
     * expansion, and SAVED reloads the file if it is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // See if the playlist manager updated the playlist
            PlaylistStatus status = Audio548996_PlaylistManager.readStatus(this);
            // Returns straight after expanding, because the expansion's broadcast will supply the
            // new playlist.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load the JSON file if it is older than maxAge. The result arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // Load the playlist if it is stale
        Intent service = new Intent("com.prisalix.Audio548996.PlaylistManager.action.LOAD", null, this,
                Audio548996_PlaylistManager.class);
        service.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548996_playlist.json");
        service.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * The intent carries only the filename; the playlist itself is passed through the manager's
     * static setter just before the service starts.
     */
    private void savePlaylistFile() {
        Intent service = new Intent("com.prisalix.Audio548996.PlaylistManager.action.SAVE", null, this,
                Audio548996_PlaylistManager.class);
        service.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548996_playlist.json");

        // Save playlist to include updates from loading, expanding and the user's selection
        Audio548996_PlaylistManager.setLoadedPlaylist(playlist);
        // Saving runs in the manager's service, so onStop does not wait for the file to be
        // written.
        startService(service);
    }

    /**
     * Seeds the manager with a playlist that has this screen's identity and modes but no tracks
     * added here, then lets the manager fill it from the four resource arrays and save it.
     * PLAYLIST_EXPANDED later brings the result back.
     */
    private void expandPlaylist() {
        Intent update = new Intent("com.prisalix.Audio548996.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548996_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);

        exp.name = "Audio548996/playlist_42";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClassName = getClass().getName();

        Audio548996_PlaylistManager.setLoadedPlaylist(exp.build());

        // Specify data sources by resource id
        update.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548996_track_files);
        update.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548996_track_titles);
        update.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548996_track_descriptions);
        update.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548996_track_types);

        // Save the result
        update.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548996_playlist.json");
        update.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(update);

        // Starts the refresh progress now, or defers it through progressWhenReady until the menu
        // exists.
        showRefreshItem();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back and
     * handles any pending auto-play. Auto-play starts only if the service is stopped, or paused on
     * another playlist, so it never interrupts other playback and never restarts this playlist.
     */
    private void refreshAdapter() {
        if (trackList == null) return;

        // Create or update the list adapter
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio548996));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) trackList.getAdapter());
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or else paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when nothing was started, so the request fires at most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads activity-private preferences; when nothing is stored, index 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (listLayoutManager != null) {
            // Save the position of the first visible item
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Player state and current index are stored next to the scroll index in
                        // the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; preparing dialog 3 starts the fetch that will
     * later produce those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the info dialog is meant to show and its view has been
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }
                TextView textView;
                String s;
                View textLine;
                View sectionHeading;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    s = trackInfoTitle;
                    // An empty title falls back to a placeholder, whereas the other sections hide
                    // instead of showing placeholder text.
                    if (s == null || s.length() <= 0) {
                        s = getString(R.string.track_has_no_title);
                    }
                    textView.setText(s);
                }

                // Each optional section follows one pattern: when the value is empty, its heading,
                // divider line and text are all hidden; otherwise all three are shown and the text
                // filled.
                sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                s = trackInfoArtist;
                if (s == null || s.length() <= 0) {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                    if (textLine != null) textLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                    if (textLine != null) textLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(s);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                s = trackInfoAlbum;
                if (s == null || s.length() <= 0) {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                    if (textLine != null) textLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                    if (textLine != null) textLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(s);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                s = trackInfoYear;
                if (s == null || s.length() <= 0) {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                    if (textLine != null) textLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                    if (textLine != null) textLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(s);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                s = trackInfoShoutcast;
                if (s == null || s.length() <= 0) {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                    if (textLine != null) textLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                    if (textLine != null) textLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(s);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                s = trackInfoDescription;
                if (s == null || s.length() <= 0) {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.GONE);
                    if (textLine != null) textLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (sectionHeading != null) sectionHeading.setVisibility(View.VISIBLE);
                    if (textLine != null) textLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(s);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored only inside the description branch and is posted,
                        // so it runs after layout has measured the new text; without a
                        // description, trackInfoScrollY is not applied.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            // Dialog 3 is the progress spinner. Preparing it starts the fetch for
            // pendingTrackItem, using stream metadata for live streams, a file descriptor for
            // assets, and a URI read for anything else.
            case 3: {
                // Determine which track is to be examined
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams get their metadata from the stream server
                        if (differsFromLastBadHtml(item.uri)) {
                            // A stream whose uri differs from lastBadHtml gets a metadata fetch; a
                            // null uri or a match skips straight to empty metadata.
                            pendingTrackItem = item;
                            MetadataFetchTask.Listener listener = newMetadataListener(item);

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // Save for onDestroy() to cancel
                    pendingTrackItem = item;

                    final TrackInfoCallback listener = newTrackInfoCallback(item);

                    // Assets are read through an AssetFileDescriptor, not by uri.
                    if (item.isAsset()) {
                        // The track to examine is an asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String from = item.uri;
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            // The folder and uri are joined with a slash: folder "music" and uri
                            // "a.mp3" give "music/a.mp3". A null or empty folder uses the uri
                            // alone.
                            String path = assetFolderName != null && !"".equals(assetFolderName)
                                    ? assetFolderName + "/" + from : from;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which lands in the catch below.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the runnable from
                            // newTrackInfoRunnable is posted for this item instead of running a
                            // task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(newTrackInfoRunnable(item));
                            }
                            return;
                        }
                    }

                    // The track is read from its URI
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // No track to examine
                if (uiHandler != null) {
                    // Posted rather than run inline, so it executes after dialog preparation has
                    // returned.
                    uiHandler.post(newTrackInfoErrorRunnable());
                }
                break;
            }
        }
    }

    /**
     * Dialog 2's view is inflated once and kept in trackInfoView for onPrepareDialog. Both of its
     * dismiss paths clear showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and removes dialog 3, so the
                // next request builds a new one; nothing happens if no task is set.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Share is placed in the action bar when enabled. The refresh item is kept only when
     * needRefreshAction is set, and any progress requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // progressWhenReady was set by showRefreshItem while the menu did not exist yet;
            // calling it now completes that request.
            if (progressWhenReady) {
                showRefreshItem();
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
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for handled items; otherwise the selection also goes to the base class through
     * the final || expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action only reports that there is no current track; it neither scrolls nor
                // moves anything.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll position is saved first, so the rebuilt list returns to it after the
            // expansion finishes.
            case R.id.refresh:
                // Save position of the first visible item
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Each repeat choice needs a playlist; without one the result is false and the base
            // class sees the selection.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            // Share text comes from the first source that gives any: the service's now-playing
            // title plus the uri for remote items, then this playlist's current item, then
            // listening_to with the app name.
            case R.id.share: {
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        // Appends the uri after a space: status "S" and uri "u" become "S u", and
                        // with no title the result is just "u".
                        if (status.length() > 0) status += " ";
                        status += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = formatNowPlaying(playlist.getCurrentItem());
                }

                // Fallback used when neither the service nor the playlist produced any text.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(share);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, adds the uri for remote
     * items, or uses the bare uri when there is no title. Example: title "Song", no artist, album
     * "LP", year "1999" gives "Song (LP, 1999)".
     */
    private String formatNowPlaying(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri after a space, so the shared text can point at the
                // source.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                status = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        // Wrapped in listening_to even when status stays empty, which happens for a null item or
        // one with neither title nor uri.
        return getString(R.string.listening_to, status);
    }

    /**
     * Transport buttons send intents to the service. Previous and next drive the service only when
     * it holds this playlist; otherwise they just move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, so pressing play here
                // switches the service away from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts from the playlist's current index, or from 0 when there is no playlist.
                intent.putExtra("com.prisalix.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                // Update the list to show any current track
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Update the list to show any current track
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes and confirms the new state with
            // a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound to an item, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's cursor, then, if the adapter has an item at that index and the service
     * exists, makes this playlist the service's and starts the track. When the binding has
     * dropped, the same intent is used to bind again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The item is read from the adapter, so index must be valid for the adapter's current
        // playlist.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Stop what is playing and play the selected track
            Intent playing = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playing.putExtra("com.prisalix.extra.TRACK_INDEX", index);
            startService(playing);

            // Clearing the cached view makes updatePlayerUi's title check pass, so the new track's
            // text replaces the old title.
            trackTitleView = null;
            if (serviceBound == false) {
                bindRequested = true;
                bindService(playing, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The menu item id carries the track position and the group id the action: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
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

            // The ringtone entry is offered only on devices with a phone radio; hasCellularRadio
            // treats a missing TelephonyManager as having one.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
        }
    }

    /**
     * Handles groups 1–4 and 6 from onCreateItemContextMenu and also groups 11–19 for cache and
     * playback actions. Any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Determine which item was selected
        int position = item.getItemId();
        // An id of -1 carries no track position, so the item belongs to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        if (type == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Dialog 3 reads pendingTrackItem when it is prepared, so the item must be set
                    // before showDialog.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch (type) {
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    // Groups 1, 2 and 3 first check the write-settings permission; without it the
                    // request is parked and the settings screen offered.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String status = formatNowPlaying(item2);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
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

            // Builds a PendingIntent that plays this track from this playlist, carrying the
            // playlist id, the manager's prefix and a nested load intent for the JSON file. It is
            // passed to the cache download together with the autoplay flag.
            case 11: // Cache and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Request codes from IdGenerator keep each PendingIntent distinct from
                        // earlier ones built for the same intent.
                        int requestId = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String title = item2.title;

                        Intent playing = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);

                        // Identity of track and playlist
                        playing.putExtra("com.prisalix.extra.TRACK_INDEX", position);
                        playing.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            playing.putExtra("com.prisalix.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        playing.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548996_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playing.putExtra("com.prisalix.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio548996_PlaylistManager.createLoadIntent(this, "Audio548996_playlist.json");
                        playing.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playing, 0);

                        if (pendingIntent != null) {
                            // A bound cache service gets a direct call; otherwise the same request
                            // is sent as a DOWNLOAD intent with the PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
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

            // Only downloadable items that are not live streams are queued, either directly or
            // through a DOWNLOAD intent with autoplay off.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item2.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            // Both play groups behave alike and go through playTrackAt.
            case 14: // Play
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and position is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Resets the stored progress in the cache to 0; when the track is the one playing
            // here, the service also seeks to 0. The list is redrawn only if something changed.
            case 18: // Rewind
                if (audioService != null && playlist != null) {
                    boolean dataHasChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        }

                        dataHasChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        dataHasChanged = true;
                    }

                    if (dataHasChanged) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Remove from cache
                // Deletes the cached file directly when bound, otherwise through a DELETE intent.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.prisalix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * On return from the write-settings screen, the parked ringtone request resumes if the
     * permission was granted and is dropped if not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install time, so no
        // runtime check applies.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reports a radio unless the device says PHONE_TYPE_NONE; a null manager also counts as having
     * one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The request code is the context-menu group (1, 2 or 3), mapped to ringtone types 1, 2 and 4.
     * The pending fields are cleared whatever the outcome, including the default case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Parks the request, then asks through a dialog. The positive button opens the system
     * write-settings screen for this package, with the result arriving in onActivityResult; any
     * other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app's own entry.
                        intent.setData(Uri.parse("package:com.prisalix"));
                        startActivityForResult(intent, REQUEST_SETTINGS);
                        break;
                    }

                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Needs storage write permission. When it is missing, this shows a rationale or requests it
     * directly with the type as request code, leaving the request parked; when granted, it sets
     * the sound now and clears the parked request.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds the type passed in, so it serves
                                // as the request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio548996.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Maps menu groups to ringtone type codes: 1 to 1, 2 to 2 and 3 to 4.
        switch (type) {
            case 1:
                setAsRingtone(position, 1);
                break;

            case 2:
                setAsRingtone(position, 2);
                break;

            case 3:
                setAsRingtone(position, 4);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Accepts only codes 1, 2 and 4 as produced by that mapping; anything else throws, for example
     * 3 gives "Invalid type: 3".
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage, a playlist, a valid item, not a live stream, and a phone
     * radio for ringtones. The first failure shows a toast and stops; otherwise the item, its
     * folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only type 1 needs a radio; notification and alarm sounds pass this check.
        if (!hasCellularRadio() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null or empty name, or when no cache service is bound; otherwise it checks for
     * the file at the path the service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * When the service holds a playlist that does not match this one but is the same playlist as
     * newPlaylist, its current track is carried over to newPlaylist. The player state is then
     * copied and newPlaylist handed to the service. A service holding some other playlist is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is using selected in the new playlist
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current; otherwise the item is searched by identity, then
                    // by uri.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An invalid or -1 position leaves newPlaylist's cursor where it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state so rows show the right playing or paused
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Runs off the UI thread and walks the playlist to correct each cache entry: cached flags
     * against files on disk, queued items restarted when downloads are allowed, old playing or
     * streaming states set to STOPPED, and the playing item's state set from the service. It
     * reports whether anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields directly, so onStop's cancel is
         * what stops it from using them.
         */
        Audio548996 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean hadChanged = false;
            if (list != null && activity.audioCacheService != null) {
                boolean canUseCache = NetworkUtils.canUseCache();
                boolean canDownload = NetworkUtils.canDownload();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the item that is currently playing
                    AudioItem playingItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = list.size();
                    // isCancelled is checked on every pass, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;

                        boolean itemIsPlayingItem = item.matches(playingItem);

                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An entry flagged as cached is unflagged if its file is gone or the
                            // cache may not be used.
                            if (cacheItem.cached) {
                                if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    hadChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hadChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are restarted only when downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !itemIsPlayingItem)) {
                                // The item is no longer the one being played
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                hadChanged = true;
                            }
                        }

                        if (isPlayingThisPlaylist && itemIsPlayingItem) {
                            // Set the cache state from the playback state
                            CacheItem.CacheState playState;
                            // The playing item's cache state follows the service: STREAMING or
                            // PLAYING while it plays, and PAUSED when paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // When the service is neither playing nor paused, the state set
                                // earlier in this pass is kept.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playState);
                            hadChanged = true;
                        }
                    }
                } else {
                    // With no bound audio service, only the file checks run and no playback states
                    // change.
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hadChanged = true;
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return hadChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; nothing is redrawn if the task was
            // cancelled or nothing changed.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist, then updates the
     * controls according to the action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Determine if the action is for this activity
            if (!isPlayingThisPlaylist()) return;

            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                // A null or unknown state name makes the valueOf call below throw.
                String stateName = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                // Update UI for current state
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Clear the UI
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused leaves the title as it is and blinks the time label instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTitle();
                        break;

                    default:
                        break;
                }

                // Rows show playback state, so the list is redrawn after any state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                // Text that arrives while stopped with a real title shown blanks the title,
                // matching the Stopped case; empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                // Update the title
                setTrackTitle(text);
                return;
            }

            // Only ERROR changes anything here: its message, if present, becomes the title.
            // TRACK_CHANGED is registered but leads to no action.
            if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prisalix.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Acts only once the time view has been cached, and always leaves it visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkTitle() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A background of -1 leaves the controls' background alone; the foreground is passed on, where
     * -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fg);
    }

    /**
     * shuffleColor becomes the main tint for buttons and labels, and repeatColor a secondary color
     * derived from it for the two indicators. Without a toolbar theme, repeatColor equals
     * shuffleColor, and with fg -1 the previous tint stays.
     */
    private void applyThemeColors(int fg) {
        // -1 means: take the foreground color from the toolbar theme
        if (fg == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                fg = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                shuffleColor = fg;
            }
        } else {
            shuffleColor = fg;
        }
        // Starts equal to the main tint, so it stays that way when no toolbar theme gives a
        // secondary color.
        repeatColor = shuffleColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), shuffleColor);
        }

        ImageView playPause = (ImageView) findViewById(R.id.play);
        if (playPause != null) playPause.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        playPause = (ImageView) findViewById(R.id.pause);
        if (playPause != null) playPause.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(shuffleColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(shuffleColor);

        ImageView prevNext = (ImageView) findViewById(R.id.prev);
        if (prevNext != null) prevNext.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        prevNext = (ImageView) findViewById(R.id.next);
        if (prevNext != null) prevNext.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleRepeat = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleRepeat != null) shuffleRepeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);

        shuffleRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (shuffleRepeat != null) shuffleRepeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(shuffleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces this one with the saved
     * modes applied again, is synced to the service and shown, and is given to the service if the
     * service had none or the same playlist. Not-loaded starts an expansion, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its own playlist if it is playing a different one
                boolean replaceServicePlaylist = true;
                // Decided before playlist is replaced, so the comparison uses the old playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceServicePlaylist = false;
                }

                // The modes are read before playlist is replaced, so any fallback in these getters
                // uses the old playlist's values.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio548996_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Only the loaded path saves here; the expand path already asked the manager
                    // to save after expanding.
                    savePlaylistFile();

                    // audioService is non-null here, because replaceServicePlaylist is false
                    // whenever it is null.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    // Blink the time while this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTitle();
                    }
                }
                return;
            }

            if ("com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
                return;
            }

            if ("com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service keeps its own playlist if it is playing a different one
                boolean replaceServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio548996_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Expansion has finished, whether or not a playlist arrived, so the progress is
                // hidden either way.
                hideRefreshItem();
                return;
            }

            // Only ERROR reaches the status check; SAVED takes no action.
            if (!"com.prisalix.Audio548996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prisalix.Audio548996.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get status for details on the error
                String value = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548996_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * With a menu item present, the work is done now and nothing stays deferred; otherwise
     * progressWhenReady asks onCreateOptionsMenu to call this again once the item exists.
     */
    private void showRefreshItem() {
        boolean notReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            notReady = false;
        } else {
            // Not ready to start progress yet, so remember for later
            notReady = true;
        }
        progressWhenReady = notReady;
    }

    /**
     * Also clears any deferred request, so a later menu build does not start progress again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * False for a null uri, so a stream without one goes straight to empty metadata.
     */
    private boolean differsFromLastBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then posts the UI work to uiHandler so it runs on the main thread,
     * where it removes the spinner and shows dialog 2 filled from the item and metadata. Artist,
     * album and year are set empty, so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;
                    // Compared by reference against TrackMetadata.empty(); that value means there
                    // is no stream data to show.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A stream song title goes two lines below the item title, as "Item", a
                        // blank line, then "Song"; without one, only the item title is shown.
                        String newLine = System.getProperty("line.separator");

                        // Set the content title line in the metadata display
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title;

                        // The stream block lists status, current and unique listeners, peak, max
                        // and bitrate, one per line; a status of 0 reads as offline.
                        shoutcast = getString(metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    void resetTrackInfo() {
        pendingTrackItem = null;
    }

    // The track-info helpers are made here, so that a screen built on this one can hand its own.
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548996MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548996TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio548996ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new Audio548996ErrorRunnable(this);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
