/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and turns taps, seek-bar
 * drags and menu choices into calls and intents for a bound AudioService. Playback changes come
 * back as local broadcasts to AudioServiceReceiver. Playlist loading, expanding and saving are
 * done by Audio548986_PlaylistManager: the playlist is handed over through that class's static
 * loaded-playlist slot and the results arrive at PlaylistManagerReceiver. A second bound
 * AudioCacheService keeps download state per track, and SyncCacheTask checks those entries against
 * the playlist and the files on storage. Both services are bound and the receivers registered in
 * onStart, and all of this is undone in onStop, so the service fields can be null between those
 * calls and most code checks them first.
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
 * The activity is its own click listener and its own playlist-adapter listener.
 * refreshPlaylistView passes this instance three times to the PlaylistAdapter it creates, so row
 * taps come back through onItemClick and long-presses come back through onCreateItemContextMenu.
 */
public class Audio548986 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A value of -1 means not looked up yet. onCreate fills it from AppUtils.getAppNameId, and
     * both share paths pass it to AppUtils.getAppName to build the fallback "listening to" text
     * when there is no track text.
     */
    int colorIndex = -1;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private static boolean isFirstRun = true;

    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists. Several places
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved and restored across instance state.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     * playTrackAt reads it to decide between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder's weak-style reference and can be null. It is kept after
     * onServiceDisconnected and set to null only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running track-info fetch. Cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask metadataTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheApi cacheHelper;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Decides whether the refresh menu item is kept. It is set only when the playlist can be
     * expanded, and it is saved across instance state.
     */
    private boolean needsRefresh;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu sees
     * this flag and calls startRefreshSpinner again once the refresh item exists.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    /**
     * Stops onStart from binding a second time while a bind is already pending. onStop resets it
     * together with serviceBound.
     */
    private boolean bindRequested = false;
    private Audio548986.SyncCacheTask cacheSyncTask;
    /**
     * Keeps the chosen menu group (1, 2 or 3) and the track index while the permission dialogs are
     * open; -1 means nothing is pending. Declining, cancelling, or finishing the permission flow
     * resets both to -1.
     */
    private int pendingTrackType = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Colors with partial alpha used until applyThemeColors works out real ones. activeColor tints
     * the controls and inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected carries out. Here the ringtone, notification and alarm flags start as
     * false and the share flags start as true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Compared with a stream URI by isNewErrorHtml, so a matching stream skips the network fetch.
     * It is volatile, so reads from other threads see the latest write, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;
    private boolean blinkState = false;
    /**
     * Created while the activity is built, so it is tied to the main looper. Runnables posted
     * through it, such as the body of showTrackInfo, therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean playlistExpandable;
    /**
     * A track index from the "AutoPlayTrack" extra that should start once a playlist and a service
     * are both ready; -1 means none. Whichever of onServiceConnected or refreshPlaylistView
     * handles it first resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * onRetainCustomNonConfigurationInstance sets this to true and onPause sets it to false.
     */
    private boolean retainingInstance;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * True while the track-info dialog should be showing. Its button and cancel handlers set it to
     * false, and onPrepareDialog does not fill the views when it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The text shown in the track-info dialog. It is kept in fields so onPrepareDialog can fill
     * the views again after a rotation, once onCreate has read these values back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. onSaveInstanceState saves it, and onCreate reads it
     * back to force a fresh playlist load.
     */
    AudioItem pendingItem;

    /**
     * Connection for AudioService. When it connects, it makes the service's playlist agree with
     * this screen's playlist and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            // The binder holds the service through serviceRef; get() can return null once
            // the service is gone, so every use below checks audioService.
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are compared, so the seek bar and
            // buttons show the service state even if no playlist has loaded yet.
            updatePlaybackUi();

            // The service can already be paused on this playlist with no Paused broadcast coming,
            // so blinking is started here directly.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    // Null and size 0 are handled the same: an empty service playlist is replaced,
                    // and the retry count and auto-play are reset so the new list starts clean.
                    if (playlistFromService == null || playlistFromService.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }

                    // autoPlayTrack is cleared before playTrackAt runs, so the request cannot fire
                    // twice. Example: launched with AutoPlayTrack 3, track 3 starts here once and
                    // both auto-play flags end cleared.
                    if (autoPlayTrack >= 0) {
                        int track = autoPlayTrack;
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        playTrackAt(track);
                    } else if (autoPlayPending) {
                        autoPlayPending = false;
                        playTrackAt(0);
                    }
                }
            }

            // The indicators are redrawn from the saved preference modes, which getShuffleMode and
            // getRepeatMode check first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference, so code that checks
            // only for null can still call into it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. When it connects it selects and merges the cache data
     * files and starts a SyncCacheTask to check the cache against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) audioBinder.serviceRef.get();
            cacheBound = true;
            // selectFile is called before mergeFile, so the entries stored under this activity's
            // file name are added into the shared file rather than the reverse.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio548986_cache.dat");
            // A new task starts on each connect. onStop cancels the one held here and clears the
            // field.
            cacheSyncTask = new SyncCacheTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips visibility, so one full on/off cycle takes two ticks of the
        // Blinker.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once and then posts itself again after 1000 ms while
     * the service is playing. The loop ends by itself once playback stops, and it also ends when
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The bar is still given -1,
                    // which SeekBar clamps to its minimum, while the text reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks only that the service holds the same playlist as this screen, using isSamePlaylist.
     * It does not check whether anything is actually playing, so a paused or stopped service on
     * the same list also counts.
     */
    private boolean isCurrentPlaylistPlaying() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only the fully mounted state counts. Read-only or missing storage returns false, and
     * setTrackAsSound then shows a toast instead of continuing.
     */
    private static boolean isStorageMounted() {

        String storageState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * From Android 6.0 (API level 23) writing system settings needs a separate grant checked with
     * Settings.System.canWrite. Earlier versions allow it without a grant, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false, which hides the ringtone entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null argument is never new. Any other string is new unless it equals lastErrorHtml, so
     * with lastErrorHtml still null every stream URI counts as new.
     */
    private boolean isNewErrorHtml(String currentHtml) {

        return (currentHtml != null && !currentHtml.equals(lastErrorHtml));
    }

    /**
     * Returns false for a null or empty name or an unbound cache service, without touching the
     * file system. SyncCacheTask calls it on its worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * type is a sound code, 1, 2 or 4, as used by getSoundTypeName, and not a menu group number.
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * phone present for a ringtone. The first one that fails shows a toast and stops. If all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int type) {

        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type (1) needs telephony. Notification and alarm sounds can still
            // be set on devices without a phone.
            if (!hasTelephony() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);

        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the pending choice and asks the user whether to open the system write-settings screen.
     * A positive answer starts that screen for this package with request code 50, and
     * onActivityResult picks the choice up again. Declining or cancelling clears it.
     */
    private void requestSettingsPermission(int trackType, int itemIndex) {

        pendingTrackType = trackType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener showSettingsResponse = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.prisalix"));
                        // Request code 50 is the value onActivityResult matches to finish the
                        // pending set-as-sound request.
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrackType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener showSettingsCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, showSettingsResponse, showSettingsCancel);
    }

    /**
     * trackType is the menu group: 1 ringtone, 2 notification, 3 alarm. Storage write permission
     * must be granted first. If it is not, a request goes out with trackType as its request code,
     * so onRequestPermissionsResult can map the reply back to a sound type.
     */
    private void setAsSound(int trackType, int itemIndex) {

        pendingTrackType = trackType;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, the method either explains why through a dialog or asks
        // directly, then returns. pendingTrackType and pendingItemIndex stay set for the
        // permission result callback.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener setSoundResponse = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback runs later, so it takes the request code
                                // from pendingTrackType rather than from the argument it was shown
                                // for.
                                ActivityCompat.requestPermissions(Audio548986.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrackType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener setSoundCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, setSoundResponse, setSoundCancel);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        trackType);
            }

            return;
        }

        // Menu group 3 becomes sound code 4. Example: choosing the alarm entry on row 5 calls
        // setTrackAsSound(5, 4), which getSoundTypeName names as the alarm sound.
        switch (trackType) {
            case 1:
                setTrackAsSound(itemIndex, 1);
                break;

            case 2:
                setTrackAsSound(itemIndex, 2);
                break;

            case 3:
                setTrackAsSound(itemIndex, 4);
                break;

            default:
                break;
        }

        // On the direct path the work is done synchronously, so the pending choice is cleared at
        // once.
        pendingTrackType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Shows a yes/no dialog with the message. The response listener tells the buttons apart by
     * which and treats anything but BUTTON_POSITIVE as declining. Dismissing with back goes to the
     * separate cancel listener.
     */
    private void showConfirmDialog(
                String message,
                DialogInterface.OnClickListener response,
                DialogInterface.OnCancelListener cancel) {

        android.support.v7.app.AlertDialog.Builder confirmDialogBuilder
                = new android.support.v7.app.AlertDialog.Builder(this).b(message).a(response).b(response)
                .setOnCancelListener(cancel);

        confirmDialogBuilder.create().show();
    }

    /**
     * Keeps a single Toast and only changes its text, so pressing shuffle or repeat quickly
     * replaces the message instead of queueing several. A null or empty message shows nothing.
     */
    private void showToast(String message) {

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
     * The seek bar is looked up again on every call because onStop clears it. When the service
     * holds this playlist, the bar, times, title and buttons follow the service. Otherwise all
     * controls reset to the no-track state and the list is redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced with the service's now-playing text only when no title
                    // view is cached, no status is stored, or the stored status is the no_track
                    // string. Text such as an error message therefore stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int len = audioService.getDuration();

                    if (len != -1) {
                        setTotalTime(TimeFormatter.format(len));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress loop starts only while playing. progressUpdater then keeps
                    // posting itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh. It reacts only to changes made by the
                // user, and it seeks the service only if this playlist is still the service's one
                // when the drag happens.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null){
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();

                updatePlayButtons(isPlaying);

            } else {

                // The bar is disabled so it cannot be dragged while the service plays another list
                // or is missing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only when playback is running and the service holds this playlist;
     * otherwise the play button shows. Example: the service plays another screen's playlist, so
     * isPlaying is true but the list check fails, and play stays visible.
     */
    private void updatePlayButtons(final boolean isPlaying) {

        int b = (isPlaying && isCurrentPlaylistPlaying() ? 1 : 0);

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (b != 0) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (b != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blinker is stopped only if the time view has been found. The view is then left visible,
     * because the blinker may have stopped on its hidden phase.
     */
    private void stopTitleBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An argument of -1 means the color comes from the primary text color of the toolbar theme; if
     * no theme attribute exists, activeColor keeps its earlier value. inactiveColor is a secondary
     * shade of activeColor whenever a toolbar theme exists, and it equals activeColor otherwise.
     * All player controls are tinted with activeColor, and the shuffle and repeat indicators with
     * inactiveColor.
     */
    private void applyThemeColors(int primary_color) {

        if (primary_color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primary_color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = primary_color;
            }
        } else {
            activeColor = primary_color;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
    }

    /**
     * The index is set on the local playlist first, and then the item is looked up through the
     * adapter, so nothing plays until an adapter exists. The service receives this playlist and a
     * play intent carrying the index. If audioService is null, no intent is sent, but the local
     * index has still moved.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                startService(playIntent);

                // The cached title view is cleared so that updatePlaybackUi sees no view and
                // writes the new now-playing text instead of keeping the old one.
                trackTitleView = null;

                // A play intent can arrive before the connection is up. In that case the same
                // intent is used to bind, and onServiceConnected refreshes the UI later.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The mode is applied to both the local playlist and the service's playlist. The service's
     * playlist is shuffled only if its order still differs from the local playlist just shuffled,
     * so a service holding the same instance is not shuffled twice. The mode is saved under
     * PLAYLIST_MODE with commit, which writes synchronously, so getShuffleMode returns it at once.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistFromService = null;

        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();

        }
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null && playlistFromService.hasSameOrder(playlist)) {
                    shuffle = false;
                }

                if (shuffle) {
                    playlistFromService.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sp = null;

        sp = getAppPreferences();

        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();

            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor. SEQUENTIAL, and any other value,
     * gets the standard shuffle icon in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (img != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE : {
                    color = activeColor;
                    break;
                }

                default:
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode is set on the service and the local playlist, shown on the icon, and saved
     * under REPEAT_MODE, which getRepeatMode reads first. Only then is the optional toast shown.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();

            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending tinted with activeColor by the call after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);

        if (img != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF : {
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case ONE_TRACK: {
                    color = activeColor;
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }

                case ALL_TRACKS: {
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default:
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing key reads as SEQUENTIAL. A stored name that is not an enum constant makes valueOf
     * throw IllegalArgumentException. Null is returned only if the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            String mode_name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(mode_name);
        }

        return mode;
    }

    /**
     * A missing key reads as OFF. A stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getAppPreferences();

        if (sp != null) {
            String mode_name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(mode_name);
        }

        return mode;
    }

    /**
     * This is a fixed, private preferences file for the shuffle and repeat modes. It is separate
     * from the per-activity preferences (getPreferences) used for list position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences sp = this.getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * The saved preference decides. The playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The order matches getShuffleMode: the saved preference, then the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
   }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts the service,
     * so the manager finds it there when it writes the JSON file. The result comes back as
     * PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.prisalix.Audio548986.PlaylistManager.action.SAVE",
                null, this,
                Audio548986_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME",
                "Audio548986_playlist.json");
        Audio548986_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * An expander seeded with the playlist name and the current modes is built and placed in the
     * manager's slot. The manager receives the resource ids of the file, title, description and
     * type arrays, and is asked to save after expanding. The refresh spinner starts here, and the
     * EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.prisalix.Audio548986.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio548986_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio548986/playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio548986_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548986_track_files);
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548986_track_titles);
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548986_track_descriptions);
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548986_track_types);

        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548986_playlist.json");
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);
        startRefreshSpinner();
    }

    /**
     * The manager reads the saved JSON file only if it is younger than maxage milliseconds. It
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver fall
     * back to expandPlaylist.
     */
    private void loadPlaylist(long maxage) {
        Intent playlistManagerIntent = new Intent(
                "com.prisalix.Audio548986.PlaylistManager.action.LOAD",
                null, this,
                Audio548986_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME",
                "Audio548986_playlist.json");
        playlistManagerIntent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxage);
        startService(playlistManagerIntent);
    }

    /**
     * Scrolls to the row index saved by saveListPosition in this activity's own preferences;
     * without one it starts at row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);

        if (sp != null) {
            int index = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, for example an empty list or a row taller
     * than the screen, is saved as 0. The playlist's player state and current index are saved in
     * the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();

                if (e != null) {
                    e.putInt("listIndex", index);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                    }

                    if (playlist != null) {
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * If the refresh item exists, the spinner call is made now and refreshSpinning is cleared. If
     * not, only the flag is set, and onCreateOptionsMenu calls this method again once the item has
     * been inflated.
     */
    private void startRefreshSpinner () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even when no menu item exists, so a deferred request made earlier is
     * dropped.
     */
    private void stopRefreshSpinner () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and adds the URI after a
     * space for remote items. Example: title "Intro", no album, artist "Band", year "1999" gives
     * "Intro (Band, 1999)". Without a title only the URI is used. The result, possibly empty, is
     * wrapped in the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";

        if (item != null) {
            String s = item.title;

            if (s != null && s.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";

                    if (hasAlbum) {
                        s += album;

                        if (hasArtist) {
                            s += ", " + artist;
                        }

                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            s += artist;

                            if (hasYear) {
                                s += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                s += year;
                            }
                        }
                    }

                    s += ")";
                }

                if (item.isRemote()) {
                    text = s;
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;

                } else {
                    text = s;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * statusText is set before the view is touched, so the text survives in saved state even when
     * the layout has no title view yet. The view is looked up lazily and cached until onStop or
     * playTrackAt clears it.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Looked up lazily and cached for the life of the activity, because onStop does not clear this
     * reference.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }


    /**
     * play and pause are sent only when a service reference exists; otherwise the tap does
     * nothing. prev and next go to the service when it holds this playlist. Otherwise they move
     * only the local index and redraw the list, so the highlighted row changes without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play resumes from the playlist's current index, or from 0 without a playlist, with
            // player type 0. The service receives this playlist first so the index refers to the
            // right list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is true only with a non-null audioService, so the
                // service calls in this branch are covered.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                String message;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each new
                // mode.
                Playlist.RepeatMode currentMode = getRepeatMode();
                String message;
                switch (currentMode) {
                    case OFF : {
                        message = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }

                    case ONE_TRACK : {
                        message = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }

                    case ALL_TRACKS : {
                        message = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the service, but returns at once unless the service holds
     * this screen's playlist, so events from another playlist leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.prisalix.extra.STATE");

                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or names an unknown state, so the sender
                // must always include a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button early and resets position and time, so the
                    // user can cancel during buffering and sees no leftover time from the previous
                    // track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped: {
                        // onStop sets seekBar to null, so a Stopped event that comes in later
                        // looks it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        // A stopped player blanks the title unless it already reads no_track, so
                        // that message stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();

                        break;
                    }

                    // Paused shows the play button and starts the blinking time display. Playing,
                    // Preparing and Stopped stop that blinking again.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list, because the adapter draws per-row play
                // state from the shared playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prisalix.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded playlist replaces this
     * screen's playlist and keeps the saved shuffle and repeat modes. A missing saved playlist
     * starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            if ("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // updateService is worked out before the playlist field is replaced, so it
                // compares the service's playlist with the old list this screen held.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loadedPlaylist = Audio548986_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After loading, the playlist is saved again at once, so the file holds the
                    // modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a service that is already paused on this list gets
                    // the blinking time display, because no new Paused broadcast will come.
                    if (audioService != null) {

                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, or it was older than the allowed age, so the playlist
                // is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist loadedPlaylist = Audio548986_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();

            } else if (!"com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.prisalix.Audio548986.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws on a status name that PlaylistStatus does not define. Only
                // ERROR_EXPANDING has an effect.
                String error_string = intent
                        .getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");

                if (error_string != null) {

                    PlaylistStatus status = PlaylistStatus
                            .valueOf(error_string);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a reloaded playlist to the service, keeping the service's current track selected in it.
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Without a service nothing happens. Without a service playlist the loaded list is handed
        // over as it is, with no position carried over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();

            if (playlistFromService != null) {
                // Playlist.ensureInitialized() runs before the comparisons below.
                Playlist.ensureInitialized();

                // matches() is tested against the old field, isSamePlaylist() against the new list. Only
                // a service playlist equivalent to the reloaded one has its position carried over.
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it is valid and its item matches the
                    // service's real current item; otherwise the current item is searched in the
                    // loaded list, first by identity and then by URI. Example: the service says
                    // index 4 but that row no longer holds its current track, and indexOf finds it
                    // at 6, so index 6 is selected.
                    int serviceIndex = playlistFromService.getCurrentIndex();
                    boolean verifyCurrent = (serviceIndex == -1);

                    if (!verifyCurrent) {
                        AudioItem serviceCurrentItem = playlistFromService.getItem(serviceIndex);
                        verifyCurrent = !AudioItem.areSame(serviceCurrentItem,
                                audioService.getCurrentItem());
                    }

                    if (verifyCurrent) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        serviceIndex = -1;
                        if (currentItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // A track that cannot be found leaves serviceIndex at -1. That index is
                    // invalid, so the loaded list's own current index stays.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The loaded list takes the service's playback state, so the adapter draws the
                // current row as playing or paused right away.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prisalix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Only the sound codes 1, 2 and 4 are accepted. Any other value, such as the menu group 3,
     * throws IllegalArgumentException, so callers must map the group first.
     */
    private String getSoundTypeName(int soundType) {
        int resId = R.string.ringtone;

        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Creates the adapter on first use and later only swaps the playlist, keeping the scroll
     * position saved by saveListPosition. Pending auto-play starts only if the service is stopped,
     * or is paused on a different playlist, so a track already playing or paused here is left
     * alone. Example: AutoPlayTrack 2 while the service is paused on this same list clears the
     * request and plays nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio548986));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // With no service yet, the auto-play fields are left as they are, and onServiceConnected
        // handles them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean startService = false;

                Playlist playlistFromService = audioService.getPlaylist();
                boolean palylistsEqual = playlist.isSamePlaylist(playlistFromService);

                if (audioService.isStopped()) {
                    startService = true;
                } else if (audioService.isPaused() && !palylistsEqual) {
                    startService = true;
                }

                int track = autoPlayTrack;
                autoPlayTrack = -1;

                if (startService) {
                    playTrackAt(track);
                }

                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean startService = false;
                Playlist playlistFromService = audioService.getPlaylist();
                boolean palylistsEqual = playlist.isSamePlaylist(playlistFromService);

                if (audioService.isStopped()) {
                    startService = true;
                } else if (audioService.isPaused() && !palylistsEqual) {
                    startService = true;
                }
                autoPlayPending = false;
                if (startService) {
                    playTrackAt(0);
                }
            }
        }
    }

    /**
     * RecyclerView reports NO_POSITION (-1) for a row being removed, so negative indexes are
     * ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {

        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry takes the track index as its item id and the action as its group id, which is the
     * pair onContextItemSelected decodes. The info entry (group 6) is added only when the row has
     * an item; the others depend on the allow flags, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int itemIndex) {

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The item id is the track index and the group id is the action. An id of -1 goes to the
     * superclass. Example: choosing the alarm entry on row 5 gives group 3 and id 5, which after
     * the settings and storage checks ends in setTrackAsSound(5, 4).
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1 : {
                if (ringtoneAllowed) {
                    // The write-settings grant is checked before the storage permission. Without
                    // it, the settings dialog stores the request and onActivityResult continues it
                    // later.
                    if (canWriteSettings()) {
                        setAsSound(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            }

            case 2 : {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            }

            case 3 : {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            }

            case 4 : {
                Intent shareIntent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // The fallback names the app when the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // The item is parked in pendingItem before showDialog(3), because onPrepareDialog for
            // the progress dialog reads it to decide which fetch to start.
            case 6 :  {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Download-then-play. The play intent for AudioService carries the track index,
            // playlist id, manager prefix, optional title, and a PendingIntent that reloads the
            // playlist file. The whole intent is wrapped as a PendingIntent that the cache service
            // fires when the download finishes. Each wrap uses a fresh IdGenerator request code,
            // because PendingIntents that differ only in extras would otherwise be treated as the
            // same one.
            case 11 : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int rc = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent serviceStartIntent = new Intent("com.prisalix.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceStartIntent.putExtra("com.prisalix.extra.TRACK_INDEX", id);
                            serviceStartIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                serviceStartIntent.putExtra("com.prisalix.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            serviceStartIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio548986_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceStartIntent.putExtra("com.prisalix.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio548986_PlaylistManager.createLoadIntent(this,
                                    "Audio548986_playlist.json");
                            serviceStartIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, rc, serviceStartIntent, 0);

                            if (playIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download is requested by intent, with autoplay on and the
                                // PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri, false, true,
                                            playIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.prisalix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent
                                            .putExtra(
                                                    "com.prisalix.extra.FROM_URI",
                                                    audioItem.uri);
                                    serviceIntent.putExtra(
                                            "com.prisalix.extra.AUTOPLAY", true);
                                    serviceIntent
                                            .putExtra(
                                                    "com.prisalix.extra.AUTOPLAY_INTENT",
                                                    playIntent);

                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Download only: the item must be downloadable and not a live stream, and no play
            // intent is attached.
            case 12 : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null
                            && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.prisalix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.prisalix.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra(
                                    "com.prisalix.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy of the track, directly if the cache service is bound and by
            // intent otherwise.
            case 19 : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.prisalix.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.prisalix.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling a download needs the bound service; without it the choice does nothing.
            case 13 : {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14 :
            case 15 : {
                playTrackAt(id);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            }

            // Pause acts only when the row is the service's current track in this same playlist.
            // Retries and auto-play are reset first so the service does not start again by itself.
            case 16 : {
                if (audioService != null) {
                    boolean serviceIsAvailable = false;

                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        serviceIsAvailable = true;
                    }

                    if (serviceIsAvailable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }

                break;
            }

            // Stop has the same guard as pause: it applies only to the row that is currently
            // playing in this playlist.
            case 17 : {
                if (audioService != null) {
                    boolean serviceIsAvailable = false;

                    if (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        serviceIsAvailable = true;
                    }

                    if (serviceIsAvailable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }

                break;
            }

            // Restart from the beginning. The current row is sought back to 0 in the player, and
            // its saved progress in the cache is set to 0. Any other row only has its saved
            // progress reset, which needs the cache service. The list is redrawn only when
            // something changed.
            case 18 : {
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getItemUri(id), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getItemUri(id), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            default :  {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // A MetadataFetchTask for a live stream reports to this listener, tied to this activity
        // and the item.
        return new Audio548986MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        // Asset and local-file info tasks report to this callback.
        return new Audio548986TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        // Posted when an asset cannot be opened, so the dialog can still show what the item itself
        // provides.
        return new Audio548986ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoFailure() {
        // Posted when the progress dialog opens without a pending item.
        return new Audio548986ErrorRunnable(this);
    }

    /** The track-info task is done with. */
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    /** The item whose info was fetched is done with. */
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /** New track info shows from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * May be called from a task callback. It clears the task and item state at once, then posts
     * the dialog work to the main-thread handler. Artist, album and year are blanked, so those
     * sections stay hidden and only the header, stream statistics and description show.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not only dismissed, so the next request
                    // builds a fresh one.
                    removeDialog(3);

                    String headerStr;
                    String sclist;

                    // TrackMetadata.empty() is compared by identity, so only that shared instance
                    // counts as "no info".
                    if (info != null && info != TrackMetadata.empty()) {
                        // The platform line separator joins the header and the stream statistics
                        // lines.
                        String NL = System.getProperty("line.separator");

                        // When the stream reports a current song, the header shows the item title,
                        // a blank line, and the song title.
                        if (info.getSongTitle().length() > 0) {
                            headerStr = item.title + NL + NL + info.getSongTitle();
                        } else {
                            headerStr = item.title;
                        }

                        // A nonzero status shows as online.
                        String statusStr = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Each statistic is formatted through its own string resource with the
                        // number as an argument, and the lines are joined in a fixed order:
                        // status, listeners, peak, maximum, bitrate.
                        String listenersStr = getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        String peakStr = getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxStr = getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrateStr = getString(
                                R.string.metadata_bitrate,
                                info.bitrate);

                        sclist
                                = statusStr + NL
                                + listenersStr + NL
                                + peakStr + NL
                                + maxStr + NL
                                + bitrateStr;
                    } else {
                        headerStr = item.title;
                        sclist = "";
                    }

                    trackInfoTitle = headerStr;
                    trackInfoShoutcast = sclist;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always starts at the top, whatever scroll offset was saved before.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each section's heading, divider and text show
     * only when its text is non-empty. Dialog 3 starts the fetch that suits the pending item: a
     * stream fetch, an asset task or a URI task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // trackInfoView comes from onCreateDialog. If the flag was cleared, for example by the
            // dialog's own button, the views are not filled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView headerText = (TextView)trackInfoView
                    .findViewById(R.id.title_text);

            if (headerText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    headerText.setText(trackInfoTitle);
                } else {
                    headerText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistLabel = trackInfoView
                    .findViewById(R.id.artist_heading);

            View artistSep = trackInfoView
                    .findViewById(R.id.artist_line);

            TextView artistText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }

                if (artistSep != null) {
                    artistSep.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {

                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }

                if (artistSep != null) {
                    artistSep.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumLabel = trackInfoView
                    .findViewById(R.id.album_heading);

            View albumSep = trackInfoView
                    .findViewById(R.id.album_line);

            TextView albumText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }

                if (albumSep != null) {
                    albumSep.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {

                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }

                if (albumSep != null) {
                    albumSep.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearLabel = trackInfoView
                    .findViewById(R.id.year_heading);

            View yearSep = trackInfoView
                    .findViewById(R.id.year_line);

            TextView yearText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {

                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }

                if (yearSep != null) {
                    yearSep.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {

                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }

                if (yearSep != null) {
                    yearSep.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View sclabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View scsep = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView sctext = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (sclabel != null) {
                    sclabel.setVisibility(View.VISIBLE);
                }

                if (scsep != null) {
                    scsep.setVisibility(View.VISIBLE);
                }

                if (sctext != null) {
                    sctext.setText(trackInfoShoutcast);
                    sctext.setVisibility(View.VISIBLE);
                }
            } else {
                if (sclabel != null) {
                    sclabel.setVisibility(View.GONE);
                }

                if (scsep != null) {
                    scsep.setVisibility(View.GONE);
                }

                if (sctext != null) {
                    sctext.setVisibility(View.GONE);
                }
            }

            View label = trackInfoView.findViewById(R.id.description_heading);
            View sep = trackInfoView.findViewById(R.id.description_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }

                if (sep != null) {
                    sep.setVisibility(View.VISIBLE);
                }

                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView sv
                            = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (sv != null) {
                        // Posted so the scroll runs after the new text is laid out; scrolling
                        // before layout would go nowhere. It puts back the offset saved in
                        // onSaveInstanceState.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }

                if (sep != null) {
                    sep.setVisibility(View.GONE);
                }

                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {

            // A null item, for example after a restore with nothing in flight, posts the failure
            // runnable instead of a fetch.
            final AudioItem item = pendingItem;

            if (item == null) {
                if (handler != null) {
                    handler.post(newTrackInfoFailure());
                }

                return;
            }

            if (item.type.isLiveStream()) {

                // Streams are queried only if their URI has not already failed once. A failed
                // fetch records the URI in lastErrorHtml, and later requests go straight to the
                // bare info dialog.
                if (isNewErrorHtml(item.uri)) {
                    pendingItem = item;

                    MetadataFetchTask streamTask = new MetadataFetchTask(newMetadataListener(item));
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                // The stream's URI equals lastErrorHtml, so no network fetch runs and the dialog
                // opens with the empty metadata value.
                showTrackInfo(item, TrackMetadata.empty());
                return;
            }

            pendingItem = item;
            TrackInfoCallback listener = newTrackInfoCallback(item);

            // Asset paths are relative to the playlist folder. Example: folder "tracks" and uri
            // "a.mp3" open "tracks/a.mp3". An empty or null folder uses the uri as it stands.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                metadataTask = assetTask;

                try {
                    String assetPath = item.uri;
                    String folder = playlist != null ? playlist.folder : null;

                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                    }

                    // openFd throws IOException for a missing asset, and also for one stored
                    // compressed, which the catch below handles.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                } catch (IOException e) {
                    e.printStackTrace();
                    // The task and item are cleared before the fallback is posted, so a later
                    // request is not mistaken for one still running.
                    metadataTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(newTrackInfoFallback(item));
                    }
                }

                return;
            }

            // Items that are neither streams nor assets are read from their URI by
            // StreamInfoTask.
            StreamInfoTask localTask = new StreamInfoTask(listener);
            metadataTask = localTask;
            localTask.execute(new String[]{item.uri});
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548986_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the track-info state and the menu flags so onCreate can rebuild them. The scroll
     * offset is read from the live dialog view only while info is showing; otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * State is read back in onCreate instead, so here only the superclass runs.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared checker with this activity and the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This runs after onPause, when the activity is destroyed for a configuration change, so the
     * flag stays true into onDestroy in that case only. onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the controls and list, restores saved state, and obtains a playlist in one of three
     * ways. If the manager is already busy, it waits for that broadcast. If the playlist can be
     * expanded, it loads the saved file. Otherwise it builds the playlist from the resource arrays
     * and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548986_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout gives its own root view, instead of
            // replacing it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppUtils.getAppNameId(this);
        }

        boolean needLoad = false;

        Intent sourceIntent = getIntent();

        // Restoring pendingItem forces needLoad, which sets maxage to 0 below so the playlist is
        // reloaded rather than taken from an older file.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needLoad = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is read only on a fresh start, so rotating the screen does not start the same
        // track again.
        if (sourceIntent != null && savedInstanceState == null) {
            autoPlayTrack = sourceIntent.getIntExtra("AutoPlayTrack", -1);
            sourceIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio548986_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548986_track_types,
                    R.array.Audio548986_track_files);

            if (playlistExpandable) {

                needsRefresh = true;
                // Zero forces a fresh load when restoring track info or a pending item. Otherwise
                // a saved file up to 86400000 ms old is accepted, which is 24 × 60 × 60 × 1000,
                // one day.
                long maxage = showingTrackInfo || needLoad ? 0 : 86400000L;
                loadPlaylist(maxage);

            } else {

                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the saved modes, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548986/playlist_28";
                expander = expander.addTracks(this,
                        R.array.Audio548986_track_files,
                        R.array.Audio548986_track_titles,
                        R.array.Audio548986_track_descriptions,
                        R.array.Audio548986_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }

        } else {

            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist. The expandable flag is worked out again only on a fresh start, since saved
            // state already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548986_track_types,
                        R.array.Audio548986_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio548986_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout
                = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // may supply an accent color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout
                = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition finds it when the
     * playlist next loads.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Reads the player type preference, binds both services once, registers the three local
     * receivers, and refreshes the controls. Each receiver is registered only when its field is
     * null, matching onStop, which sets it back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The intent carries the START action and player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent playIntent = new Intent("com.prisalix.audio.action.START", null,
                    this, AudioService.class);

            playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so it is bound only when the audio
            // service bind is requested.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter serviceFilter
                    = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.prisalix.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.prisalix.Audio548986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.prisalix.Audio548986.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds both services, unregisters the receivers, and drops cached view
     * references. onStart reverses each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio548986_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset only together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // These cached views are cleared so later lookups go through findViewById again, and
        // updatePlaybackUi treats the title as replaceable.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * The blinker is stopped and the metadata task cancelled before the superclass teardown, so
     * neither touches views of the destroyed activity. audioService is cleared, but the binding
     * itself was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (blinker != null) {
            blinker.stop();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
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
    protected void onUserLeaveHint() {

    }

    /**
     * Share is shown as an always-visible action with its icon, or removed. The refresh item is
     * kept only when needsRefresh is set, and a spinner request that arrived before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {

            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);

        if (mode != null) {
            SubMenu modeMenu = mode.getSubMenu();
            if (modeMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                MenuItem itemMode = modeMenu.findItem(id);
                if (itemMode != null) {
                    itemMode.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);

        if (mode != null) {
            SubMenu modeMenu = mode.getSubMenu();
            if (modeMenu != null) {
                int id;

                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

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

                MenuItem itemMode = modeMenu.findItem(id);
                if (itemMode != null) {
                    itemMode.setChecked(true);

                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave success false, so after applying the mode the superclass still
     * handles the item. The repeat entries report handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        Intent serviceIntent;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            }

            case R.id.stop : {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                success = true;
                break;
            }

            // The list position is saved before expanding, so the rebuilt list can return to the
            // same row.
            case R.id.refresh : {
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                success = true;
                break;
            }

            // This entry only shows the no_current_track toast; it does not scroll.
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }

            // Prefers the service's now-playing text, plus the URI for remote items. Without a
            // service track it builds the text from the playlist's current item. If both are empty
            // it falls back to the app name. The send intent is started in every case.
            case R.id.share : {
                String nowPlayingString = "";
                Intent shareIntent = null;

                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying  = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingString.length() > 0) {
                                nowPlayingString += " ";
                            }

                            nowPlayingString += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to, AppUtils.getAppName(this, colorIndex));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(shareIntent);

                success = true;
                break;
            }
        }

        return success
                || super.onOptionsItemSelected(item);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog 2 inflates trackInfoView and keeps it, because onPrepareDialog and
     * onSaveInstanceState read views from it. Both the button and a cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                Dialog dialog
                        = new android.support.v7.app.AlertDialog.Builder(this).a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return dialog;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was cancelled, so the next info
                        // request gets a new progress dialog and a new onPrepareDialog pass.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups passed as codes by setAsSound. They map to
     * sound codes 1, 2 and 4, and a denial or an empty result does nothing. The pending choice is
     * cleared after every result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 1);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 2);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 4);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingTrackType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, the ads are refreshed and then the playlist is brought up to
     * date from the manager's last status. EXPANDED expands again, SAVED reloads with a one-day
     * limit, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio548986_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxage = 86400000L;
                loadPlaylist(maxage);
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant is now present and a
     * choice is pending, setAsSound continues it, which may still ask for storage permission.
     * Otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingTrackType != -1 && pendingItemIndex != -1) {
                        setAsSound(pendingTrackType, pendingItemIndex);
                    }
                } else {
                    pendingTrackType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A primary color of -1 leaves the controls background unchanged. The accent color always goes
     * to applyThemeColors, which treats -1 as a request to read the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary_color, int accent_color) {

        if (primary_color != -1) {
            toolbarColor = primary_color;

            LinearLayout musicControls
                    = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(
                        toolbarColor);
            }
        }

        applyThemeColors(accent_color);
    }

    /**
     * Brings cache entries in line with the playlist on a worker thread, reading the activity's
     * playlist and service fields directly. It returns whether any entry changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class SyncCacheTask extends AsyncTask {

        @Override
        protected void onCancelled() { }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = Audio548986.this.playlist;
            boolean needRefresh = false;

            // Both a playlist and a bound cache service are required; without either, the task
            // returns false and changes nothing.
            if (playlist != null && cacheService != null) {

                // When the cache cannot be used, every entry flagged as cached is marked not
                // downloaded below, even if its file exists.
                boolean enableDownloads = NetworkUtils.canUseCache();
                boolean startDownloads = NetworkUtils.canDownload();

                if (audioService != null) {
                    boolean isCurrentList
                            = playlist.isSamePlaylist(audioService.getPlaylist());

                    // AudioItem.empty() stands in when another playlist is playing, so no row here
                    // matches as current.
                    AudioItem currentItem = (isCurrentList
                            ? audioService.getCurrentItem()
                            : AudioItem.empty());

                    int listSize = playlist.size();
                    CacheItem citem = null;
                    AudioItem item = null;
                    String mediaId = null;
                    CacheItem.CacheState state = CacheItem.CacheState.NONE;
                    boolean isCurrentItem = false;

                    for (int i = 0 ; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        mediaId = item.uri;
                        isCurrentItem = item.matches(currentItem);

                        if (cacheService.hasEntry(mediaId)) {
                            citem = cacheService.getItem(mediaId);

                            // An entry flagged cached whose file is gone, or whose cache is
                            // disabled, loses its downloaded mark.
                            if (citem.cached) {
                                if (!(enableDownloads && cachedFileExists(citem.fileName))) {
                                    cacheService.setDownloaded(mediaId, false);
                                    needRefresh = true;
                                }
                            } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableDownloads && cachedFileExists(citem.fileName)) {
                                    cacheService.setDownloaded(mediaId, true);
                                } else {
                                    cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }

                            state = citem.state;
                            // Queued downloads resume only when downloading is allowed now, and
                            // only for downloadable non-stream items.
                            if (startDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentList
                                        || !isCurrentItem) {
                                    cacheService.setStatus(mediaId, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The current row gets the live state. Example: the service is streaming
                        // row 2 of this list, so row 2 becomes STREAMING, and any other row left
                        // as PLAYING became STOPPED above. A stopped service leaves the current
                        // row's state unchanged.
                        if (isCurrentList && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(mediaId, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(mediaId, CacheItem.CacheState.PLAYING);
                                }
                                needRefresh = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(mediaId, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {

                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    int listSize = playlist.size();
                    CacheItem citem = null;
                    AudioItem item = null;
                    String mediaId = null;

                    for (int i = 0 ; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        mediaId = item.uri;

                        if (cacheService.hasEntry(mediaId)) {
                            citem = cacheService.getItem(mediaId);

                            if (citem.cached) {
                                if (!(enableDownloads && cachedFileExists(citem.fileName))) {
                                    cacheService.setDownloaded(mediaId, false);
                                    needRefresh = true;
                                }
                            } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableDownloads && cachedFileExists(citem.fileName)) {
                                    cacheService.setDownloaded(mediaId, true);
                                } else {
                                    cacheService.setStatus(mediaId, CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean)result;

            // Redraws only when the background pass reported a change, and only if the task was
            // not cancelled.
            if (!isCancelled() && needsRefresh) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
