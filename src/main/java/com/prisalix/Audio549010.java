/*
 * Drives an audio player screen: a RecyclerView lists the tracks of one playlist, a control bar
 * plays, pauses, seeks and steps through them, and a context menu shares tracks, shows track info,
 * manages cached downloads and sets ringtone sounds. The playlist is either built directly from
 * resource arrays or loaded and expanded by Audio549010_PlaylistManager, which answers with local
 * broadcasts that replace the playlist field and push it to the bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so live service and broadcast state exists only between the two
 * calls. Playback controls and broadcasts take effect only while the service holds the same
 * playlist as this screen. Shuffle and repeat modes persist in shared preferences, and ringtone
 * actions pass through a WRITE_SETTINGS step and then a storage permission step, keyed on context
 * menu group numbers.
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

public class Audio549010 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
    /**
     * Lower-cases "Audio", so the result is always "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or an absent card returns false, and
     * setRingtoneFromTrack then refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * The screen's playlist; null until it is built in onCreate or arrives through a
     * PlaylistManager broadcast, and it may later be swapped for the service's own copy in
     * onServiceConnected.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Holds the refresh menu item only while needRefresh keeps it in the menu; when null,
     * animation requests are parked in refreshAnimating instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it and it is saved across configuration changes.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * that the manager can expand.
     */
    private boolean needRefresh;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it controls
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * -1 means not yet resolved; onCreate fills it with the app name resource, used as share text
     * when a track yields no title.
     */
    int defaultTitleId = -1;
    // Track index to play automatically once the playlist and service are ready
    private int autoPlayTrack = -1;
    /**
     * When true, the first track (index 0) plays as soon as both playlist and service are ready;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * The bound playback service; set in onServiceConnected and cleared only in onDestroy, so
     * every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers registered in onStart go through this local manager, so they only
        // see broadcasts sent inside this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549010_activity_title);

        // The control bar lives in a ViewStub; setInflatedId(-1) leaves the inflated root with the
        // id from music_controls, which onToolbarSwatchReady then looks up as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily here and again in updatePlayButtons, so whichever runs
        // first fills the fields; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The same variable is reused for previous, next, shuffle and repeat; each present button
        // routes to onClick, where its view id picks the action.
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, which lets it skip a full relayout
        // when rows change.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppUtils.getAppNameId(this);
        }
        // Becomes true when a track-info request was in flight at save time, which forces an
        // immediate playlist reload below.
        boolean showProgress = false;
        // Keys here mirror onSaveInstanceState; a missing key yields null, false or the given
        // default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the view at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track; -1 means none requested.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is busy, a fresh start computes expandability and reuses it for
        // needRefresh in one chained assignment; a restored start keeps the saved values. An
        // expansion in progress starts the refresh animation, deferred until the menu exists.
        if (Audio549010_PlaylistManager.isBusy(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio549010_track_types,
                                R.array.Audio549010_track_files);
            }
            if (Audio549010_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio549010_track_types,
                            R.array.Audio549010_track_files);
            // An expandable playlist is loaded from Audio549010_playlist.json with a maximum age
            // of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or with age 0 when track info was
            // showing or being fetched; the answer comes back as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefresh = true;
                // Reload a playlist older than one day, or right away if track info was showing.
                loadPlaylist((showingTrackInfo || showProgress)
                        ? 0L : 86400000L);
            } else {
                // Build the playlist from the XML resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The fixed name lets isSamePlaylist match this playlist against the one the
                // service already holds.
                expander.name = "Audio549010/playlist_31";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                                R.array.Audio549010_track_files,
                                R.array.Audio549010_track_titles,
                                R.array.Audio549010_track_descriptions,
                                R.array.Audio549010_track_types);
                // The playlist field is still null here, so getShuffleMode and getRepeatMode
                // return the saved preference or their defaults.
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();
                // Installs the adapter at once, because this branch needs no broadcast round trip.
                refreshList();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation; if no default display is returned, rotation
        // stays -1.
        WindowManager wm = (WindowManager)(getSystemService(Context.WINDOW_SERVICE));
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 asks applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int sliderColor) {
        // -1 means no status bar color was supplied, so the control bar keeps its background; the
        // slider color still goes to applyThemeColors, where -1 again means use the theme.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(sliderColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Ignore
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return checker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink loop and cancels any track-info task with interruption before the
        // activity goes away; clearing trackInfoItem and audioService drops references to the item
        // and the service.
        if (blinker != null) {
            blinker.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the PlaylistManager service sends a broadcast
     * reporting on the playlist. Updates the adapter and the list view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Branches on the action; each manager action is handled separately, and PLAYLIST_SAVED
         * needs no work.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed against the old playlist before it is replaced: true when the service has
            // no playlist or holds the same one, so only then does the new object go to the
            // service.
            boolean isCurrent = false;

            if ("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlist = audioService.getPlaylist();
                    if ((servicePlist == null) || (servicePlist.isSamePlaylist(playlist))) {
                        isCurrent = true;
                    }
                }
                // Modes are read before the field is replaced, because their fallback reads the
                // current playlist; the new playlist then inherits the user's modes instead of its
                // stored ones.
                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                // The manager hands the result through a static slot that savePlaylist and
                // expandPlaylist also write.
                Playlist newPlayList = Audio549010_PlaylistManager.getCurrentPlaylist();
                if (newPlayList != null) {
                    playlist = newPlayList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back with the applied modes; the manager answers
                    // with PLAYLIST_SAVED.
                    savePlaylist();
                    // isCurrent is true only when audioService was non-null above, so this
                    // dereference is guarded.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the paused blink when the service is paused on this playlist,
                    // because refreshPlaybackUi alone does not start it.
                    if ((audioService != null) && isCurrentPlaying()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is rebuilt from the
                // resource arrays through the manager.
                expandPlaylist();
            } else if ("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, but without saving here, since expandPlaylist
                // already asked the manager to save after expanding, and without a playback UI
                // refresh.
                if (audioService != null) {
                    Playlist servicePlist = audioService.getPlaylist();
                    if ((servicePlist == null) || (servicePlist.isSamePlaylist(playlist))) {
                        isCurrent = true;
                    }
                }
                Playlist.RepeatMode newRepeat = getRepeatMode();
                Playlist.ShuffleMode newShuffle = getShuffleMode();
                Playlist newPlayList = Audio549010_PlaylistManager.getCurrentPlaylist();

                if (newPlayList != null) {
                    playlist = newPlayList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner always stops once an
                // expansion reports.
                stopRefreshAnimation();
            } else if ("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.prisalix.Audio549010.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Convert the status string back to an enum
                String statusString = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; only ERROR_EXPANDING has an effect, which is to stop the spinner.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open and its view exists;
        // otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        // Saved so that a spinner requested before the menu existed is started after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 is what the service receives when bindService
            // creates it.
            Intent intent = new Intent("com.prisalix.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service's connection callback selects cache files and starts
            // CacheSyncTask, so the cache reconcile runs on every bind.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null; onStop unregisters and nulls it,
        // so start/stop cycles never register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisalix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisalix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisalix.Audio549010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisalix.Audio549010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Syncs controls right away; audioService survives onStop, so after a restart the old
        // reference is used until the new connection replaces it.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it comes from the manager and the manager is not already
        // writing the file.
        if (playlistExpandable &&
                !Audio549010_PlaylistManager.isWriting(this)) {
            savePlaylist();
        }
        // Cancels the cache reconcile because its results would go to an adapter that is being
        // hidden.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregisters each receiver and nulls the field, which lets onStart re-create it.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops view references so later calls look them up again; the progress loop also stops
        // when it finds seekBar null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The final result comes from the base class's overload, which receives the inflater, the
        // menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // For manager playlists, an EXPANDED status triggers a fresh expansion and a SAVED status
        // reloads with a one-day maximum age; any other status leaves the playlist as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio549010_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Updates the seek bar and the current time while a track plays.
     */
    private Runnable progressUpdater = new Runnable() {

        // Stops when the service is gone or seekBar was nulled in onStop; otherwise it reschedules
        // itself every 1000 ms only while playing, so a pause ends the loop and refreshPlaybackUi
        // restarts it.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // Update the time progress seek bar

                int position = audioService.getCurrentPosition();

                // -1 means the service has no position; the time then shows 0:00 instead of a
                // formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Reschedule if still playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The text shown in the track title view.
     */
    private String statusText;
    /**
     * The text is stored even when the view is missing, so onSaveInstanceState keeps it; the view
     * is looked up again after onStop or playTrack null it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shows the current playback time.
     * @param timeStr The formatted current time
     */
    private void setCurrentTime(String timeStr) {
        // Looked up lazily because this field is never filled in onCreate.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Shows the total track time.
     * @param timeStr The formatted total time
     */
    private void setTotalTime(String timeStr) {
        // Same lazy lookup as the current time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Shows the pause button if {@code playing} is true and this playlist is the
     * service's current one; otherwise shows the play button.
     *
     * @param playing {@code true} if the service is playing
     */
    private void updatePlayButtons(boolean playing) {
        // Only one of play or pause is ever visible. Example: the service is playing another
        // screen's playlist, so playing is true but current is false and the play button shows.
        boolean current = playing && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates and executes the appropriate PlaylistManager intent to
     * reload the contents of the Playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The intent carries the file name and maximum age; the manager answers asynchronously
        // through the PlaylistManagerReceiver.
        Intent intent = new Intent("com.prisalix.Audio549010.PlaylistManager.action.LOAD", null, this, Audio549010_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549010_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates and executes the appropriate PlaylistManager intent to
     * save the contents of the Playlist.
     */
    private void savePlaylist() {
        // The intent carries only the file name, so the playlist itself travels through the
        // manager's static slot, which is set before the service is started.
        Intent intent = new Intent("com.prisalix.Audio549010.PlaylistManager.action.SAVE", null, this, Audio549010_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549010_playlist.json");
        Audio549010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Null whenever the receiver is not registered; onStart and onStop test it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A {@link BroadcastReceiver} for notifications
     * from the {@link com.prisalix.AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives cache broadcasts but takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // ignore
        }
    }

    /**
     * A {@link BroadcastReceiver} for notifications
     * from the {@link com.prisalix.AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless this screen's playlist is the service's, so playback
         * of another screen's list does not touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                // The MediaPlayer state changed
                String stateString = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause at once, stops any blink and resets the progress to
                    // zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again before
                        // the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopBlink();
                        // A stop clears the title unless it is null or already the no-track
                        // message.
                        if ((statusText == null) ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Leave these messages alone
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads the new duration and restarts the one-second
                        // progress loop.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Pausing shows the play button and starts the blink on the time view.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change repaints the rows so per-track play state indicators follow
                // the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                // The MediaPlayer position changed
                if (seekBar != null) {
                    // A missing extra yields 0, which moves the bar and time to the start.
                    int seekPosition = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The current track's title changed.
                String title;

                title = intent.getStringExtra(
                        "com.prisalix.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track message. Example: a non-empty title arrives
                // while stopped and the view shows "Song A", so the title is blanked instead of
                // shown.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("com.prisalix.broadcast.TRACK_CHANGED".equals(action)) {
                // The current track changed to another track in the playlist
            } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                // An error occurred
                String message = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Lets the UI monitor the state of the bound {@link com.prisalix.AudioService}. */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder exposes the service through serviceRef; after the cast, the UI syncs and a
        // paused service restarts the blink.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sbinder = (ServiceBinder)binder;
            audioService = (AudioService)sbinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isCurrentPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Hands off the playlist: an empty service takes ours; a service holding the same
            // playlist keeps its copy, which becomes ours with its current track and state; a
            // service on another playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // Autoplay is switched off on every handoff, and retries reset, so binding
                    // never starts playback by itself.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already holds this playlist, so use its copy.
                    playlist = servicePlaylist;
                    // The adapter is repointed as well, otherwise the list would keep drawing the
                    // discarded object.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track index wins over the play-first flag; both are cleared so each
                // request plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn here because the mode fallback can now read the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Monitors the state of the bound {@link com.prisalix.AudioCacheService}. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Selects audio_cache.dat first and then merges this screen's Audio549010_cache.dat into
        // it; the task's activity is set before execute because doInBackground reads it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sbinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sbinder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio549010_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio549010.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Updates the seek bar, times, title and play buttons from the service state.
     * If this playlist is not the service's current one, resets the controls.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this playlist with a track, it sets the bar range to the
            // duration, shows position and total, fills the title only when none or the no-track
            // message is shown, and starts the progress loop if playing.
            if ((audioService != null) && isCurrentPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeStr;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    // A duration of -1 shows as 0:00, even though setMax above received the raw
                    // value.
                    int duration = audioService.getDuration();
                    timeStr = "0:00";

                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeStr);
                    if (audioService.isPlaying()) {
                        // Playing, so schedule updates of the seek bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each refresh; it seeks only on user drags and only when the service
                // is still on this playlist, although the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {}
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Clear the seekBar or it shows the previous track's state
                seekBar.setEnabled(false);
                // Zeroes the bar, buttons, times and title and stops the blink, so a stale track's
                // state never lingers.
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * A {@link BroadcastReceiver} for notifications
     * from the {@link com.prisalix.SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone results arrive here, but neither action has any effect yet.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True while the track-info dialog is open; its button and cancel listeners clear it, and
     * onCreate reloads the playlist at once when it was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2) and filled by onPrepareDialog(2).
     */
    View trackInfoView;

    /**
     * Returns the saved repeat mode, or else the playlist's or the service's.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // readSavedRepeatMode returns non-null whenever a preferences object exists, with OFF when
        // nothing is stored, so the playlist and service fallbacks apply only when no preferences
        // object is returned.
        Playlist.RepeatMode result = readSavedRepeatMode();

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
     * Returns the saved shuffle mode, or else the playlist's or the service's.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode result = readSavedShuffleMode();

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
     * Stored values come from mode.name() in setRepeatMode, so they round-trip; a string that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        return (settings != null)
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads the "PLAYLIST_MODE" key written by setShuffleMode; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        return (settings != null)
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Changes the shuffle mode of the playlists, updates the
     * shuffle indicator, saves the mode and shows {@code toastMessage}.
     * @param mode the new ShuffleMode to use.
     * @param toastMessage the toast message to display. Set to null to show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Switching to SHUFFLE reorders the local list; the service's list is shuffled only when
        // hasSameOrder finds the orders differ, or when there is no local list to compare.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // commit() writes synchronously, so the new mode is on disk before any later read in this
        // method chain.
        updateShuffleIcon(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the image and tint of the Shuffle indicator. This does NOT change the shuffle
     * mode; it only updates the image.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and takes the accent tint; SEQUENTIAL and any other
        // value reset the drawable and take the secondary tint.
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
            }
            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then the local playlist, the icon and preferences, and
     * shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the image and tint of the Repeat indicator. Does NOT change the repeat mode
     * (only the image).
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS both end with the accent tint, because the colorPrimary filter
        // set for ALL_TRACKS is replaced by the final setColorFilter; only the drawable tells them
        // apart.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        int tint;

        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(tint);
                    tint = accentColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
            }
            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Displays a {@link android.widget.Toast Toast} for a short duration. If a toast
     * was already created, then it is reused.
     */
    private Toast toast = null;
    /**
     * One Toast instance is created with empty text and reused, with the new text set before each
     * show.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences and defaults to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION); with a
     * playlist present it also stores the player state name and current index.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The first call creates the adapter with this screen as context, click listener and
     * context-menu listener; later calls only swap its playlist. Autoplay runs only when the
     * service is stopped or paused on another playlist; either way the request is consumed.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio549010));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        // Paused on another playlist, so play this track
                        (audioService.isPaused() && !currentPlaylist)) {
                    // Example: the service is paused on this same playlist, so the user's paused
                    // track is kept and autoPlayTrack is cleared without playing.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        // Paused on another playlist, so play the first track
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True between the cache service's connect callback and its unbind in onStop or its
     * disconnect.
     */
    private boolean cacheBound;

    /** The {@link com.prisalix.AudioCacheService Audio Cache Service} keeps
     * track of the status and pathnames of files in the cache, and performs the
     * background work of downloading and deleting them. */
    private AudioCacheService cacheService;

    private AudioCacheApi cacheBinding;

    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start off, and sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Counts a device as having a radio unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having one.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first, then stops if the adapter has no item at that position.
     * With a service it hands over the playlist and sends the play action with the index; without
     * a bound connection the same intent is used to bind. With no service nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio549010.this, audioService.getClass());
            intent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
            final int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);

        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        if (ringtoneEnabled && hasPhoneRadio()) {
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

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int titleId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(titleId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        int titleId = 0;

        switch (groupId) {
            // Groups 1 to 3 first need WRITE_SETTINGS, then storage permission; both steps carry
            // the group and position forward.
            case 1: // RINGTONE
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // NOTIFICATION
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // ALARM
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // SHARE
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareText = formatTrackTitle(trackItem);

                            // With no usable title, the share text names the app instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            titleId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        titleId = R.string.error_no_playlist;
                    }
                    // A titleId of 0 means no error; otherwise the matching error toast is shown
                    // and nothing is shared.
                    if (titleId != 0) {
                        Toast.makeText(this, titleId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // VIEW TRACK INFO
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // onPrepareDialog fetches the info and shows it
                        trackInfoItem = track;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11: // DOWNLOAD AND PLAY
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable, non-live tracks qualify. The PLAY intent is wrapped in a
                    // PendingIntent with a fresh IdGenerator request code, because with flags 0 an
                    // equal intent and code would return an existing PendingIntent.
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist plist = playlist;
                        String trackTitle = track.title;
                        Intent intent = new Intent("com.prisalix.audio.action.PLAY", null, Audio549010.this,
                            AudioService.class);
                        intent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
                        intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            intent.putExtra("com.prisalix.extra.PLAYLIST_ID", plist.id);
                        }
                        intent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio549010_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.prisalix.extra.TITLE", trackTitle);
                        }
                        // The playlist load intent travels with the play intent as its own
                        // PendingIntent.
                        Intent playlistLoadIntent = Audio549010_PlaylistManager
                            .createLoadIntent(this, "Audio549010_playlist.json");
                        intent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                playlistLoadIntent,
                                0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // The bound cache service is used when present; otherwise a DOWNLOAD
                            // intent carries the URI and the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, autoplayIntent);
                            } else {
                                // Use the service intent when the binding is unavailable.
                                intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisalix.extra.FROM_URI",
                                    track.uri);
                                intent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // QUEUE DOWNLOAD
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Queues a download without autoplay, either directly through the bound
                    // service or through a DOWNLOAD intent with AUTOPLAY false.
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            // Use the service intent when the binding is unavailable.
                            Intent intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prisalix.extra.FROM_URI",
                                    item2.uri);
                            intent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14: // PLAY
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // PAUSE
                // Pause acts only when this playlist is the service's and the clicked row is its
                // current index. Example: the service plays row 2 and row 5 is long-pressed, so
                // nothing happens.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentPlaylist = currentPlaylist && playlist.isCurrentIndex(position);

                    if (currentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // STOP
                // Stop uses the same row and playlist test as pause.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentPlaylist = currentPlaylist && playlist.isCurrentIndex(position);

                    if (currentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // RESET
                // For the current track it seeks to 0 and resets saved progress; for other rows
                // only the saved progress resets, and this needs the cache service. The list
                // repaints only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentPlaylist = currentPlaylist && playlist.isCurrentIndex(position);
                    boolean needRepaint = false;

                    if (currentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(position), 0);
                        }
                        needRepaint = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(position), 0);
                            needRepaint = true;
                        }
                    }
                    if (needRepaint) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
               break;
            case 13: // CANCEL
                // Cancel works only through the bound cache service; it has no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 19: // DELETE
                // Delete falls back to a DELETE intent when the cache service is not bound.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            // Use the service intent when the binding is unavailable.
                            Intent intent = new Intent("com.prisalix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prisalix.extra.FROM_URI",
                                    item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true even when its conditions stopped the action.
        return true;
    }

    /**
     * Hands {@code playlist} to the service, keeping the service's current
     * track and state when the service holds the same playlist.
     * @param playlist the activity's playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // The parameter shadows the field, and the match test uses the field. When the service's
        // list does not match and is another playlist, this returns without any handoff; when it
        // is the same playlist, the service's current track is found in the new list by index,
        // then item, then URI, and the player state is copied before the handoff.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but its current item is track X, now at
                    // position 5 in the reloaded list; indexOf finds 5 and the new list points
                    // there.
                    if ((i == -1) || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        // The service's index doesn't match its current track,
                        // so look the track up in the new playlist.
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            i = playlist.indexOf(lastItem);
                            if (i == -1) {
                                i = playlist.indexOfUri(lastItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (playlist.isValidIndex(i)) {
                        playlist.setCurrentIndex(i);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /** Returns true if the cached file for {@code fileName} exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // False for a missing cache service, a null or empty file name, or a file that does not
        // exist at the service's path.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles each playlist item's cache entry with the file system and the service's playback
     * state off the main thread, and repaints the list if anything changed; onStop cancels it, and
     * each item checks for cancellation.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads its fields.
         */
        Audio549010 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist plist = activity.playlist;
            boolean result = false;

            if ((plist != null) && (activity.cacheService != null)) {
                // Caching and download permissions are read once for the whole pass.
                boolean cachingEnabled = NetworkUtils.canUseCache();
                boolean downloadingEnabled = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrent = plist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item matches no track, so no row
                    // is treated as current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = plist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = plist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // An entry marked cached loses that mark when caching is off or
                                // the file is gone.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // The cached file was deleted
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when downloads are allowed,
                                // skipping live and non-downloadable tracks; entries left in
                                // PLAYING or STREAMING that are not the service's current track
                                // are reset to STOPPED.
                                if (downloadingEnabled &&
                                        (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                        && (!isCurrent || !isCurrentItem)) {
                                    // Only the service's current track can be playing.
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; any other service state leaves the
                            // status as it is.
                            if (isCurrent && isCurrentItem) {
                                // Match the state the AudioService has
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file state is reconciled; continue skips unchanged
                    // entries, so result turns true only on a real change.
                    int count = plist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = plist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The cached file was deleted
                                    activity.cacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Repaints only for a finished, uncancelled run that changed something.
            if (!isCancelled() && changed && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Held so onStop can cancel a running reconcile.
     */
    private CacheSyncTask cacheTask;

    /**
     * True from the bind call until onStop unbinds, and blocks duplicate binds while a connection
     * is pending.
     */
    private boolean bindRequested = false;

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped,
     * and false with no service or playlist.
     */
    private boolean isCurrentPlaying() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * On API 23 and later this asks Settings.System.canWrite; earlier versions always return true.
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
     * A named preferences file for modes, separate from getPreferences, which holds the list
     * position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The blink phase; each tick shows or hides the time view and flips it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Blinks the current time view while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Toggles only when the time view has been found; the timing comes from Blinker.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stops the blink and forces the time view visible, so a stop during the hidden phase never
     * leaves it hidden; nothing happens while the view is unknown.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio549010.this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio549010.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio549010.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaying is true only with a non-null service, so audioService is set here.
            if (isCurrentPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Audio549010.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio549010.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // Example: a remote track "Song" plays, so the text is the listening_to message
                // with "Song", a space, then its URI; with no service track, the current playlist
                // item is formatted instead.
                String title = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(
                                    R.string.no_track))) {
                        title = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = formatTrackTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
            }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio549010.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The scroll is saved first so refreshList can restore it after the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                result = false;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Publishes a skeleton playlist with name, source and modes but no tracks, then asks the
     * manager to expand the resource arrays, save the result and broadcast PLAYLIST_EXPANDED; the
     * spinner starts last.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prisalix.Audio549010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio549010_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio549010/playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio549010_PlaylistManager.setCurrentPlaylist(
                expander.build());
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549010_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549010_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549010_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549010_track_types);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549010_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With the menu item present it calls MenuItemCompat.b on it and clears the pending flag;
     * otherwise the flag defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start it in onCreateOptionsMenu() later
            refreshAnimating = true;
        }
    }

    /**
     * Calls MenuItemCompat.a when the item exists and clears the pending flag either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = shuffleSubMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The display rotation at creation time.
     */
    private int rotation = -1;

    /**
     * Start values until applyThemeColors replaces them.
     */
    private int accentColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Set only from a toolbar swatch that supplies a status bar color.
     */
    private int toolbarColor;

    /**
     * Applies the toolbar theme colors to the player controls.
     * @param selectedToolbarHslTextColor the accent color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int selectedToolbarHslTextColor) {
        // -1 takes the accent from the toolbar theme's primary text color, keeping the old accent
        // when there is no toolbar theme; opaque white also equals -1, so it cannot be passed as
        // an explicit color. Secondary derives from the accent and tints shuffle and repeat, while
        // the accent tints the rest.
        if (selectedToolbarHslTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themed = ThemeUtils.getThemedContext(this, toolbarThemeId);
                selectedToolbarHslTextColor = ThemeUtils.getPrimaryTextColor(themed);
                accentColor = selectedToolbarHslTextColor;
            }
        } else {
            accentColor = selectedToolbarHslTextColor;
        }

        secondaryColor = accentColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themed = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themed, accentColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Starts the SetRingtoneService for the track at {@code position}.
     * @param position The position in the playlist
     * @param type The desired type: {@code RingtoneManager.TYPE_RINGTONE},
     * {@code RingtoneManager.TYPE_NOTIFICATION}, or {@code TYPE_ALARM}
     */
    private void setRingtoneFromTrack(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // a phone radio for ringtones; each failure shows a toast, and success starts
        // SetRingtoneService with the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String formatTrackTitle(AudioItem item) {
        String title = "";

        // Add album, artist and year in parentheses, but only when present.
        if ((item != null) && (item.title != null)
                && (item.title.length() > 0)) {
            // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
            // 1999)"; a remote item appends a space and its URI; an item without a title falls
            // back to its URI, and everything is wrapped in listening_to.
            title = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null)
                    && (album.length() > 0);
            boolean hasArtist = (artist != null)
                    && (artist.length() > 0);
            boolean hasYear = (year != null)
                    && (year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (hasArtist) {
                        title += ", " + artist;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += ' ';
                }
                title += item.uri;
            }
        } else {
            if ((item != null) && (item.uri != null)
                    && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The no-argument constructor binds to the creating thread's looper, so posted runnables run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The one running track-info task; cleared when it reports, and cancelled by dialog cancel or
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Volatile so a write from another thread is visible here; a live stream whose URI equals it
     * skips the metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * Non-null while a fetch is pending; it is saved as a Parcelable and reopens the progress
     * state after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * May be called from any thread: it clears the task and item at once, then on the main thread
     * removes the progress dialog, fills the info fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Metadata that is neither null nor the empty() object (compared by reference) adds the song
     * title after two line breaks and builds lines for status, listeners, peak, maximum and
     * bitrate; otherwise only title and description are set. Artist, album and year are blanked so
     * their rows hide.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String metadataTitle = "";
        String metadataInfo = "";

        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String sep = System.getProperty("line.separator");

            metadataTitle = item.title;
            if (metadata.getSongTitle().length() > 0) {
                metadataTitle += sep + sep + metadata.getSongTitle();
            }
            metadataInfo =
                    getString((metadata.status == 0)
                        ? R.string.metadata_status_offline
                        : R.string.metadata_status_online)
                    + sep +
                    getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners)
                    + sep +
                    getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners)
                    + sep +
                    getString(R.string.metadata_max_listeners,
                        metadata.maxListeners)
                    + sep +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            metadataTitle = item.title;
            metadataInfo = "";
        }
        // Shown by showDialog(2) via onPrepareDialog
        trackInfoTitle = metadataTitle;
        trackInfoShoutcast = metadataInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null id or one equal to lastBadHtml. Example: lastBadHtml is "u1", so "u1" gives
     * false and "u2" gives true.
     */
    private boolean isNewHtml(String uniqueId) {
        return ((uniqueId != null) &&
            !(uniqueId.equals(lastBadHtml)));
    }

    // The track-info helpers of dialog 3; a screen that extends this one hands its own.
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // Each factory builds this screen's helper bound to the activity and, where given, the
        // item.
        return new Audio549010MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549010TrackInfoCallback(this, item);
    }

    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new Audio549010ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new Audio549010ErrorRunnable(this);
    }

    // The helpers' steps: the request is over (no task to cancel, no pending item), and the
    // description starts at its top.
    void updateTrackInfoPlaylistName() {
        infoTask = null;
    }

    void notifyLockScreenChanged() {
        trackInfoItem = null;
    }

    void readLasted() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Filled by applyTrackMetadata or restored state, and read by onPrepareDialog(2); an empty or
     * null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved from the scroll view in onSaveInstanceState and reapplied after layout in
     * onPrepareDialog(2).
     */
    int trackInfoScrollY;

    /**
     * Asks the user for the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}
     * permission if needed before setting a ringtone sound.
     * @param type The menu group: 1 ringtone, 2 notification, 3 alarm
     * @param position The position in the playlist
     */
    private void checkStoragePermission(final int type, final int position) {

        // The menu group goes into pendingPermissionRequest and the position into
        // pendingPermissionType, and onRequestPermissionsResult reads them back.
        pendingPermissionRequest = type;
        pendingPermissionType = position;

        // When permission is missing, either a rationale dialog asks first, its positive button
        // requesting with the group as request code, or the request goes out directly; the group
        // doubles as request code so the result maps back to the sound type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio549010.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // onRequestPermissionsResult() is called back whether granted or not.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Already granted: groups 1, 2 and 3 map to ringtone, notification and alarm, and
                // the pending fields clear immediately.
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * The menu group of the ringtone sound that waits for a permission.
     */
    private int pendingPermissionRequest = -1;

    /**
     * The position in the playlist that waits for a permission.
     */
    private int pendingPermissionType = -1;

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when the dialog was dismissed or its view was never inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View dtv = trackInfoView.findViewById(R.id.artist_heading);
                View lv = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (dtv != null) {
                        dtv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dtv != null) {
                        dtv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                dtv = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (dtv != null) {
                        dtv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dtv != null) {
                        dtv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                dtv = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (dtv != null) {
                        dtv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dtv != null) {
                        dtv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                dtv = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (dtv != null) {
                        dtv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dtv != null) {
                        dtv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                dtv = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (dtv != null) {
                        dtv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if ((scrollView != null)) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (dtv != null) {
                        dtv.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams fetch server metadata unless their URI equals lastBadHtml, which
                // shows empty metadata instead. Assets open a file descriptor for AssetInfoTask,
                // and other tracks go to StreamInfoTask by URI. A missing item posts the error
                // runnable.
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isNewHtml(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            MetadataFetchTask.Listener listener = newMetadataListener(infoItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, TrackMetadata.empty());
                        }
                        break;
                    }
                    trackInfoItem = infoItem;
                    TrackInfoCallback tagsListener = newTrackInfoCallback(infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        infoTask = assetTask;
                        try {
                            String fileName = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = ((folder != null) && !"".equals(folder))
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A failed open clears the task and item and posts the empty-info
                            // runnable, so the progress dialog does not wait forever.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(newEmptyTrackInfoRunnable(infoItem));
                            }
                        }
                        break;
                    }
                    StreamInfoTask urlTask = new StreamInfoTask(tagsListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{infoItem.uri});
                } else {
                    if (handler != null) {
                        handler.post(newTrackInfoErrorRunnable());
                    }
                }
                break;
        }
    }

    /**
     * Handles the result of the storage permission request for setting a ringtone sound.
     * @param requestCode The menu group: 1 ringtone, 2 notification, 3 alarm
     * @param permissions The requested permissions
     * @param grantResults The grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Request codes 1 to 3 are the menu groups, and the stored position picks the track; an
        // empty grantResults array counts as denied. The pending fields clear after every code,
        // including those passed to the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingPermissionType,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingPermissionType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingPermissionType,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * True from the audio service's connect callback until onStop unbinds it or the service
     * disconnects.
     */
    private boolean serviceBound = false;

    /**
     * Asks the user to give the WRITE_SETTINGS permission in the system settings.
     * @param type The menu group: 1 ringtone, 2 notification, 3 alarm
     * @param position The position in the playlist
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // Keeps the group and position while the user visits system settings; the positive button
        // opens the write-settings screen for this package with request code 50, and other choices
        // clear the pending values.
        pendingPermissionRequest = type;
        pendingPermissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prisalix"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onButtonClickedListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One listener is passed to two builder calls and the cancel listener is attached; callers
        // tell the buttons apart by BUTTON_POSITIVE and BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this)
            .b(message)
            .a(onButtonClickedListener)
            .b(onButtonClickedListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; the decision rests on
        // canWriteSettings, not resultCode, and a grant continues to the storage step only while
        // both pending values are set.
        if (requestCode == 50) {
            boolean hasWriteSettings = canWriteSettings();

            if (hasWriteSettings) {
                // Try again.
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
