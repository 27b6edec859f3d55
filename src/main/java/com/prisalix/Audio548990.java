/*
 * Shows one playlist of audio tracks in a RecyclerView under a control bar and plays them through
 * a bound AudioService, which it drives with play, pause, stop, next and previous intents. The
 * playlist comes straight from string-array resources or, when those need expanding, from
 * Audio548990_PlaylistManager, whose results return as local broadcasts. A bound AudioCacheService
 * holds per-track download state, which CacheSyncTask reconciles in the background with files on
 * disk. onStart binds both services and registers three receivers; onStop saves the playlist,
 * unbinds and unregisters them. Context-menu actions download tracks, fetch track info into a
 * dialog, or set a track as a system sound after permission checks.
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
 * Serves as the click listener for the control-bar buttons wired in onCreate, and as the
 * item-click and context-menu listener of the PlaylistAdapter that refreshPlaylistView installs,
 * so row taps arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio548990 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    //--------------------------------------------------------------------------------------------------
    // Constants
    
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog ids go through the managed showDialog and removeDialog calls: onCreateDialog
     * builds each dialog once, and onPrepareDialog runs every time it is shown. The progress
     * dialog starts the info fetch, and the info dialog displays what the fetch produced.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Request codes for the storage-permission request; each maps to one RingtoneManager type,
     * both in setSoundWithPermission when permission is already held and in
     * onRequestPermissionsResult after the user answers.
     */
    private static final int PERMISSION_WRITE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    
    /**
     * 1000 * 60 * 60 * 24 gives 86,400,000 ms, well inside int range; it is widened to long when
     * passed to loadPlaylistIfStale, and onCreate passes 0 instead when a track-info dialog has to
     * be restored.
     */
    private static final int LOAD_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // 24 hours

    private static boolean firstStart = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    
    //--------------------------------------------------------------------------------------------------
    // Other variables
    
    int themeIndex = -1;    
    /**
     * The pending pair survives the asynchronous round trips through the confirm dialog, the
     * system write-settings screen and the permission prompt; -1 in either means nothing is
     * pending. Despite its name, the type holds the playlist position chosen in the context menu,
     * and both values are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarColors overwrites it once a theme color or toolbar swatch
     * is known, and secondaryColor is derived from it there.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1; it becomes the
     * background of the music-controls layout.
     */
    private int toolbarColor;
            
    // Variables that are changed during the lifetime of this activity
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call between the bind request and onServiceConnected;
     * onStart and playTrack both check it, and onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Each of these flags gates both the matching context-menu entry in onCreateItemContextMenu
     * and the matching case in onContextItemSelected, so the action cannot run without its entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed;
     * shareAllowed governs only the per-track share entry.
     */
    private boolean shareMenuAllowed = true;
    /**
     * Read by the blinker before it is toggled, so the visibility applied on each tick is the
     * opposite of what the next tick applies.
     */
    private boolean titleVisible = false;    
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the UI shows. It may be swapped for the service's own instance in
     * onServiceConnected when both describe the same playlist, or replaced by the manager's result
     * in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * A fresh task is created on each cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheServiceHolder;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Created with the activity, on the main thread, so runnables posted from task callbacks in
     * showTrackInfo and onPrepareDialog run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across re-creation and compared against the no-track placeholder to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, and is null when
     * needRefreshAction is false; startRefreshAnimation falls back to startProgressWhenReady while
     * it is null.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Set when an animation was requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is found, and it is saved across re-creation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    
    /**
     * True when the track resources contain entries that Playlist.isExpandable reports as needing
     * expansion; such playlists are loaded, expanded and saved through the manager instead of
     * being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * it is cleared after one use. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    /**
     * A track index taken from the launching intent on a fresh start only; -1 means none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, whichever sees both the
     * playlist and the service first.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    
    // Blinks the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });
    
    //--------------------------------------------------------------------------------------------------
    // Setup
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the label then reads 0:00.
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * The binder carries a reference to the service rather than the service itself, so the result
     * of get() can be null; every use below checks audioService first.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /** Called when the service is connected. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            
            // Runs before the playlist handover, so the UI first reflects what the service is
            // already doing; isCurrentPlaylistPlaying decides whether that state belongs to this
            // screen.
            refreshPlaybackUi();
            
            // Start blinking if it's paused.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // Handover rules: if the service holds a non-empty playlist that is the same as ours,
            // this activity adopts the service's instance so both share one current index and
            // order; if the service holds none or an empty one, ours is given to it. If the
            // service is playing a different playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only take over the service's playlist if it is the same as ours.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The retry count is reset and auto-play is turned off every time the
                        // playlist is handed over. The same pair appears at every other handover
                        // in this file.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Make sure the player knows that this is our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A launch-time track index wins over the generic auto-play of track 0; both flags
                // are cleared so the request plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are refreshed last, because getShuffleMode and getRepeatMode can now
            // fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * Runs on every cache-service connection, so each rebind in onStart merges the files again and
     * starts a new reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Called when the service is connected. */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            
            // The order matters. The target file must be selected before mergeFile folds the
            // per-activity file into it.
            cacheService.selectFile("audio_cache.dat");
            
            cacheService.mergeFile("Audio548990_cache.dat");
            // The task starts after the merge, so it reconciles the merged entries; the activity
            // reference is set before execute because doInBackground reads the activity's fields.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio548990.this;
            cacheTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flags are reset here; cacheService keeps its old reference after a
            // disconnect.
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };
    
    //--------------------------------------------------------------------------------------------------
    // General UI helpers
    
    //------------------------------------
    // Playlist helpers
    
    private void refreshPlaylistView() {
        // On the first call, installs an adapter with this activity as all three listeners; later
        // calls only swap in the current playlist, so scroll position and listeners are kept. A
        // pending auto-play then starts only if the service is stopped, or paused on a different
        // playlist, so a paused track of this same playlist is not restarted.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio548990));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack = 3 and the service paused on this playlist; the track is not
            // played, but autoPlayTrack still drops to -1, so the request is not retried later.
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more is done.
                if (!pendingAutoPlay)
                    return;
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (an empty list, for
     * instance), plus the playlist's player state and current index, in this activity's private
     * preferences. commit writes synchronously, so the values exist before onPause returns or
     * before an expansion replaces the list.
     */
    private void saveListIndex() {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", index);
                if (playlist != null) {
                    e.putString("playerState", playlist.playerState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }
    
    /**
     * Scrolls back to the saved row, or to row 0 when none was saved; it runs after each adapter
     * update in refreshPlaylistView.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }
    
    //------------------------------------
    // Long running work
    
    private void expandPlaylist() {
        // The builder is handed to the manager through its static setCurrentPlaylist before
        // startService, so the service sees this playlist's name, modes and owner when the intent
        // arrives; the track resources travel as resource ids. The result returns as
        // PLAYLIST_EXPANDED, whose handler stops the refresh animation started here.
        Intent intent = new Intent("com.prisalix.Audio548990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548990_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio548990/playlist_27";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio548990_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548990_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548990_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548990_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548990_track_types);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548990_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist subject to the given age limit. The
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // PlaylistManagerReceiver expand the playlist from resources.
        Intent intent = new Intent("com.prisalix.Audio548990.PlaylistManager.action.LOAD", null, this, Audio548990_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548990_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    //------------------------------------
    // Track info
    
    // Track info dialog 
    String trackInfoTitle;
    /**
     * These fields hold the dialog's content apart from the dialog itself, so onSaveInstanceState
     * can store them and onPrepareDialog can re-apply them after re-creation. setTrackInfo fills
     * them; trackInfoScrollY restores the description's scroll offset.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    View trackInfoView;
    boolean showingTrackInfo;
    // The item whose track info is currently being retrieved.
    AudioItem pendingItem;
    /**
     * Holds whichever fetch is running (metadata, asset or stream info) so it can be cancelled
     * when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    // The last stream address whose metadata could not be read.
    volatile String lastBadHtml;

    //------------------------------------
    // I/O
    
    private boolean isNewHtml(String html) {
        // A null address is never new; otherwise the address is new unless it equals the one
        // recorded in lastBadHtml. Example: with lastBadHtml set to an address, the same address
        // returns false and onPrepareDialog shows empty metadata instead of fetching again.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise the service
        // maps the name to a path and the file's presence on disk decides. CacheSyncTask calls it
        // from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    
    //------------------------------------
    // Permission helpers

    private void requestWriteSettingsPermission(int requestCode, int type) {
        // Step one of setting a sound on devices that restrict system-settings writes. The request
        // is remembered, the user confirms, and the system manage-write-settings screen opens for
        // this package; onActivityResult with code 50 then continues with setSoundWithPermission.
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // The default label shares the negative case, so any button other than
                    // positive abandons the request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prisalix"));
                        // 50 is the request code matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                }
                
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }
    
    /**
     * Step two: checks the storage permission. If it is missing, the request goes to the system
     * prompt, preceded by an explanation when ActivityCompat asks for one, and
     * onRequestPermissionsResult finishes with the remembered position. If it is held, the code is
     * mapped straight to a RingtoneManager type and the pending pair is cleared.
     */
    private void setSoundWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, because the click
                                // arrives later; it still holds the requestCode stored on entry
                                // unless another request replaced it.
                                ActivityCompat.requestPermissions(Audio548990.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already have the permission
            switch (requestCode) {
                // An unknown code does nothing, but the pending pair is still cleared below.
                default:
                    break;
                case PERMISSION_WRITE:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    
    //------------------------------------
    // Audio and service
    
    private void playTrack(int index) {
        // The current index is set first so the playlist the service receives already points at
        // the chosen track. The item is looked up through the adapter, so nothing plays before
        // refreshPlaylistView has installed one; without a service nothing is sent either.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                // The service needs to know what playlist our activity UI uses.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached title view makes refreshPlaybackUi's title test pass, so the
                // new track's now-playing text replaces any error text.
                trackTitleView = null;
                if (!serviceBound){
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else
                    refreshPlaybackUi();
            }
        }
    }
    
    /**
     * index is a playlist position and type must be one of the three RingtoneManager types,
     * because getSoundTypeLabel throws IllegalArgumentException for others. Checks run in order:
     * external storage mounted, playlist present, valid index, not a live stream, telephony for
     * ringtones. SetRingtoneService then gets the item, its folder and the type.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null) {
                // Don't allow a live stream to be set as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, "" +
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeLabel(type)),
                                    Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones can't be set on devices without telephony.
                if (!hasTelephony() &&
                    type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                    "com.prisalix.SetRingtoneService.AUDIO_ITEM",
                    item);
                intent.putExtra(
                    "com.prisalix.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                intent.putExtra(
                    "com.prisalix.SetRingtoneService.RINGTONE_TYPE",
                    type);
                startService(intent);
            } else 
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else 
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        
    }
    
    //------------------------------------
    // Playback UI
    
    /** Updates all track-status and indicator elements of the playback UI. */ 
    private void refreshPlaybackUi() { 
        // The seek bar is looked up on every call, since onStop drops it; without one in the
        // layout nothing else is updated. When the service holds this playlist the bar, times,
        // title, seek listener and buttons follow the service. Otherwise everything returns to the
        // idle state and the rows are redrawn to drop any playing marker.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is the service's duration, in the same unit as getCurrentPosition,
                // so progress values map straight onto the bar.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no status exists, or the
                // status is the no-track placeholder, so an error message from the ERROR broadcast
                // stays until playTrack clears the cached view.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration(); 
                // An unknown duration (-1) is shown as 0:00.
                if (totalTime != -1)
                    setTotalTimeText(TimeFormatter.format(totalTime));
                else
                    setTotalTimeText("0:00");
                // Update the seekbar once a second while music is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                
            } else
                seekBar.setProgress(0);
            
            // Seek based on the user's input
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (audioService == null){
                        return;
                    }
                    // Only drags by the user seek; the setProgress calls made elsewhere arrive
                    // with fromUser false and so do not feed back into seekTo. The time label
                    // follows the thumb even when another playlist took over.
                    if (fromUser){
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            }); 
            
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            // Redraws the rows so none keeps a playing marker after the service left this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The playlist is handed to the manager statically before the SAVE intent starts it, the same
     * pattern expandPlaylist uses. onStop calls this for expandable playlists, and
     * PlaylistManagerReceiver calls it after a load.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.prisalix.Audio548990.PlaylistManager.action.SAVE", null, this, Audio548990_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548990_playlist.json");
        Audio548990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void setCurrentTimeText(String timeText) {
        // The view is looked up lazily and cached; a failed lookup stays null and is retried on
        // the next call, which matters because onStop clears some cached views.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the text survives in saved state even
        // when the view is absent.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    private void resetTitleBlink() {
        // Only acts once currentTimeView is cached; making the label visible after stopping keeps
        // a paused blink from leaving the time hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing){
        // The playing look is shown only while the service holds this playlist, so another
        // screen's playback leaves the play button visible here. Exactly one of play and pause is
        // visible after each call.
        if (playing && isCurrentPlaylistPlaying())
            playing = true;
        else
            playing = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startRefreshAnimation() {
        // Calls MenuItemCompat.b on the refresh item when it exists; otherwise
        // startProgressWhenReady is set so onCreateOptionsMenu calls this again once the item is
        // found.
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startLater = false;
        } else
            startLater = true;
        startProgressWhenReady = startLater;
    }

    private void stopRefreshAnimation() {
        // Also clears startProgressWhenReady, so a menu created later does not start an animation
        // that is no longer wanted.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        startProgressWhenReady = false;
    }

    //------------------------------------
    // UI colors
    
    private void applyToolbarColors(int defaultColor) {
        // -1 means no color was supplied: the toolbar theme's primary text color becomes the
        // accent, and without that theme attribute the accent keeps its previous value.
        // secondaryColor is derived from the accent when the theme exists, else equals it.
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = defaultColor;
            }
        } else
            accentColor = defaultColor;
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        
        // The accent tints the transport buttons, title and times; the shuffle and repeat
        // indicators start in the secondary color, their off look, and the update methods switch
        // them to the accent when enabled.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Sequential shows the shuffle icon in the secondary color; shuffle keeps the icon and
        // switches to the accent. Any other value is drawn like sequential because default shares
        // that case.
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int enableColor = secondaryColor;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    enableColor = accentColor;
                    break;
            }
            ib.setColorFilter(enableColor, PorterDuff.Mode.SRC_IN);
        }
    }    

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
        // drawn in the secondary color, both enabled modes in the accent, and the color filter
        // applied after the switch is the one that stays.
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int enableColor = secondaryColor;
            switch (mode) {
                default:
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    enableColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    enableColor = accentColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    enableColor = accentColor;
                    break;
            }
            iv.setColorFilter(enableColor, PorterDuff.Mode.SRC_IN);
        }
    }    
    
    //------------------------------------
    // Misc UI
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Callers' listeners switch on the button id, and their cancel listeners clear the pending
        // request when the dialog is dismissed without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
            .b(message)
            .a(listener)
            .b(listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showToast(String text) {
        // Reuses one Toast, so quick repeated toggles replace the text on screen instead of
        // queueing messages; null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
            
    }
    
    //--------------------------------------------------------------------------------------------------
    // Modes
    
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped; most UI updates and all playback broadcasts are filtered through it.
        return audioService != null && 
            playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns null only when the preferences object is null, since a missing
        // key falls back to SEQUENTIAL, so the stored preference normally decides.
        Playlist.ShuffleMode mode = loadShuffleMode();
        
        if (mode == null) {
            // Fall back to the playlist's mode, then the service's, then the default.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }
    
    /**
     * Sets the mode on our playlist and shuffles it, then applies the mode to the service's
     * playlist, shuffling that too unless hasSameOrder reports it already matches ours. Choosing
     * SEQUENTIAL only changes the mode field; nothing is reordered here. The mode is stored under
     * PLAYLIST_MODE in the app-level preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || 
                    !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        
        if (mode == null) {
            // Fall back to the playlist's mode, then the service's, then the default.
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }
    
    /**
     * Unlike shuffle, the service is told through setRepeatMode instead of editing its playlist
     * directly. The mode is stored under REPEAT_MODE in the app-level preferences, so
     * getRepeatMode finds it on the next read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    //--------------------------------------------------------------------------------------------------
    // PlaylistAdapter listener implementation
    
    @Override
    public void onItemClick(int index) {
        // Negative positions, such as the -1 of a row no longer bound, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //-------------------------------
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses an action category as its group id and the row position as its item id;
        // onContextItemSelected decodes both. The track-info entry and the item's title header
        // appear only when the item exists, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_ITEM_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtones can't be set on devices without telephony.
            if (ringtoneAllowed && hasTelephony())
                menu.add(AUDIO_ITEM_CATEGORY_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(AUDIO_ITEM_CATEGORY_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(AUDIO_ITEM_CATEGORY_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(AUDIO_ITEM_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    //--------------------------------------------------------------------------------------------------
    // Andromo hooks
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }
    
    /**
     * Return an XML string array resource identifier that lists the activities that can be 
     * considered parents of the current activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548990_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int mainSwatchColor, int accentColor) {
        // The parameter accentColor shadows the field; it is passed on to applyToolbarColors,
        // where -1 triggers the theme fallback. A main swatch of -1 leaves the controls'
        // background untouched.
        if (mainSwatchColor != -1) {
            toolbarColor = mainSwatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }
    
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    //--------------------------------------------------------------------------------------------------
    // Compatibility
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private SharedPreferences getAppPreferences() {
        // A named file rather than getPreferences, so shuffle and repeat modes live apart from
        // this activity's own preferences, where the list index is kept.
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    private String getSoundTypeLabel(int soundType) {
        // Maps a RingtoneManager type to its display label for the messages in setAsSound; any
        // other value throws IllegalArgumentException.
        String label = null;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
        }
        return label;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // A missing key yields OFF; null is returned only when the preferences object is null.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; null is returned only when the preferences object
            // is null.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false, so setAsSound refuses to
        // copy the file.
        mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 (Build.VERSION_CODES.M) the system grants this ability at install, so true
        // is returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Return true unless the device reports having no phone hardware.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // An absent TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives a freshly loaded playlist to the service while keeping its place. At both call
        // sites `playlist` has already been replaced by newPlaylist, so the match test compares
        // the service's list with the new one. The current index is taken from the service's list
        // when it still points at the playing item, otherwise found in the new list by item and
        // then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Find the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            index = newPlaylist.indexOf(activeItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(activeItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied even when the lists matched and no index
                // was searched for.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    
    //--------------------------------------------------------------------------------------------------
    // Standard activity callbacks and UI implementations 
    
    /**
     * Called when the activity needs to show the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Inflate the menu; this adds items to the action bar if it 
        // is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is forced into the toolbar with its own icon or removed, and the refresh
        // item is kept only for expandable playlists. A refresh animation requested before the
        // menu existed starts now that the item is known.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) 
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, checking the radio entries that match the current shuffle
        // and repeat modes read through getShuffleMode and getRepeatMode.
        MenuItem modeMenuGroup = menu.findItem(R.id.shuffle_mode);
        if (modeMenuGroup != null) {
            SubMenu modeMenu = modeMenuGroup.getSubMenu();
            if (modeMenu != null) {
                MenuItem currentItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    currentItem = modeMenu.findItem(R.id.shuffle_mode_off);
                else
                    currentItem = modeMenu.findItem(R.id.shuffle_mode_on);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }
        
        modeMenuGroup = menu.findItem(R.id.repeat_mode);
        if (modeMenuGroup != null) {
            SubMenu modeMenu = modeMenuGroup.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int whichItem = R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        whichItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = modeMenu.findItem(whichItem);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle entries leave handled false, so super also sees them; the repeat entries
        // count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus the URI of a remote
                // current item; without a service track it uses the playlist's current item;
                // failing both it falls back to the listening_to string with the app name.
                // Example: now-playing "Song" with a remote item gives the listening_to text, a
                // space and the URI.
                String shareText = "";
                AudioItem item2get;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    item2get = audioService.getCurrentItem();
                    if (item2get != null && item2get.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item2get.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    item2get = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(item2get);
                }
                
                if (shareText.length() == 0)
                    shareText = getString(
                        R.string.listening_to, 
                        AppUtils.getAppName(this, themeIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                
                startActivity(intent);
                
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to whichever playlist the service holds, not only this one.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Hands our playlist to the service and plays its current index, or 0 without a
            // playlist. Nothing is sent while the service is unbound, since audioService is then
            // null.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service holds this playlist it moves tracks itself; otherwise only this
            // list's cursor moves and the rows are redrawn, so the next play starts from the new
            // position.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Tapping the indicator toggles between the two shuffle modes and confirms with a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, confirming each step with a toast.
            switch (getRepeatMode()) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the playlist position set in onCreateItemContextMenu, not a resource id.
        final int position = menuItem.getItemId();
        
        // -1 is not a row position, so the item is passed on unchanged.
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        
        // The group id is the action category set in onCreateItemContextMenu.
        switch (menuItem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuItem);
            case AUDIO_ITEM_CATEGORY_START_OFFLINE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && 
                        item.isDownloadable() &&
                        !item.type.isLiveStream()) {
                        // Two PendingIntents are built with separate ids from IdGenerator;
                        // PendingIntents differing only in extras would otherwise match and
                        // replace each other. The play intent targets the downloaded track's
                        // position in this playlist, and the manager prefix tells the service
                        // which manager to use.
                        int requestCode = IdGenerator.next();
                        Playlist parentPlaylist = playlist;
                        String childCaption = item.title;
                        // Intent that makes the AudioService play the track once it is downloaded.
                        Intent trackServiceIntent = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);
                        trackServiceIntent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
                        trackServiceIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                        if (parentPlaylist != null)
                            trackServiceIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", parentPlaylist.id);
                        trackServiceIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio548990_PlaylistManager.getActionPrefix());
                        if (childCaption != null && !childCaption.isEmpty())
                            trackServiceIntent.putExtra("com.prisalix.extra.TITLE", childCaption);
                        
                        // The service uses this to reload the playlist.
                        Intent loadPlaylistIntent = Audio548990_PlaylistManager.createLoadIntent(this, "Audio548990_playlist.json");
                        PendingIntent reloadPlaylist = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        trackServiceIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT", reloadPlaylist);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, trackServiceIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service receives the download with the completion
                            // intent; otherwise the service is started with a DOWNLOAD intent
                            // carrying the same pending intent and AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(
                                    item.uri, 
                                    false, 
                                    true,
                                    pendingIntent
                                    );
                            } else {
                                Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case AUDIO_ITEM_CATEGORY_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case AUDIO_ITEM_CATEGORY_PRECACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Precaching downloads without autoplay; it uses the bound service when
                    // present and a DOWNLOAD intent with AUTOPLAY false otherwise.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case AUDIO_ITEM_CATEGORY_CANCEL_PRECACHE:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            case AUDIO_ITEM_CATEGORY_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds; auto-play is disabled first.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case AUDIO_ITEM_CATEGORY_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case AUDIO_ITEM_CATEGORY_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    // The current track is also sought back to the start; for any track the stored
                    // progress is reset to 0 through the cache service, and the rows are redrawn
                    // to show it.
                    boolean showNewPosition = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getItemUri(position), 0);
                        showNewPosition = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUri(position), 0);
                        showNewPosition = true;
                    }
                    if (showNewPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case AUDIO_ITEM_CATEGORY_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deletion uses the bound cache service when present and a DELETE intent
                        // otherwise.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(item.uri);
                        else {
                            Intent deleteIntent = new Intent("com.prisalix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                            
                    }
                }
                break;
            case AUDIO_ITEM_CATEGORY_START_TRACK:
            case AUDIO_ITEM_CATEGORY_RESUME_TRACK:
                // Start and resume share one path; playTrack decides nothing between them.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case AUDIO_ITEM_CATEGORY_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings ability is checked first; the position travels as the pending
                    // type until the sound is finally set.
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_WRITE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_WRITE, position);
                }
                break;
            case AUDIO_ITEM_CATEGORY_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                }
                break;
            case AUDIO_ITEM_CATEGORY_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(PERMISSION_ALARM, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                }
                break;
            case AUDIO_ITEM_CATEGORY_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The per-item share uses the same text builder as the toolbar share,
                            // falling back to the app name when the text is empty.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(
                                    R.string.listening_to, 
                                    AppUtils.getAppName(this, themeIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
    
                        } else 
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else 
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
        }
        // Returns true for every category reached here, including when the action found nothing to
        // do.
        return true;
    }

    /**
     * Builds the share text: the title with artist, album and year in parentheses where present,
     * the URI appended for remote items, or only the URI when there is no title. Examples: "T"
     * with artist "A" and year "Y" gives "T (A, Y)"; album "B" alone gives "T (B)"; year alone
     * gives "T (Y)". The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum)
                            details += ", " + album;
                        if (haveYear)
                            details += ", " + year;
                    } else if (!haveAlbum) {
                        if (haveYear)
                            details += year;
                    } else {
                        details += album;
                        if (haveYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                if (item.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Used both as menu group ids and as switch cases in onContextItemSelected, so each must stay
     * a distinct compile-time constant; the values shown are all different.
     */
    private static final int AUDIO_ITEM_CATEGORY_TRACK_INFO = 6;
    private static final int AUDIO_ITEM_CATEGORY_START_OFFLINE_DOWNLOAD = 11;
    private static final int AUDIO_ITEM_CATEGORY_PAUSE_TRACK = 16;
    private static final int AUDIO_ITEM_CATEGORY_STOP_TRACK = 17;
    private static final int AUDIO_ITEM_CATEGORY_RESET_TRACK = 18;
    private static final int AUDIO_ITEM_CATEGORY_PRECACHE = 12;
    private static final int AUDIO_ITEM_CATEGORY_CANCEL_PRECACHE = 13;
    private static final int AUDIO_ITEM_CATEGORY_START_TRACK = 14;
    private static final int AUDIO_ITEM_CATEGORY_RESUME_TRACK = 15;
    
    private static final int AUDIO_ITEM_CATEGORY_DELETE_TRACK = 19;
    
    private static final int AUDIO_ITEM_CATEGORY_SHARE = 4;
    private static final int AUDIO_ITEM_CATEGORY_SET_ALARM_SOUND = 3;
    private static final int AUDIO_ITEM_CATEGORY_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_ITEM_CATEGORY_SET_RINGTONE = 1;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog's cancel listener stops the running fetch and removes the dialog, so
        // the next showDialog builds a new one; with no task running it does nothing. The info
        // dialog keeps its inflated view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState, and both its button and cancel clear showingTrackInfo.
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        }

        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the info dialog's content is re-applied from the fields
        // each time, including after re-creation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO:
                // Returns early unless showTrackInfo or onCreate has marked the dialog as showing
                // and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by a placeholder string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) hides
                // its heading, divider and text together when its value is null or empty.
                // setTrackInfo sets artist, album and year to empty strings, so those sections
                // stay hidden for information it builds.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll applies after the dialog's layout pass;
                        // trackInfoScrollY is 0 for fresh info or the value restored from saved
                        // state.
                        if (scrollView != null)
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                } 
                            });
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch stream metadata unless their address is recorded in
                // lastBadHtml, in which case empty metadata is shown at once. Assets are opened
                // from the APK's assets, and other items go to StreamInfoTask by URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(newMetadataListener(item));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, TrackMetadata.empty());
                        // Ends the case for live streams so they never reach the asset or stream
                        // path below.
                        break;
                    }
                    
                    // Not a live stream -- an asset or a remote file.
                    pendingItem = item;
                    TrackInfoCallback listener = newTrackInfoCallback(item);
                    
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder leaves the URI as it is.
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // The task never started, so the task and item are dropped and the
                            // fallback runnable is posted to the handler instead of running inside
                            // onPrepareDialog.
                            if (handler != null)
                                // Show what is known about the track without the file's tags.
                                handler.post(newTrackInfoFallback(item));
                        }

                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                } else {
                    // With no pending item, for example after a re-creation lost it, the progress
                    // dialog is removed and the failure is told.
                    if (handler != null)
                        handler.post(newTrackInfoFailure());
                }
                break;
        }
    }

    /**
     * Real metadata is told apart from the shared empty instance by identity. With it, a non-empty
     * song title follows the track title after a blank line, for example "Radio", blank line,
     * "Tune". The status block lists online or offline (non-zero status counts as online), current
     * and unique listeners, peak listeners, maximum listeners and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // A blank line separates the track title from the stream's title.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = 
                metadata.getSongTitle().length() > 0 ? 
                item.title + newline + newline + metadata.getSongTitle() : 
                item.title;
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548990MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548990TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio548990ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoFailure() {
        return new Audio548990ErrorRunnable(this);
    }

    /** The track-info task is done with. */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /** The item whose info was fetched is done with. */
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /** New track info shows from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // May be called from a task callback, so the fields are cleared at once and the dialog
        // work is posted to the handler's thread. showingTrackInfo must be set before showDialog,
        // because onPrepareDialog returns early without it.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the system write-settings screen. If writing is now allowed and a request
        // is pending, the flow continues to the storage-permission step; otherwise the pair is
        // cleared. super is called in every case.
        switch (requestCode) {
            default:
                break;
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // Go back to clean state.
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingRequestType holds the playlist position stored before the prompt. The pending
        // pair is cleared afterwards for every code, including codes passed on to super.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case PERMISSION_WRITE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    
    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order: controls inflated and buttons wired, list set up, saved state restored, then the
        // playlist obtained. Without a running manager load, an expandable playlist is loaded by
        // the manager and a plain one built and shown here; during a load only the flags are
        // recomputed, and only on a fresh start.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of this activity.
        setToolbarTitle(R.string.Audio548990_activity_title);
        // This local shadows the field; below it also turns true when a fetch was pending, so the
        // playlist is then reloaded without an age limit.
        boolean showingTrackInfo = false;
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        //------------------------------------
        // Buttons
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ImageView iv = (ImageButton)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setOnClickListener(this);

        //------------------------------------
        // Playlist init
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //------------------------------------
        // Constants

        if (themeIndex == -1) {
            // Computed once; it supplies the app name used by the share fallback text.
            themeIndex = AppUtils.getAppNameId(this);
        }

        //------------------------------------
        // Dynamic vars

        if (savedInstanceState != null) {
            // Retrieve the preserved state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The field gets only the saved flag, while the local also counts a pending fetch.
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the progress dialog was up; once restored the dialog is shown
            // again, onPrepareDialog restarts the fetch.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back on screen; setTrackTitle records it again.
            if (statusText != null)
                setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
        }
        
        Intent paramIntent = getIntent();
        if (paramIntent != null && savedInstanceState == null) {
            // Read only on a fresh start, so a rotation does not replay the launch track.
            autoPlayTrack = paramIntent.getIntExtra("AutoPlayTrack", -1);
            paramIntent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        if (!Audio548990_PlaylistManager.isLoading(this)) {
            // The expandable check runs only when the manager is idle; otherwise the load in
            // progress will deliver the playlist by broadcast.
            playlistExpandable = 
                Playlist.isExpandable(
                    this, 
                    R.array.Audio548990_track_types, 
                    R.array.Audio548990_track_files);
            // The refresh action exists only for expandable playlists, which can be re-expanded
            // from the menu.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately while track info is shown, otherwise only if older than a day.
                loadPlaylistIfStale(
                    this.showingTrackInfo || showingTrackInfo ? 
                        0 : 
                        LOAD_PLAYLIST_MAX_AGE_MILLISECS
                );
            } else {
                // The playlist has no expandable tracks, so it is built directly from the resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio548990/playlist_27";
                // addTracks returns the builder, which is why the result is reassigned before
                // configuring it further.
                pe = pe.addTracks(
                    this, 
                    R.array.Audio548990_track_files,
                    R.array.Audio548990_track_titles,
                    R.array.Audio548990_track_descriptions,
                    R.array.Audio548990_track_types
                );
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value; after re-creation the
                // restored values are kept instead.
                needRefreshAction = playlistExpandable = 
                    Playlist.isExpandable(
                        this, 
                        R.array.Audio548990_track_types, 
                        R.array.Audio548990_track_files);
            }
            
            // An expansion already running shows the refresh animation; since the menu is not
            // built yet, startRefreshAnimation just records the request.
            if (Audio548990_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        
        // Set the volume keys to appropriate stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means derive colors from the theme until onToolbarSwatchReady supplies real ones.
        this.applyToolbarColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker and the track-info fetch and drops the service reference, so late
        // callbacks see no service.
        if (titleBlinker != null)
            titleBlinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position whenever the screen loses focus; onPause also marks the end of a
        // retained-configuration window.
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running, so re-creation restarts the fetch. Key
        // names must match onCreate exactly, including "LastBad7Html". The scroll offset is read
        // from the live view only while the info dialog is showing; otherwise the last stored
        // value is saved.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: a manager status of EXPANDED
        // triggers a new expansion and returns, and SAVED reloads the file when older than a day.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio548990_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(LOAD_PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both services are bound under one guard, so they are requested together; onStop resets
        // bindRequested when the audio connection had been established. Each receiver is
        // registered only when its field is null, and onStop nulls it after unregistering, so
        // there is never a second registration.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists every action AudioServiceReceiver tests for.
        if (audioServiceReceiver == null) {
            // set up receiver for broadcasts
            IntentFilter intentFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prisalix.Audio548990.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Refreshes the controls even before the service connects; without a service they show the
        // idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio548990_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next onStart looks them up again; a null seekBar
        // also ends any progress-update chain.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    //--------------------------------------------------------------------------------------------------
    // Callback classes and their implementations.
    
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads the activity's fields from a background thread; activity must be set before
         * execute. A cancelled task skips the redraw in onPostExecute.
         */
        Audio548990 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // For every track with a cache entry, brings the stored flags in line with the file on
            // disk: a cached entry whose file is gone is unmarked, and a DOWNLOADED entry not yet
            // marked is marked when the file exists or reset to NONE otherwise. With a service
            // present, queued downloads resume and play states are corrected. The return value
            // says whether any entry changed.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean isFileSystemAvailable = NetworkUtils.canUseCache();
                boolean isNetworkAvailable = NetworkUtils.canDownload();
                
                if (activity.audioService != null) {
                    boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used in place of null, so matches below never
                    // matches when another playlist is playing.
                    AudioItem currentlyPlaying = isCurrentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = playlist.size();
                    
                    // isCancelled is checked before each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentItemPlaying = item.matches(currentlyPlaying);
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            
                            if (ci.cached) {
                                // The cached file may have been removed.
                                if (!(isFileSystemAvailable && activity.cachedFileExists(ci.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isFileSystemAvailable && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            
                            CacheItem.CacheState state = ci.state;
                            // Resume queued downloads.
                            if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && 
                                (!isCurrentPlaylistPlaying || !isCurrentItemPlaying)) {
                                // A PLAYING or STREAMING entry that is not the track the service
                                // is playing, on this playlist, is set to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The track actually playing gets STREAMING or PLAYING by the service's
                        // mode, or PAUSED; a track that is neither playing nor paused is skipped
                        // without changes.
                        if (isCurrentPlaylistPlaying && isCurrentItemPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; play states are left
                    // alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            
                            if (ci.cached) {
                                if (isFileSystemAvailable && activity.cachedFileExists(ci.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (isFileSystemAvailable && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
    
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the rows are redrawn only when the pass finished uncancelled,
            // changed something, and the list still exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    
        @Override
        protected final void onCancelled() {}

    }
    
    /**
     * Receives the AudioService's local broadcasts. Every broadcast is ignored unless the service
     * holds this activity's playlist, which also filters them out when audioService is null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts that aren't about this activity's playlist.
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (state) {
                    // Stopped resets the position and buttons and blanks the title unless the
                    // no-track placeholder is showing.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button, so the user can interrupt loading.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // A full refresh restarts the once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused starts the time blink; Playing, Preparing and Stopped stop it through
                    // resetTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row's playing marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached.
                if (seekBar != null) { 
                    int pos = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder. Non-empty text is blanked while the
                // service is stopped and the title is not the placeholder, so a stopped player
                // does not show a stale track name.
                String text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && 
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && 
                        !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title until the next now-playing update or
                // playTrack.
                String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Receives the playlist manager's results and swaps the loaded or expanded playlist into the
     * screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is playing our (old) playlist.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back with the modes just applied.
                    savePlaylist();
                    // A service still on the old list is switched to the new instance.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            } else if ("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a load, but nothing is saved here because expandPlaylist
                // already asked the manager to save after expanding; the refresh animation stops
                // whether or not a playlist arrived.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.prisalix.Audio548990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prisalix.Audio548990.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status has an effect: it stops the refresh animation
                // started for the expansion.
                String status =  intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone result and error broadcasts, and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }
    
}
