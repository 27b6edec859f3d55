/*
 * Shows one audio playlist as a list with transport controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. When neither is
 * connected or binding, onStart binds both services; it also registers three local broadcast
 * receivers, and onStop releases them again, so the receivers live only between the two calls. The
 * `playlist` field is built in onCreate from resource arrays, adopted from the service when it
 * already plays the same list, or supplied by the Audio549000_PlaylistManager service, whose
 * LOADED and EXPANDED broadcasts replace it, push it to the player and redraw the list. Commands
 * reach the player as intents sent with startService, and the player's broadcasts move the seek
 * bar, title and play/pause buttons. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local and the service playlists.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps land in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio549000 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track whose details are being gathered for progress dialog 3. It is set by the context
     * menu's track-info entry and cleared when showTrackInfo runs or the fetch is cancelled or
     * fails. It is saved under "GettingTrackInfo", and a non-null restored value makes onCreate
     * pass a max age of 0 to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for dialog 3, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals this value skips the
     * MetadataFetchTask and goes straight to the fallback runnable. It is volatile, so a write
     * from any thread is seen by the UI thread, and it is carried across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist
     * and is saved, so a recreated activity builds the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshButton when the refresh item is not known yet because the menu has not
     * been built; onCreateOptionsMenu then calls showRefreshButton again once it has found the
     * item.
     */
    private boolean progressWhenReady;
    private boolean expandPending;
    private MenuItem refreshItem;
    private AudioCacheApi cacheHolder;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private boolean notificationAllowed;
    private boolean ringtoneAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * True while dialog 2 is open. Its button and cancel listeners clear it, it is saved across
     * recreation, and when it is restored as true onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for the sections of dialog 2. showTrackInfo fills these fields, and they are saved and
     * restored with the activity so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description in dialog 2. onSaveInstanceState reads it from the
     * dialog's ScrollView, and onPrepareDialog applies it again after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Pending sound request (1 ringtone, 2 notification, 3 alarm) and its playlist position, held
     * while permission dialogs are open. Both return to -1 when the request finishes or is
     * refused, and onActivityResult retries only when both are set.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    /**
     * Index from AppUtils.getAppNameId, used to get the app name for fallback share text; it stays
     * -1 until onCreate fills it.
     */
    int sourceIndex;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set when a bind to the player is requested, and serviceConnected when the
     * connection completes. onStart binds only when both are false, so repeated starts do not bind
     * twice. cacheBound tracks the cache service connection separately.
     */
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean serviceConnected;
    /**
     * Tints for the controls: primaryColor for play, pause, prev, next, the labels and an active
     * shuffle or repeat indicator; secondaryColor for an inactive shuffle or repeat indicator.
     */
    private int toolbarColor;
    private int primaryColor;
    private int secondaryColor;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last title text shown in the control bar, kept even when the view is missing so it can be
     * saved. Several paths compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType;
    private Playlist playlist;
    private boolean playlistExpandable;
    private Toast toast;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start. -1 means none, and it is reset to -1 once onServiceConnected or refreshList has acted
     * on it.
     */
    private int autoPlayTrack;
    private boolean blinkVisible;
    /**
     * Created together with the activity, so it posts to the thread that built the activity;
     * track-info results are posted through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation;
    /**
     * Shared by every instance and created in the static initializer; isParentReachable asks it
     * whether the parent named "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private static boolean firstRun;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Connection to the player service: it takes the service reference, reconciles the playlists
     * and applies any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds only a reference to the service, and get() may give null, which is
            // why each later use of audioService is guarded.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            updatePlaybackUi();
            // When the service is already paused on this playlist, the time label starts blinking
            // at once instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // Three cases. A service with no list, or an empty one, receives this list. A service
            // playing the same playlist supplies its own instance, which replaces the local one
            // and goes to the adapter, so the current index and state match the service. A service
            // playing another list is left alone.
            if (playlist != null && audioService != null) {
                final Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playlist2)) {
                    playlist = playlist2;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist2);
                    }
                }
                // A requested auto-play track starts once and is then cleared, so a later
                // reconnect does not restart it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }
            // The indicators are redrawn here because, without a stored preference, getShuffleMode
            // and getRepeatMode can fall back to the newly bound service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once the cache service is bound, its data file is chosen and a second file is merged
            // in. Only then does the sync task start, because the task reads activity.cacheService
            // and needs it to be set.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio549000_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio549000.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };
    // Toggles the current time label while playback is paused
    private Blinker blinkHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the current-time label once a second. It reposts itself only
     * while the service reports playing, so a pause ends the loop until updatePlaybackUi posts it
     * again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String posText = TimeFormatter.format(position);
                    setCurrentTimeText(posText);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // After onStop sets seekBar to null, a pending run skips its work and does not
                    // post itself again.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    {
        // Defaults: -1 marks no source index, no pending permission request, no auto-play track
        // and an unknown rotation. Streaming is the starting player type, and sharing is allowed
        // while the ringtone, notification and alarm actions start disabled.
        sourceIndex = -1;
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = secondaryColor = -536870913;
        serviceBinding = cacheBound = serviceConnected = false;
        notificationAllowed = ringtoneAllowed = alarmAllowed = false;
        shareAllowed = showShareAction = true;
        blinkVisible = false;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549000_activity_title);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Every control button lands here; views whose id matches none of the branches are
        // ignored.
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play first hands the current playlist to the service and resets its retry count. It then
        // starts the play action at the playlist's current index, or at 0 when there is no
        // playlist. Nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                play.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                play.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, prev and next are sent to it. Otherwise only
            // the local cursor moves and the list is redrawn, so a track is highlighted without
            // playing. With no playlist, a long toast reports it.
            if (isPlayingQueue()) {
                final Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingQueue()) {
                final Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Compares with the Environment.MEDIA_MOUNTED value "mounted"; a read-only mount reports a
     * different state and fails the test.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request so later callbacks can finish it, then checks the storage write
     * permission (0 is PERMISSION_GRANTED). Without the permission, the user either sees the
     * rationale dialog or the system request is made directly, with the sound type as request code
     * so onRequestPermissionsResult can map it back. With the permission, types 1, 2 and 3 become
     * sound types 1, 2 and 4, which getSoundTypeName names ringtone, notification and alarm.
     */
    private void setAsSound(final int type, final int index) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // which is -1 for the positive button and -2 for the negative one
                        // (DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE). The negative
                        // button and any other value clear the pending request.
                        switch (which) {
                            case -2: {
                                Audio549000.this.permissionRequestCode = -1;
                                Audio549000.this.permissionTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                // The request code comes from the field, which still holds the
                                // type stored at the start of setAsSound.
                                ActivityCompat.requestPermissions(Audio549000.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio549000.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio549000.this.permissionRequestCode = -1;
                                Audio549000.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio549000.this.permissionRequestCode = -1;
                        Audio549000.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            // Returning here leaves the pending fields set, because the permission result handler
            // needs the track index.
            return;
        }
        switch (type) {
            case 1: {
                this.setAsTrackSound(index, 1);
                break;
            }
            case 2: {
                this.setAsTrackSound(index, 2);
                break;
            }
            case 3: {
                this.setAsTrackSound(index, 4);
                break;
            }
        }
        // Cleared after the sound request is dispatched, so a later settings result does not
        // repeat it.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a request is pending,
        // setAsSound runs again and may still ask for storage permission; otherwise the request is
        // dropped. Every request code is also passed on to the superclass.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setAsSound(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setAsSound. The stored track index is
        // used because the callback carries none. An empty grantResults, which a cancelled request
        // gives, counts as refused. The pending request is cleared after every result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsTrackSound(this.permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsTrackSound(this.permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsTrackSound(this.permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Records the request and asks the user to allow changing system settings. The positive button
     * opens the system manage-write-settings screen for package com.prisalix with request code 50,
     * which onActivityResult handles. The other button, or cancelling, drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio549000.this.permissionRequestCode = -1;
                        Audio549000.this.permissionTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.prisalix"));
                        Audio549000.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio549000.this.permissionRequestCode = -1;
                        Audio549000.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio549000.this.permissionRequestCode = -1;
                Audio549000.this.permissionTrackIndex = -1;
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each handled item returns true through the `b || super` expression; where b stays false, the
     * superclass decides. Shuffle items apply their mode without a toast and return the superclass
     * result. A repeat item with no playlist breaks out of the switch and also goes to the
     * superclass: repeat_mode_single with a null playlist changes nothing.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean b = false;
        final int itemId = menuItem.getItemId();
        switch (itemId) {
            default: {
                return b || super.onOptionsItemSelected(menuItem);
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                return b || super.onOptionsItemSelected(menuItem);
            }
            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist from the resource arrays, which also calls showRefreshButton.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                b = true;
                getEventName();
                this.getActivityTitleForAnalytics();
                return b || super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                return b || super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                return b || super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    b = true;
                    return b || super.onOptionsItemSelected(menuItem);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    b = true;
                    return b || super.onOptionsItemSelected(menuItem);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    b = true;
                    return b || super.onOptionsItemSelected(menuItem);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stop);
                }
                b = true;
                return b || super.onOptionsItemSelected(menuItem);
            }
            // Share text: while the service has a track, it is "listening to" with the now-playing
            // text (skipped when that equals no_track), followed by the uri for a remote item.
            // Otherwise it is the label of the playlist's current item. If the text is still
            // empty, the app name is used, and the result goes out in a plain-text SEND intent.
            case R.id.share: {
                String audioInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        audioInfo = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (audioInfo.length() > 0) {
                            audioInfo += " ";
                        }
                        audioInfo += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioInfo = this.buildTrackLabel(playlist.getCurrentItem());
                }
                if (audioInfo.length() == 0) {
                    audioInfo = this.getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));
                }
                final Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", audioInfo);
                this.startActivity(share);
                b = true;
                return b || super.onOptionsItemSelected(menuItem);
            }
        }
        b = false;
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The item id carries the playlist position and the group id the action, matching the entries
     * added in onCreateItemContextMenu. An id of -1 goes to the superclass untouched. Group 6
     * starts the track-info flow: showDialog(3) makes onPrepareDialog fetch details for
     * pendingItem.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean trackEvent = false;
        switch (groupId) {
            // Each sound group acts only when its allowed flag is set. With permission to write
            // system settings, setAsSound runs at once; otherwise the write-settings request comes
            // first and setAsSound follows from onActivityResult.
            case 1: {
                if (ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSound(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            // Share builds the label for the chosen row, not for the current track. A missing item
            // or playlist is reported with a toast instead of sharing.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String audioInfo = this.buildTrackLabel(item);
                            if (audioInfo.length() == 0) {
                                audioInfo = this.getString(R.string.listening_to, AppUtils.getAppName(this, sourceIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", audioInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download then play. The PLAY intent for this position is wrapped in a PendingIntent
            // and handed to the cache service as the autoplay intent. Each PendingIntent gets a
            // fresh request code from IdGenerator, because PendingIntents with the same code and a
            // matching intent are reused and keep the first extras. A second PendingIntent carries
            // the load request for "Audio549000_playlist.json". Live streams and items that cannot
            // be downloaded are skipped.
            case 11: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist2 = playlist;
                        final String playlistTitle = selectedItem.title;
                        final Intent play = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.prisalix.extra.TRACK_INDEX", itemId);
                        play.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            play.putExtra("com.prisalix.extra.PLAYLIST_ID", playlist2.id);
                        }
                        play.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio549000_PlaylistManager.getActionPrefix());
                        if (playlistTitle != null && !playlistTitle.isEmpty()) {
                            play.putExtra("com.prisalix.extra.TITLE", playlistTitle);
                        }
                        final Intent loadPlaylist = Audio549000_PlaylistManager.createLoadIntent(this, "Audio549000_playlist.json");
                        play.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));
                        final PendingIntent autoPlay = PendingIntent.getService(this, requestCode, play, 0);
                        if (autoPlay != null) {
                            trackEvent = true;
                            // A bound cache service is called directly. Otherwise the request is
                            // started as a DOWNLOAD intent on the application context, carrying
                            // the uri, AUTOPLAY and the pending play intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlay);
                                break;
                            }
                            final Intent download = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.prisalix.extra.FROM_URI", selectedItem.uri);
                            download.putExtra("com.prisalix.extra.AUTOPLAY", true);
                            download.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoPlay);
                            this.startService(download);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: the same choice between a direct call and an intent, with AUTOPLAY
            // false and no play intent.
            case 12: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                            break;
                        }
                        final Intent download = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.prisalix.extra.FROM_URI", selectedItem.uri);
                        download.putExtra("com.prisalix.extra.AUTOPLAY", false);
                        this.startService(download);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen position.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                trackEvent = true;
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the chosen
            // position is its current track. The retry count and auto-play are reset first.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning. For the current track of the playing list, the service
            // seeks to 0 and the stored progress for its uri is reset. For any other track only
            // the stored progress is reset, which needs the cache service. The list is redrawn
            // when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly through the bound service or by starting it
            // with a DELETE intent that carries the uri.
            case 19: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                            break;
                        }
                        final Intent delete = new Intent("com.prisalix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.prisalix.extra.FROM_URI", selectedItem.uri);
                        this.startService(delete);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        if (trackEvent) {
            getEventName();
            this.getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds "listening to" text from the item. With a title, any artist, album and year follow in
     * parentheses, joined by ", ", and a remote item adds a space and its uri: title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". Without a title the uri alone is
     * used, with no parentheses. A null item, or one with neither title nor uri, formats an empty
     * string.
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    str = audioItem.uri;
                }
            } else {
                str = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    str += " (";
                    if (hasArtist) {
                        str += artist;
                        if (hasAlbum) {
                            str += ", ";
                            str += album;
                            if (hasYear) {
                                str += ", ";
                                str += year;
                            }
                        } else if (hasYear) {
                            str += ", ";
                            str += year;
                        }
                    } else if (hasAlbum) {
                        str += album;
                        if (hasYear) {
                            str += ", ";
                            str += year;
                        }
                    } else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }
                if (audioItem.isRemote()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, str);
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549000_activity_title);
        // The control bar is inflated from its stub first, because the play, pause, prev, next,
        // shuffle and repeat buttons looked up below live in that layout. NO_ID leaves the
        // inflated root with its own id.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size tells the RecyclerView that item changes do not alter its own size. The
        // linear layout manager is kept in a field so the scroll position can be saved and
        // restored.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIndex == -1) {
            sourceIndex = AppUtils.getAppNameId(this);
        }

        boolean skipFetch = false;
        // When restoring state, a pending track-info item sets skipFetch so the playlist load
        // below uses a max age of 0. The saved title is written straight into the control bar.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                skipFetch = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so rotating the screen does not start the track
        // again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;
        // While the manager service is busy loading or expanding, no new request is sent. On a
        // fresh start the expandable flags are recomputed, and showRefreshButton is called if an
        // expansion is running.
        if (Audio549000_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio549000_track_types, R.array.Audio549000_track_files);
                needRefreshAction = expandable;
                playlistExpandable = expandable;
            }
            if (Audio549000_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            // An expandable playlist is loaded from "Audio549000_playlist.json" with a maximum age
            // of 1*24*60*60*1000 = 86,400,000 ms, one day; the age is 0 when a track-info dialog
            // was showing or being fetched. Any other playlist is built here at once from the
            // file, title, description and type arrays and shown without the manager.
            final boolean expandable = Playlist.isExpandable(this, R.array.Audio549000_track_types, R.array.Audio549000_track_files);
            playlistExpandable = expandable;
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || skipFetch ? 0 : (1 * 24 * 60 * 60 * 1000));
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio549000/playlist_40";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio549000_track_files, R.array.Audio549000_track_titles, R.array.Audio549000_track_descriptions, R.array.Audio549000_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A swatch color of -1 leaves the control bar background unchanged; the text color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * With -1, the primary color is the theme's primary text color, and it keeps its previous
     * value when no toolbar theme is set. The secondary color starts equal to the primary color
     * and is derived from it by ThemeUtils when the theme exists. Shuffle and repeat get the
     * secondary tint here; their indicator methods switch to the primary tint when the mode is
     * active.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        currentView = (TextView)findViewById(R.id.time_total);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * When sharing is allowed, the share item is pinned to the action bar (2 is
     * SHOW_AS_ACTION_ALWAYS) with the share icon; otherwise it is removed. The refresh item is
     * kept and remembered only when needRefreshAction is set, and a showRefreshButton call made
     * before the menu existed is repeated now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 2 shows track details in the inflated audio_track_info view; its button, or
     * cancelling, clears showingTrackInfo so the saved state no longer marks it as open. Dialog 3
     * is an indeterminate progress dialog. Cancelling it cancels the running fetch, forgets the
     * item and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio549000.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio549000.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, so every showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The artist, album, year, stream statistics and description sections each show their
            // heading, divider and text only when the value is non-empty. Otherwise all three
            // views are GONE, so no empty heading is left.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                final View bitrateHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView bitrateText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (bitrateHeading != null) {
                        bitrateHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (bitrateText != null) {
                        bitrateText.setText(trackInfoShoutcast);
                        bitrateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (bitrateHeading != null) {
                        bitrateHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (bitrateText != null) {
                        bitrateText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so that it runs after the new text is laid out.
                        // trackInfoScrollY holds the restored offset, or 0 for freshly fetched
                        // info.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == 3) {
            // Dialog 3 picks a fetcher for pendingItem. With no item, the error runnable is
            // posted. A live stream that isNewHtml rejects posts the fallback runnable, and other
            // live streams get a MetadataFetchTask. Assets get an AssetInfoTask on an opened file
            // descriptor, and everything else gets a StreamInfoTask on its uri. Each started task
            // is kept in trackInfoTask so it can be cancelled.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(newTrackInfoErrorRunnable());
                }
                return;
            }
            if (item.type.isLiveStream()) {
                if (!this.isNewHtml(item.uri)) {
                    if (handler != null) {
                        handler.post(newTrackInfoFallback(item));
                    }
                } else {
                    this.pendingItem = item;
                    final MetadataFetchTask.Listener callback = newMetadataListener(item);
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                    this.trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{item.uri});
                }
            } else {
                this.pendingItem = item;
                final TrackInfoCallback callback2 = newTrackInfoCallback(item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback2);
                    this.trackInfoTask = assetTask;
                    try {
                        // Asset paths are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3", and a null or empty folder opens the uri as
                        // is. If openFd throws, the task is dropped, the item cleared and the
                        // error runnable posted.
                        String assetPath = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    }
                    catch (final IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(newTrackInfoErrorRunnable());
                        }
                    }
                }
                else {
                    final StreamInfoTask streamTask = new StreamInfoTask(callback2);
                    this.trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Takes a fetch result, clears the task and the item at once, and fills dialog 2's fields on
     * the handler's thread after closing the progress dialog. Null metadata, or the
     * TrackMetadata.empty() instance, leaves only the item title and an empty stream section.
     * Otherwise the song title goes below a blank line: "Radio" and "Tune" give "Radio", two line
     * separators, then "Tune". Artist, album and year are reset, the description comes from the
     * item, and the dialog opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lsep = System.getProperty("line.separator");
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + lsep + lsep + metadata.getSongTitle()) : item.title;
                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts, peak, maximum and bitrate follow, each on its own line.
                        String stat = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String txt = stat;
                        txt += lsep + getString(R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.uniqueListeners });
                        txt += lsep + getString(R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners });
                        txt += lsep + getString(R.string.metadata_max_listeners, new Object[] { metadata.maxListeners });
                        txt += lsep + getString(R.string.metadata_bitrate, new Object[] { metadata.bitrate });
                        trackInfoShoutcast = txt;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of the track-info helpers: the task and the pending item are let go, and dialog 2
    // opens scrolled to the top.
    void closeDatabase() {
        this.trackInfoTask = null;
    }

    void setRotatable() {
        this.trackInfoScrollY = 0;
    }

    void updatePlayingNotification() {
        this.pendingItem = null;
    }

    // The track-info helpers are made here, so that a screen built on this one can hand its own.
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio549000MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549000TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio549000ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new Audio549000ErrorRunnable(this);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri qualifies.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is shown, so changes made with the control bar buttons show up there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int m = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        m = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        m = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        m = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem subItem = repeatSubMenu.findItem(m);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When a stopped activity with an expandable playlist comes back, the ad is refreshed and the
     * manager's status decides the next step. EXPANDED expands again from the resource arrays,
     * SAVED reloads the file with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio549000_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The dialog's scroll offset is read live only while dialog 2 is showing; otherwise the key is
     * not written and the restore falls back to 0. The pending item is saved only when it is
     * non-null.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Saves the list scroll position and the playlist cursor each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type first. When neither connected nor binding, it binds both services with
     * BIND_AUTO_CREATE, using a START intent with player type 0 for the player. Each of the three
     * receivers is created only when absent; onStop unregisters and nulls them, so each start
     * registers exactly one of each. updatePlaybackUi runs last, so the controls match the service
     * if it is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent start = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            this.bindService(start, this.playerConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter playerFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.prisalix.broadcast.ERROR");
            playerFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.prisalix.Audio549000.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync and releases the services and all three receivers. The player is unbound only
     * if its connection completed. seekBar and trackTitleView are dropped, so the next start looks
     * them up again and the progress loop stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio549000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops the blink loop and cancels any running track-info fetch before the superclass tears
     * the activity down. The service reference is dropped here rather than on disconnect.
     */
    @Override
    public void onDestroy() {
        if (blinkHandler != null) {
            blinkHandler.stop();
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the saved scroll position. A pending auto-play track starts only when the
     * service is stopped, or paused on another playlist, so playback that is already running is
     * not interrupted. The request is cleared either way: autoPlayTrack 3 while the service plays
     * this list is just reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,this,this,playlist, R.layout.audio_list_row_audio549000);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !b)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!expandPending) {
                    return;
                }
                final boolean b = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !b)) {
                    playTrackAt(0);
                }
            }
            expandPending = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat, separate from the activity's own
     * preferences, which hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because loadShufflePref defaults to SEQUENTIAL, the playlist, service
     * and SEQUENTIAL fallbacks here are reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The local playlist takes the mode and is reshuffled when shuffle is turned on. The service's
     * list gets the same mode and is reshuffled too, unless it already has the same order as the
     * local list. The mode is saved by name under "PLAYLIST_MODE". A toast shows only for a
     * non-empty message, so menu changes, which pass null, are silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast object is reused, so quick repeated taps replace the message instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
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
     * SHUFFLE tints the icon with the primary color; SEQUENTIAL resets the icon and uses the
     * secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int filterColor;
            switch (mode) {
                case SHUFFLE: {
                    filterColor = primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = secondaryColor;
                    break;
                }
                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getShuffleMode, reading "REPEAT_MODE" with a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service takes the mode through its setter and the local playlist through its field. The
     * name is saved under "REPEAT_MODE", and a toast follows only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the primary color, and ALL_TRACKS shows the plain icon in the primary color. The final
     * SRC_IN filter sets the visible tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int filterColor;
            switch (mode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant; with nothing
     * stored, the default name gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffle = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeat = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * The same click listener goes to both builder button calls and tells the buttons apart by its
     * which value.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Reads "listIndex" from the activity's own preferences, or 0 when it is absent, and scrolls
     * to that row.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, returned when no row is fully visible, as with an
     * empty list, is saved as 0. With a playlist, its player state name and current index are
     * stored as well. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * True only while the bound service holds this same playlist. The controls, the receivers and
     * the seek bar act on the service only in that case.
     */
    private boolean isPlayingQueue() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * When the refresh item is known, MenuItemCompat.b is applied to it and the flag is cleared.
     * Otherwise the flag is set, so onCreateOptionsMenu repeats this call once the item exists.
     */
    private void showRefreshButton() {
        boolean enable;
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            enable = false;
        } else {
            enable = true;
        }
        progressWhenReady = enable;
    }

    /**
     * Applies MenuItemCompat.a to the refresh item when present, and clears the deferred flag so a
     * rebuilt menu does not repeat showRefreshButton.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. While the service plays
     * this list, the bar is enabled, its maximum becomes the duration and the title comes from the
     * service only when none or no_track is shown. Position and total are written, with -1 shown
     * as 0:00; the once-a-second updater starts if the service is playing, and a listener is
     * installed. Otherwise the bar is disabled and cleared, both times read 0:00, the title shows
     * no_track, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int curPos = audioService.getCurrentPosition();
                    String posText;
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        posText = TimeFormatter.format(curPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    final int totalDuration = audioService.getDuration();
                    String durText;
                    if (totalDuration != -1) {
                        durText = TimeFormatter.format(totalDuration);
                    }
                    else {
                        durText = "0:00";
                    }
                    setTotalTimeText(durText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while this list is the service's; the
                        // time label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue()) {
                                audioService.seekTo(progress);
                            }
                            String posText = TimeFormatter.format(progress);
                            setCurrentTimeText(posText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when the caller reports playing and the
     * service holds this list, play otherwise.
     */
    private void updatePlayPauseButtons(final boolean show) {
        boolean visible = false;
        if (show && isPlayingQueue()) {
            visible = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the local cursor first, so the service receives the playlist already pointing at the
     * track. The item is looked up through the adapter, so playback is skipped for a position the
     * adapter cannot resolve, and also before the service is bound. The title view is dropped so
     * the next setTrackTitle finds it again. If the connection has not completed, the play intent
     * is also used to bind; otherwise the controls are refreshed at once.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (a != null) ? (AudioItem) a.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                final Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                this.startService(play);
                trackTitleView = null;
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the manager service to load "Audio549000_playlist.json", passing maxAge in milliseconds
     * as MAX_AGE_MILLISECS. The receiver registered in onStart reacts to the LOADED and NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent load = new Intent("com.prisalix.Audio549000.PlaylistManager.action.LOAD", null, this, Audio549000_PlaylistManager.class);
        load.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549000_playlist.json");
        load.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(load);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        final Intent save = new Intent("com.prisalix.Audio549000.PlaylistManager.action.SAVE", null, this, Audio549000_PlaylistManager.class);
        save.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549000_playlist.json");
        Audio549000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Builds an expander with this screen's name, source, modes and owner class but no tracks, and
     * hands its playlist to the manager. The track arrays go into the intent as resource ids, and
     * SAVE_AFTER_EXPANDING asks for a save to "Audio549000_playlist.json". hideRefreshButton runs
     * when PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        final Intent expand = new Intent("com.prisalix.Audio549000.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio549000_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio549000/playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio549000_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549000_track_files);
        expand.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549000_track_titles);
        expand.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549000_track_descriptions);
        expand.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549000_track_types);
        expand.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549000_playlist.json");
        expand.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshButton();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone (type 1), that the device has a phone.
     * Each failure shows its own long toast. On success it starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsTrackSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds (types 2 and 4) are allowed on devices
                        // without telephony; only ringtones need it.
                        if (hasPhone() || type != 1) {
                            final Intent ringtone = new Intent(this, SetRingtoneService.class);
                            ringtone.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
                            ringtone.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtone.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(ringtone);
                        }
                        else {
                            // A ringtone cannot be set on a device without phone capability
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only sound types 1, 2 and 4. Anything else, including the menu's 3 before it is
     * mapped, throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int id;
        switch (type) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(id);
    }

    /**
     * Below API 23 there is no runtime gate on writing system settings, so true is returned; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean writeOk = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writeOk = Settings.System.canWrite(this);
        }
        return writeOk;
    }

    /**
     * A null TelephonyManager counts as having a phone; otherwise 0, PHONE_TYPE_NONE, means no
     * phone.
     */
    private boolean hasPhone() {
        final TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    // Hands the new playlist to the service, keeping the current track where it is the same list
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has no list, the
        // new one is set directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // If the service's list does not match, the new list is taken only when it is the
                // same playlist; a different playlist returns without touching the service.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused while it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. A current track that was at index 1 and is now at index 4
                    // moves the new cursor to 4; a track that is not found gives -1, and the
                    // cursor is left unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it replaces the
                // service's list, and the retry count is reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    static {
        Audio549000.parentHelper = new AndromoActivity.ParentChecker();
        Audio549000.firstRun = true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio549000.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids are the row position, and group ids name the action read back in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share. The ringtone entry also needs a phone on the device, and an invalid position adds
        // nothing.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // holds either no list or the current one, meaning it should follow the new list.
                boolean b = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    b = false;
                }
                // The saved modes are read first and applied to the loaded playlist, which
                // replaces the local one. The service list is then synced, the adapter refreshed,
                // the indicators redrawn and the playlist saved back.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio549000_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (b) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Starts blinking if the service is paused on this list, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingQueue()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, without the save, since the expand request already
                // asked the manager to save afterwards. hideRefreshButton runs whether or not a
                // playlist came back.
                boolean b = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio549000_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (b) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshButton();
            }
            else if (!"com.prisalix.Audio549000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prisalix.Audio549000.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, calling hideRefreshButton; valueOf throws if
                // the status string names no PlaylistStatus.
                final String statusString = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prisalix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Player broadcasts count only while the service holds this playlist; events for any
            // other playlist are ignored.
            if (!isPlayingQueue()) {
                return;
            }
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Paused shows play and starts blinking. Playing redraws the controls, which
                // restarts the progress loop, and stops blinking. Preparing shows pause, takes the
                // title from the service and resets the position. Stopped resets the position and
                // buttons and blanks the title unless it already reads no_track. The list is
                // redrawn after any state.
                switch (state) {
                    case Paused: {
                        Audio549000.this.updatePlayPauseButtons(false);
                        if (Audio549000.this.blinkHandler != null) {
                            Audio549000.this.blinkHandler.start();
                        }
                        break;
                    }
                    case Playing: {
                        Audio549000.this.updatePlaybackUi();
                        Audio549000.this.updatePlayPauseButtons(true);
                        Audio549000.this.stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            Audio549000.this.setTrackTitle(Audio549000.this.audioService.getNowPlayingText());
                        }
                        Audio549000.this.updatePlayPauseButtons(true);
                        Audio549000.this.stopBlinking();
                        if (Audio549000.this.seekBar != null) {
                            Audio549000.this.seekBar.setProgress(0);
                        }
                        Audio549000.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio549000.this.seekBar == null) {
                            // The seek bar is looked up again here because onStop may have dropped
                            // it.
                            Audio549000.this.seekBar = (SeekBar)Audio549000.this.findViewById(R.id.seekbar);
                        }
                        if (Audio549000.this.seekBar != null) {
                            Audio549000.this.seekBar.setProgress(0);
                        }
                        Audio549000.this.setCurrentTimeText("0:00");
                        Audio549000.this.updatePlayPauseButtons(false);
                        Audio549000.this.stopBlinking();
                        if (Audio549000.this.statusText != null && !Audio549000.this.statusText.equals(Audio549000.this.getString(R.string.no_track))) {
                            Audio549000.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio549000.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while no seek bar is held, such as after onStop; otherwise the bar and
                // the label follow the reported position.
                if (Audio549000.this.seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    Audio549000.this.seekBar.setProgress(seekPos);
                    final String posText = TimeFormatter.format(seekPos);
                    Audio549000.this.setCurrentTimeText(posText);
                }
            }
            else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped and a title other than
                // no_track is shown, the new text is replaced with an empty string.
                String text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio549000.this.getString(R.string.no_track);
                }
                else if (Audio549000.this.audioService != null && Audio549000.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio549000.this.statusText != null && !Audio549000.this.statusText.equals(Audio549000.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio549000.this.setTrackTitle(text);
            }
            else if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prisalix.broadcast.ERROR".equals(action)) {
                // The error message, when present, replaces the title.
                final String error = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio549000.this.setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the playback state off the UI thread,
     * and reports whether anything changed. For each track with an entry: one marked cached whose
     * file is missing, or whose cache cannot be used, is marked not downloaded. One in state
     * DOWNLOADED but not marked cached is marked cached if its file exists, otherwise it is reset
     * to NONE. A QUEUED one is downloaded when auto-download is allowed, and PLAYING or STREAMING
     * on a track other than the service's current one becomes STOPPED. The current track of the
     * playing list then gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist, both services and the list view
         * through it.
         */
        Audio549000 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = activity.playlist;
            boolean b = false;
            if (playlist == null || activity.cacheService == null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            else {
                final boolean cacheAvailable = NetworkUtils.canUseCache();
                final boolean canAutoDownload = NetworkUtils.canDownload();
                // Without a bound player only the file checks run, and no playback states are
                // written.
                if (activity.audioService != null) {
                    final boolean playing = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the playing flag keeps every track out of the
                    // current-track branch.
                    if (playing) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    // The cancelled flag is checked for every track, so the cancel from onStop
                    // ends the loop early.
                    for (int count = playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem file = playlist.getItem(i);
                        if (file != null) {
                            final String fromUri = file.uri;
                            final boolean isCurrent = file.matches(current);
                            if (activity.cacheService.hasEntry(fromUri)) {
                                final CacheItem item = activity.cacheService.getItem(fromUri);
                                if (item.cached) {
                                    if (!cacheAvailable || activity.cacheService == null || item.fileName == null || item.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(item.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        b = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                if (canAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (file.isDownloadable() && !file.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(file.uri);
                                    }
                                }
                                else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playing || !isCurrent) {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            b = true;
                                            // A track just set to STOPPED skips the current-track
                                            // step below.
                                            continue;
                                        }
                                    }
                                }
                            }
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    b = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        b = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    for (int count2 = playlist.size(), j = 0; j < count2 && !this.isCancelled(); ++j) {
                        final AudioItem file2 = playlist.getItem(j);
                        if (file2 != null) {
                            final String fromUri2 = file2.uri;
                            if (activity.cacheService.hasEntry(fromUri2)) {
                                final CacheItem item2 = activity.cacheService.getItem(fromUri2);
                                if (item2.cached) {
                                    if (!cacheAvailable || activity.cacheService == null || item2.fileName == null || item2.fileName.length() <= 0 || !new File(activity.cacheService.getFilePath(item2.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(fromUri2, false);
                                        b = true;
                                    }
                                }
                                else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.cacheService != null && item2.fileName != null && item2.fileName.length() > 0 && new File(activity.cacheService.getFilePath(item2.fileName)).exists()) {
                                        activity.cacheService.setDownloaded(fromUri2, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri2, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed to Boolean and read back in onPostExecute.
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean)o;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
