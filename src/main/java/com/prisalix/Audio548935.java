/*
 * Shows a track list with music controls, and links it to a playback service and a download cache
 * service. The playlist is either built straight from resource arrays or loaded, expanded and
 * saved as a JSON file by a separate playlist manager service, whose results arrive as local
 * broadcasts. The playlist field, the bound audioService and the flags refreshPending and
 * autoPlayTrack are shared between these callbacks, so whichever arrives last, the service
 * connection or the playlist, starts any pending playback. onStart binds the services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, which is why
 * the handlers check the service references for null before use. Row context menus set ringtones
 * through a permission flow, share tracks, manage cached copies and open the track info dialogs.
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
 * The activity is its own click, row-click and row context-menu listener. The adapter created in
 * setupAdapter receives this object three times, so row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio548935 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * The toolbar swatch color, used as the background color of the music controls.
     */
    private int toolbarColor;
    /**
     * The last text put into the track title view. It is saved with the instance state, and the
     * code compares it with the no_track string to decide whether a stopped player should blank
     * the title.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared in onDestroy. It is null before binding
     * finishes, so each handler tests it before sending intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and either onStop or a disconnect. onStop reads it
     * to decide whether unbindService is needed.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in the context menu fall back to startService intents
     * with a download or delete action instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop so that a
     * finished activity does not get a late list refresh.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The root view of the Track Info dialog.
     */
    private View trackInfoView;
    /**
     * The Y scroll position inside the Track Info View. This is saved in onSaveInstanceState()
     * and then restored to the actual Track Info View when onPrepareDialog() is called.
     */
    int trackInfoScrollY;
    /**
     * The text fields of the track info dialog, filled by setTrackInfo and kept across
     * configuration changes. A null or empty value hides that field's heading, divider and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item that is having its track info fetched.
     */
    AudioItem pendingItem;
    /**
     * A pending task to fetch track info.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream URI by isNewHtml. A stream whose URI equals this value skips the
     * metadata fetch and shows empty metadata. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The indicator that the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * If true, the first track is played once the playlist and the audio service are ready.
     */
    private boolean refreshPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate and used without a null check by several handlers, so those handlers
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The menu item for the refresh button in the action bar.
     */
    private MenuItem refreshMenuItem;
    /**
     * The indicator that the activity should start displaying the refresh progress
     * when the refresh action becomes ready.
     */
    private boolean refreshProgressActive;
    /**
     * The indicator that the playlist needs to be refreshed, so the action bar refresh
     * button should be shown.
     */
    private boolean refreshNeeded;
    /**
     * The indicator that the dialog with the track info fields is on the screen.
     */
    boolean showingTrackInfo;
    /**
     * The playlist to access in the activity.
     */
    private Playlist playlist;
    private AudioCacheApi playlistLoader;

    /**
     * Found again on each updatePlayerControls call and set to null in onStop, so progress updates
     * that arrive after onStop skip the seek bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate resolves it once, and later creations keep the stored
     * value.
     */
    int themeColor = -1;
    /**
     * The pending permission request code when setting a ringtone, notification sound,
     * or alarm sound.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The track list item that's waiting on a permission grant when setting a ringtone,
     * notification sound, or alarm sound.
     */
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused afterwards, so quickly toggling a mode replaces the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * The color tint for active items.
     */
    private int activeColor = -536870913;
    /**
     * The color tint for inactive items.
     */
    private int inactiveColor = -536870913;

    /**
     * Set by the connection callbacks and reset in onStop. Together with bindingStarted it keeps
     * onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * True if binding to the audio service has been requested, but the connection is still
     * being set up.
     */
    private boolean bindingStarted = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting on a selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the next blinker run shows the current time (true) or hides it (false). Each run
     * flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being built on the main thread, so runnables posted through it
     * run on the UI thread even when a background task posts them.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The screen rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The index of the track that should be played when the audio service binding
     * is complete.
     */
    private int autoPlayTrack = -1;

    /**
     * Gets the playback service from the binder, then brings the service and the screen to one
     * shared playlist. If the service already holds the same playlist, the activity adopts the
     * service's object and the current track it carries. If the service list is empty, the
     * activity's list is given to the service. Any pending auto-play or refresh play then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder passes the service through serviceRef, and the result may still be null,
            // which the checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            // A paused service on this playlist makes the current time blink straight away, the
            // same as when a Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the playlist of the audio service if it is the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From now on both sides share one Playlist object, so index changes made
                        // by the service show in this list without copying.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service has an empty or null playlist, so replace it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Play a specific track from the auto-play intent extra.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Runs even without a playlist, so the shuffle and repeat icons always match the
            // stored modes after a connect.
            updateModeIndicators();
        }// onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }// onServiceDisconnected()
    };//serviceConnection

    /**
     * The connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio548935_cache.dat");
            // The cache states are brought in line with the files and the player once connected.
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads the playlist and both services through this field, so it has to
            // be set before execute.
            cacheSyncTask.activity = Audio548935.this;
            cacheSyncTask.execute();
        }// onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the loader are cleared here, and onStop then skips
            // unbindService for this connection.
            cacheBound = false;
            playlistLoader = null;
        }// onServiceDisconnected()
    };//cacheConnection

    /**
     * Blinks the "time_current" text view while playback is paused.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        /**
         * Shows the current time when it's time to blink it on, or else hides it, and then
         * toggles the blinker visibility for the next run.
         */
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });//progressBlinker

    /**
     * Moves the seek bar and the current time text to the service's playback position, and posts
     * itself again after 1000 ms for as long as the service reports playing. A pause or stop
     * therefore ends the loop, and updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop without reposting once the service is gone.
            if (audioService == null) {
                return;
            }

            SeekBar seekBar = Audio548935.this.seekBar;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                // The service reports -1 when it has no position. The bar is then given that value
                // while the text shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio548935.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // region Audio activity

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences
                ("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode for this track list. The choices are obtained from the saved
     * preferences, a current playlist (as a fallback), an audio service (as a fallback), or
     * a default value.
     *
     * @return A <code>RepeatMode</code> value representing the repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        // Get the mode from the preferences.
        mode = readRepeatModePref();

        // readRepeatModePref returns OFF when nothing is stored, so the playlist and service
        // fallbacks are reached only when getPrefs returns null.
        if (mode == null) {
            // Check to see if there is a current playlist in memory, and use its mode if there is.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                // Check to see if there is an audio service, and use its mode if there is.
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    // Use the default mode of off if there are no other possibilities.
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }//getRepeatMode()

    /**
     * Returns the shuffle mode for this track list. The choices are obtained from the saved
     * preferences, a current playlist (as a fallback), an audio service (as a fallback), or
     * a default value.
     *
     * @return A <code>ShuffleMode</code> value representing the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        // Get the mode from the preferences.
        mode = readShuffleModePref();

        // As with repeat, the stored lookup defaults to SEQUENTIAL, so this chain runs only when
        // getPrefs returns null.
        if (mode == null) {
            // Check to see if there is a current playlist in memory, and use its mode if there is.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                // Check to see if there is an audio service, and use its mode if there is.
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // Use the default mode of sequential if there are no other possibilities.
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }//getShuffleMode()

    /**
     * Returns the stored repeat mode value from the preferences, after decoding it into
     * a RepeatMode.
     *
     * @return The RepeatMode value or null if the preferences are not available.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;
        prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // current RepeatMode constant.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }//readRepeatModePref()

    /**
     * Returns the stored shuffle mode value from the preferences, after decoding it into
     * a ShuffleMode.
     *
     * @return The ShuffleMode value or null if the preferences are not available.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs;
        Playlist.ShuffleMode mode = null;
        prefs = getPrefs();

        if (prefs != null) {
            // Stored under "PLAYLIST_MODE", and valueOf throws IllegalArgumentException if the
            // saved name is not a ShuffleMode constant.
            String modeString =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }//readShuffleModePref()

    /**
     * Restores the scroll index of the list from the saved preferences.
     */
    private void restoreListPosition() {
        int index;

        // The same activity-private preferences that saveListPosition writes. A first launch finds
        // nothing and scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            // The scroll is skipped if onCreate has not created the layout manager yet.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }//restoreListPosition()

    /**
     * Saves the first completely visible list row to the preferences, so the list can be
     * scrolled back to it when it is reloaded.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and row 0 is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Save the player state and track index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk when onPause returns,
                    // which is where this is mainly called.
                    editor.commit();
                }
            }
        }
    }//saveListPosition()

    /**
     * Gets a Boolean value indicating whether the audio service is playing this
     * activity's playlist.
     *
     * @return true if this is playing the current playlist, or false if not.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares with isSamePlaylist rather than object identity, so a loaded copy of the same
        // playlist still counts as playing here.
        return (audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }//isPlayingCurrentPlaylist()

    /**
     * Updates the service, the local playlist, the indicator icon and the stored preference in
     * that order. The mode is therefore kept even without a service or playlist, and getRepeatMode
     * reads it back from the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        // Save the repeat mode in the shared preferences.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String key = "REPEAT_MODE";

            if (editor != null) {
                // The key matches the one readRepeatModePref reads, so the cycle in onClick moves
                // on from this value next time.
                editor.putString(key, mode.name());
                editor.commit();
            }
        }

        // Show the status message as a toast if one is specified.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }// setRepeatMode()

    /**
     * Sets the mode on both the local playlist and the service playlist, reshuffling where needed,
     * then updates the icon and stores the mode. Switching to SEQUENTIAL only records the mode,
     * and this code does not restore any earlier order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Only shuffle the service's list if it isn't already in the same order.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // Save the shuffle mode in the shared preferences.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String key = "PLAYLIST_MODE";

            if (editor != null) {
                editor.putString(key, mode.name());
                editor.commit();
            }
        }

        // Show the status message as a toast if one is specified.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }// setShuffleMode()

    // endregion

    // region Listeners

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }// isParentReachable()

    @Override
    protected void onUserLeaveHint() {
    }// onUserLeaveHint()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }// onBackPressed()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548935_activity_title);
    }// getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play, pause and stop are sent as intents to the bound service. Previous and next go through
     * the service only when it plays this playlist; otherwise they just move the local current
     * index. The shuffle and repeat buttons cycle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service first, so pressing
                    // play moves playback to this list even if the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for track 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                    intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                    // Send the play intent to start or resume playing the current track.
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }//if
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, the arrow only changes which row is
                // marked current, and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Set the previous index for a local playlist.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }//if
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }//else
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Set the next index for a local playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                Playlist.ShuffleMode mode = getShuffleMode();

                // Only two modes exist here: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle the repeat mode.
                Playlist.RepeatMode mode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }//if
    }//onClick()

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }// if

        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }// onRowSelected()

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item, because the handler shows the
            // progress dialog for that item.
            menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone service, because setRingtoneFromItem refuses
        // ringtones on devices without one.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed) {
            menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed) {
            menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }// onCreateRowContextMenu()

    // endregion

    // region Menus

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the action bar items. Refresh, the current-track item, share and stop always
        // return true here, and the repeat choices do so only with a playlist; every other case
        // falls through to the superclass.
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            // Save the list position so it can be restored when the list is reloaded.
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            return true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        } else if (itemId == R.id.share) {
            // Prefers the service's now-playing text plus the stream URI for remote items. Failing
            // that it uses the local current item, and last of all a listening-to line with the
            // app name. For example, a remote item playing as "Song" gives the text for "Song"
            // plus a space and the item URI.
            String status = "";

            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();

                // The now-playing text is skipped when it is empty or equals the no_track
                // placeholder, so the share text never says "listening to" the placeholder.
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    status = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }

                    status += currentItem.uri;
                }//if
            }//if
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                status = buildNowPlayingText(playlist.getCurrentItem());
            }//else

            if (status.length() == 0) {
                status = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }

            // A plain-text ACTION_SEND lets the user pick any app that can share text.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
            startActivity(intent);
            return true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_single) {
            // The repeat choices need a playlist. Without one the tap goes on to the superclass
            // and the stored mode stays unchanged.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry for the current modes each time the menu is shown. The modes are
        // read through getShuffleMode and getRepeatMode, so the stored preference decides.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        // Check the item of the current shuffle mode.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        // Check the item of the current repeat mode.
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                MenuItem menuItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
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

                menuItem = repeatMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }//if
        }//if

        return super.onPrepareOptionsMenu(menu);
    }//onPrepareOptionsMenu()

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position that onCreateItemContextMenu stored. -1 marks items not
        // built by it, which the superclass handles.
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();

        // The group id picks the action. Groups FIRST to FIRST+2 use the type codes 1 (ringtone),
        // 2 (notification) and 3 (alarm), which are carried through the permission flow.
        switch (group) {
            // Set the ringtone.
            case Menu.FIRST:
                if (ringtoneAllowed) {
                    // Setting a system sound needs write-settings access first. Without it the
                    // user is sent to the system screen, and onActivityResult resumes with the
                    // same type and row.
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            // Set the notification sound.
            case Menu.FIRST + 1:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            // Set the alarm sound.
            case Menu.FIRST + 2:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        startSetRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share the track.
            case Menu.FIRST + 3:
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            // buildNowPlayingText wraps the text in the listening_to string, so
                            // the result is rarely empty, and the app-name fallback covers that
                            // case.
                            String status = buildNowPlayingText(item);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }//if

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                        }//if
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }//else
                    }//if
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }//else

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Show the track info.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // The item is stored so that onPrepareDialog for dialog 3, the progress
                        // dialog, knows which track to fetch info for.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Cache the selected item and play it once it is downloaded.
            case Menu.FIRST + 10:
                // Downloads the row into the cache and starts it once the download is done. A play
                // intent for this row, with the playlist id, the manager prefix and a pending load
                // intent for the playlist, is wrapped in a PendingIntent that the cache service
                // sends when the file arrives. Live streams and non-downloadable items are
                // ignored.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because with flags 0
                        // Android would return an existing PendingIntent for an equal intent and
                        // keep its old extras, such as another row's track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playTrackIntent =
                                new Intent("com.prisalix.audio.action.PLAY", null,
                                        this, AudioService.class);
                        playTrackIntent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.prisalix.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playTrackIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548935_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.prisalix.extra.TITLE", title);
                        }

                        // Specify the service to start when the playlist needs to be loaded.
                        Intent loadPlaylistIntent =
                                Audio548935_PlaylistManager.createLoadIntent(this, "Audio548935_playlist.json");
                        // The load intent lets the play request reload this screen's playlist file
                        // when the player receives it and no matching playlist is in memory.
                        playTrackIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        // Wrap the intent in a pending intent so the cache service can send it
                        // when the clip downloads.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent carrying the URI and the autoplay PendingIntent starts
                        // the service.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }//if

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }//if
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }//else
                    }
                }
                break;
            // Download the selected item into the cache.
            case Menu.FIRST + 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent cacheIntent;

                        // Without a bound cache service, a DOWNLOAD intent with autoplay false
                        // starts it instead, so the file is only cached.
                        if (audioCacheService == null) {
                            cacheIntent =
                                    new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }//else
                    }//if
                }//if

                break;
            }
            case Menu.FIRST + 12: {
                // Cancelling needs the bound cache service, and nothing happens without it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }
            case Menu.FIRST + 13:
            case Menu.FIRST + 14: {
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause the audio service.
            case Menu.FIRST + 15: {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so acting on another row's menu leaves playback untouched.
                boolean pauseIt = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                if (pauseIt) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Stop the audio service.
            case Menu.FIRST + 16: {
                boolean stopIt = audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);

                if (stopIt) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Move the playback position of the track back to the start.
            case Menu.FIRST + 17: {
                // Restarting from the beginning seeks the service to 0 only for the track it is
                // playing. For other rows only the cache service's stored progress is reset, which
                // is why the list is redrawn either way.
                boolean updateList = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        }

                        updateList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        updateList = true;
                    }

                    // Update the list in case the cache item icon has changed.
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Delete the item from the cache.
            case Menu.FIRST + 18: {
                // The cached copy is deleted through the bound service, or through a DELETE intent
                // with the item URI when the service is not bound.
                if (playlist != null) {
                    AudioItem streamItem = playlist.getItem(position);

                    if (streamItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.prisalix.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.prisalix.extra.FROM_URI", streamItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(streamItem.uri);
                        }//else
                    }//if
                }//if

                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }//switch

        return true;
    }//onContextItemSelected()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // endregion

    // region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved track info and refresh flags, and then
        // either asks the playlist manager for the playlist or builds it from resources at once.
        // Playback waits for onStart to bind the service.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548935_activity_title);
        // Inflate the music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's id, which is why onToolbarSwatchReady can look it up as a LinearLayout.
            musicControls.setInflatedId(ViewStub.NO_ID);

            // Hide the view if inflate() fails.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by updatePlayPauseButtons, so they are looked up
        // only while still null.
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

        ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main, because it is dereferenced here and in
        // several handlers without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameId(this);
        }

        boolean restoringTrackInfo;

        // A saved pendingItem means a track info fetch was under way, and it counts as restoring
        // track info even when the dialog flag is false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }//else

        Intent intent = getIntent();

        // Auto-play is read only on first creation, so a rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing is queued for refresh play at creation; only autoPlayTrack can trigger playback
        // on connect.
        refreshPending = false;

        // If the manager is already loading or expanding, no second request is sent, and the
        // broadcast it sends when done updates this screen.
        if (!Audio548935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548935_track_types,
                    R.array.Audio548935_track_files);

            // An expandable playlist shows the refresh action and loads the saved JSON. The answer
            // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers an
            // expansion.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist; ignore its age while restoring the track info.
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built straight from the resource arrays with the stored
                // modes, and the adapter is attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548935/playlist_33";
                Playlist.PlaylistExpander expander2 = expander.
                        addTracks(this,
                                R.array.Audio548935_track_files,
                                R.array.Audio548935_track_titles,
                                R.array.Audio548935_track_descriptions,
                                R.array.Audio548935_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = getRepeatMode();
                expander2.ownerClassName = getClass().getName();
                playlist = expander2.build();

                setupAdapter();
            }//else
        } else {
            // After a recreation the flags restored from the bundle are kept; on first creation
            // they are worked out from the resources.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548935_track_types,
                        R.array.Audio548935_track_files);
            }//if

            if (Audio548935_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }//else

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary text color of the toolbar theme, until
        // onToolbarSwatchReady passes a title color.
        applyThemeColors(-1);
    }//onCreate()

    @Override
    public void onPause() {
        super.onPause();
        // The list row and the player state are written whenever the screen leaves the foreground,
        // so a reload in onCreate or setupAdapter can restore them.
        saveListPosition();
        retainingInstance = false;
    }//onPause()

    @Override
    public void onResume() {
        super.onResume();
    }//onResume()

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable screen the manager status is checked: an expanded result is
        // expanded again, and a saved file is reloaded with the 86400000 ms (24 hour) age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio548935_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }//onRestart()

    @Override
    public void onStart() {
        super.onStart();
        // Binds both services once per start. bindingStarted stops a second bind while the first
        // is still connecting, and onStop clears both flags.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.prisalix.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // The cache binding shares the guard of the playback binding, so it is requested only
            // when the playback service also needs binding.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered with the local broadcast manager only while their fields
        // are null, and onStop unregisters them and clears the fields, so each start registers
        // them exactly once.
        if (audioServiceReceiver == null) {
            // Register to be notified of audio service state, text, position, track, and errors.
            IntentFilter audioFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }//if
        }//if

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter listFilter =
                    new IntentFilter("com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.prisalix.Audio548935.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, listFilter);
            }
        }//if

        // Brings the controls up to date before the service connects. With no service the bar is
        // disabled and shows "0:00".
        updatePlayerControls();
    }//onStart()

    @Override
    public void onStop() {
        // Order matters: the playlist is saved before the services are unbound, and the cache sync
        // task is cancelled before the cache service goes away.
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, to avoid overlapping writes to the same JSON file.
        if (playlistExpandable && !Audio548935_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }//if

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingStarted = false;
        }//if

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

        // These views are found again on the next start, and progress updates that come in between
        // see null and skip the seek bar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }//onStop()

    @Override
    public void onDestroy() {
        // The blinker and any track info task are stopped here, because their callbacks would
        // otherwise touch a destroyed screen.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }//onDestroy()

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }// onSaveInstanceState()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }// onRestoreInstanceState()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept over a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }// onRetainCustomNonConfigurationInstance()

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }// onToolbarSwatchReady()

    // endregion

    // region Dialogs and progress

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Inflate the track info view and show it in a dialog.
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its fields and scroll view.
                trackInfoView = layoutInflater.
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        a().
                        a(trackInfoView).
                        a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // Closing the dialog clears showingTrackInfo so that a later
                                // recreation does not bring it back.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the running fetch and removes the
                        // dialog, so the next request builds a new one. Without a pending task the
                        // cancel does nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }//if
                    }//onCancel()
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }//switch

        return dialog;
    }//onCreateDialog()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The fields are filled only while showingTrackInfo is set, which showTrackInfo does
            // just before showing the dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }//if

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field has a heading, a divider line and a text view, which are
                // shown or hidden together by whether the value is non-empty.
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
                    }//if
                }//if
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }//else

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
                    }//if
                }//if
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }//if
                }//else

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
                    }//if
                }//if
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }//else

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
                    }//if
                }//if
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }//if
                }//else

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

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
                        // Restore the scroll position inside the scroll view after its layout.
                        final ScrollView
                                scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }//if

                        // The saved scroll offset is restored only on this path, after the
                        // description has laid out, so a dialog without a description keeps its
                        // current scroll.
                        return;
                    }//if
                }//if
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }//else
            }//if
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams whose URI isNewHtml accepts get a metadata fetch from the server; a
                // rejected URI shows the dialog with empty metadata straight away.
                if (item.type.isLiveStream()) {
                    // Live streams get their metadata from the stream server.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(newMetadataListener(item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }//if

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }//if

                // Other tracks get their info from the audio file itself.
                pendingItem = item;
                TrackInfoCallback infoListener = newTrackInfoCallback(item);

                // Bundled asset tracks are read through an asset file descriptor, and other tracks
                // through their URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // With playlist folder "audio" and item URI "a.mp3" the path is
                        // "audio/a.mp3"; a null or empty folder leaves just "a.mp3".
                        String fullPath = folderName != null && !"".equals(folderName) ?
                                folderName + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    }//try
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(newTrackInfoFallback(item));
                        }//if

                        return;
                    }//catch
                }

                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // Reached only when pendingItem is null, so the empty progress dialog is removed and
            // the failure is shown.
            if (mainHandler != null) {
                mainHandler.post(newTrackInfoFailure());
            }/*if*/
        }
    }//onPrepareDialog()

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }//showConfirmDialog()

    // endregion

    // region Playlist methods

    private void setTrackTitleText(String title) {
        // The text is kept in statusText even before the view exists, so it survives a recreation
        // and can be applied later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }//setTrackTitleText()

    /**
     * Starts the playlist manager to load the playlist from its JSON file.
     *
     * @param maxAgeMillis The maximum age of the playlist file.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.prisalix.Audio548935.PlaylistManager.action.LOAD", null, this,
                Audio548935_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548935_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts the playlist manager to expand the playlist from the track resources, and
     * shows the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prisalix.Audio548935.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio548935_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio548935/playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio548935_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548935_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548935_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548935_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548935_track_types);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548935_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }//expandPlaylist()

    /**
     * The playlist is passed through the manager's static current playlist rather than in the
     * intent, so it must be set before the SAVE intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prisalix.Audio548935.PlaylistManager.action.SAVE", null, this,
                Audio548935_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548935_playlist.json");
        Audio548935_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }//savePlaylist()

    /**
     * Hands the passed playlist to the audio service, keeping the service's current track
     * selected if the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service list still matches the activity's old playlist, the index
                // search is skipped and only the state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when the item at that index is the
                    // one actually playing; a shuffle or reload can separate the two.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            // The URI may match even if the item doesn't.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }//if

                    // An index of -1, for a track that is not in the new list, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }//if

                newPlaylist.playerState = audioService.getState();
            }//if

            // A service with no playlist also reaches this, and simply takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }//if
    }//syncServicePlaylist()

    /**
     * Remembers the sound type and row, then asks the user to open the system write-settings
     * screen for this package. The answer comes back in onActivityResult under request code 50,
     * and declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.prisalix");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                        }//switch
                    }//onClick()
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }//requestWriteSettingsPermission()

    /**
     * Before API 23 the settings permission is granted at install time, so only newer releases
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }//canWriteSettings()

    /**
     * Needs storage write permission before copying the track. If it is granted, the sound is set
     * at once and the pending request is cleared. If not, it asks, first showing a rationale when
     * Android advises one, and onRequestPermissionsResult finishes the job with the remembered
     * row.
     */
    private void startSetRingtoneWithPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio548935.this, permissions,
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                }//switch
                            }//onClick()
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }//else
        }//if
        else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
            // code does nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }//else
    }//startSetRingtoneWithPermission()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }//onRequestPermissionsResult()

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 is the return from the write-settings screen. If access was granted, the same
        // sound type and row are retried, which then checks the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once the activity is back, finish setting the ringtone, etc.
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    startSetRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }//if
            }//if
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }//if

        super.onActivityResult(requestCode, resultCode, intent);
    }//onActivityResult()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }//if
            }//if
        }//if
        else {
            menu.removeItem(R.id.share);
        }//else

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressActive) {
                startRefreshProgress();
            }
        }//if
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }//else

        return super.onCreateOptionsMenu(inflater, menu, false);
    }//onCreateOptionsMenu()

    // endregion

    // region Receivers

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's load, expand and error results. On load or expand the new playlist
         * takes the stored modes, is synced into the service, is attached to the list and updates
         * the mode icons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the list this screen showed before the load.
                boolean canSetNowPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548935_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again straight away, so the stored file carries
                    // the modes just applied.
                    savePlaylist();

                    // The service switches to the new list only if it had none or was already
                    // playing this screen's list, so playback of another screen's list continues.
                    if (canSetNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }//if
                }//if
                return;
            }// PLAYLIST_LOADED

            if ("com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }// PLAYLIST_NOT_LOADED

            // Unlike a load, the expanded list is not saved here, because expandPlaylist already
            // asked the manager to save after expanding.
            if ("com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canSetNowPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the expanded playlist from the playlist manager.
                Playlist expandedPlaylist = Audio548935_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIndicators();

                    if (canSetNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }//if

                stopRefreshProgress();
                return;
            }// PLAYLIST_EXPANDED

            if (!"com.prisalix.Audio548935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prisalix.Audio548935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name. Only ERROR_EXPANDING stops the refresh
                // progress, and valueOf throws if the name is not a status constant.
                String statusName =
                        intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }//switch
                }//if
            }//if
        }//onReceive()
    }// PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prisalix.SetRingtoneService.ERROR".equals(action);
            }
        }//onReceive()
    }// SetRingtoneReceiver

    /**
     * Updates the controls from playback broadcasts. Broadcasts are handled only while the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                // The state extra must hold the name of a PlaybackState constant; valueOf throws
                // if it is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets the
                        // position to "0:00".
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }//if

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }//switch

                // Every state change redraws the rows, so the playing or paused marker follows the
                // service.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int seekPosition = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }// POSITION_CHANGED

            if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Text arriving while the player is
                // stopped is dropped, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }//elseif

                setTrackTitleText(nowPlayingText);
                return;
            }// NOW_PLAYING_TEXT_CHANGED

            if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prisalix.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title, while a null message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }//if
            }//if
        }//onReceive()
    }//AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }//onReceive()
    }//AudioCacheServiceReceiver

    /**
     * This class syncs the audio cache service's item states with the playlist and the audio
     * service, and then updates the list adapter to show which items are cached.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity object to modify.
         */
        Audio548935 activity;

        /**
         * Brings the cache service's entries into line with the files on disk and with the
         * playback service, and returns true if any entry changed so that onPostExecute redraws
         * the list. Both loops check isCancelled between tracks, so onStop can end them early.
         */
        @Override
        protected final Object doInBackground(Object[] values) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingOn = NetworkUtils.canUseCache();
                boolean autoCache = NetworkUtils.canDownload();

                // With the playback service present, the current track's cache state also follows
                // the player; without it, only the file states are checked.
                if (activity.audioService != null) {
                    boolean syncingPlaylist =
                            currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Against an empty item, matches finds no current row when the service plays
                    // another playlist.
                    AudioItem serviceItem = syncingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    result = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem localItem = currentPlaylist.getItem(i);

                        if (localItem != null) {
                            String audioURI = localItem.uri;
                            boolean currentItem = localItem.matches(serviceItem);

                            if (activity.audioCacheService.hasEntry(audioURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioURI);

                                // An entry marked cached loses that mark if caching is now off or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!(cachingOn && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioURI, false);
                                        result = true;
                                    }
                                }//if
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked cached becomes cached if
                                    // its file exists, and is reset to NONE otherwise.
                                    if (cachingOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioURI, true);
                                    }//if
                                    else {
                                        activity.audioCacheService.setStatus(audioURI,
                                                CacheItem.CacheState.NONE);
                                    }//else

                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED entries start downloading only when downloads are
                                // allowed, and this does not change the result.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (localItem.isDownloadable() && !localItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(localItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!syncingPlaylist || !currentItem)) {
                                    // A PLAYING or STREAMING mark is left over on any row that is
                                    // not the service's current track, and it is set back to
                                    // STOPPED.
                                    activity.audioCacheService.setStatus(audioURI,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }//if

                            if (syncingPlaylist && currentItem) {
                                // Sync the state of the current track with the audio service.
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }//if
                                else {
                                    // A current track that is neither playing nor paused keeps
                                    // whatever cache state it had.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(audioURI, cacheState);
                                result = true;
                            }
                        }
                    }//for
                }//if
                else {
                    // Without a playback service, only the cached flags are checked against the
                    // files, with the same rules as above.
                    int trackCount = currentPlaylist.size();
                    result = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem localItem = currentPlaylist.getItem(i);

                        if (localItem != null) {
                            String audioURI = localItem.uri;

                            if (activity.audioCacheService.hasEntry(audioURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioURI);

                                if (cacheItem.cached) {
                                    if (cachingOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(audioURI, false);
                                }//if
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingOn && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioURI, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioURI,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }//if
                    }//for
                }//else
            }//if
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return result;
        }//doInBackground()

        @Override
        protected final void onCancelled() {
        }//onCancelled()

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;

            // Update the list if any cache state has changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }//onPostExecute()
    }//CacheSyncTask

    // endregion

    // region Helper methods

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. For title "Song", album "A", artist "B" and no year this
     * gives "Song (A, B)". A remote item adds a space and its URI. An item with no title uses its
     * URI. The text is then put into the listening_to string, which also happens when the text is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // Start with the track title, followed by the album, artist and year if known.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasTrackInfo = hasAlbum || hasArtist || hasYear;

                if (hasTrackInfo) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");

                    if (hasAlbum) {
                        builder.append(album);

                        if (hasArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }//if
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }//if
                    }//if
                    else if (hasArtist) {
                        builder.append(artist);

                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }//if
                    }//if
                    else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                    title = builder.toString();
                }//if

                // Remote items get their URI appended so that the shared text contains the link.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }//if

                text = title;
            }//if
            else {
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    text = item.uri;
                }
            }//else
        }//if

        return getString(R.string.listening_to, text);
    }//buildNowPlayingText()

    private void setRingtoneFromItem(int position, int type) {
        // Copying the sound needs mounted external storage. Otherwise a toast names the sound
        // type, which getSoundTypeName derives from the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams cannot become a ringtone, notification or alarm sound.
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName), Toast.LENGTH_LONG).
                                show();
                    }//if
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs telephony, but a notification or alarm sound is still
                        // allowed on devices without it.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }//elseif
                    else {
                        // Start the ringtone setting service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item and the playlist folder travel to the service, so it can find
                        // asset tracks that sit under that folder.
                        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }//else
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).
                            show();
                }
            }//if
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }//if
        }//if
        else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG).
                    show();
        }
    }//setRingtoneFromItem()

    /**
     * Also true when no TelephonyManager is returned, so only a device reporting PHONE_TYPE_NONE
     * counts as lacking phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }//hasPhoneService()

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }//isExternalStorageMounted()

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types used
     * by the context menu.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }// getSoundTypeName()

    /**
     * Tints the music controls and the status text.
     *
     * @param themeColor The color for active items, or -1 if the toolbar theme's color
     *                   should be used.
     */
    private void applyThemeColors(int themeColor) {
        // With -1 the active color becomes the toolbar theme's primary text color, and it is left
        // unchanged if the theme attribute is missing. Play, pause, previous, next and the time
        // and title texts use the active color, while shuffle and repeat use the inactive one.
        if (themeColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = themeColor;
            }
        }//if
        else {
            activeColor = themeColor;
        }

        // The inactive color is worked out from the active color through the theme's secondary
        // color, and it stays equal to the active color if the theme cannot be resolved.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
                    activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);

        if (trackText != null) {
            trackText.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are replaced by updateShuffleIndicator and updateRepeatIndicator once the
        // modes are known.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }//applyThemeColors()

    /**
     * True for a non-null URI that differs from lastBadHtml. A null lastBadHtml accepts any
     * non-null URI.
     */
    private boolean isNewHtml(String html) {
        boolean good = false;

        if (html != null) {
            String badHtml = lastBadHtml;

            if (badHtml == null || !html.equals(badHtml)) {
                good = true;
            }//if
        }//if

        return good;
    }// isNewHtml()

    /**
     * False without a bound cache service or a file name; otherwise the file is checked at the
     * path the cache service builds.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }// cacheFileExists()

    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // Each call makes a new helper bound to this activity and the item, so a screen that
        // overrides these methods supplies its own behavior for the same fetch flow.
        return new Audio548935MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548935TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio548935ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoFailure() {
        return new Audio548935ErrorRunnable(this);
    }

    /** The track-info task is done with. */
    void clearTrackInfoTask() {
        pendingTask = null;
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
     * Called when a fetch finishes, possibly off the main thread. It clears the fetch state at
     * once, then on the main thread swaps the progress dialog for the filled track info dialog,
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing dialog 3 makes the next fetch create a new
                    // progress dialog with a new cancel listener.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }// showTrackInfo()

    /**
     * Fills the dialog fields from the item and, for live streams, from the server metadata.
     * Artist, album and year are always blank here, so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        // TrackMetadata.empty() is compared by identity and marks "no server data", which gives
        // just the item title and no server section.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            // A known song title goes under the item title after a blank line, for example "Radio"
            // followed by an empty line and then "Current Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            }//if
            else {
                trackInfoTitle = item.title;
            }

            // The server section has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast =
                    getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            nl +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
        }//if
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }//else

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }//setTrackInfo()

    /**
     * The view is looked up lazily and kept, so calls made before the controls exist change
     * nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }//setTotalTimeText()

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }//setCurrentTimeText()

    /**
     * Also finds the seek bar if onStop cleared it, unlike the broadcast handlers, which skip a
     * null bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }//resetProgress()

    /**
     * Finds the seek bar again and, when the service is playing this playlist, sets its range,
     * position, times and title from the service, starts the once-a-second updater while playing
     * and attaches the drag listener. Otherwise the controls are reset to an idle "0:00" state
     * with the no_track title.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions on
                    // the same scale that the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when there is no title view yet, no
                    // saved text, or the no_track placeholder, so a title already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }//if

                    int position = audioService.getCurrentPosition();
                    int duration = -1;
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }//if
                    else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // The updater is started only for a playing track; a paused one keeps a fixed
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag seeks only while this playlist is playing, but the time text
                        // follows the finger in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }//if
            else {
                // With no service or another playlist playing, the bar cannot be dragged, and the
                // rows are redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }//else
        }//if
    }//updatePlayerControls()

    /**
     * Reads the modes through the preference-first getters, so the icons show the stored choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }//updateModeIndicators()

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            int color;

            // SHUFFLE keeps the current icon with the active tint; SEQUENTIAL and any other value
            // restore the plain shuffle icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }//updateShuffleIndicator()

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            // ONE_TRACK shows the repeat-one icon; ALL_TRACKS, OFF and any other value use the
            // plain repeat icon. Only OFF and the default branch take the inactive tint.
            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }//switch
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }//if
    }//updateRepeatIndicator()

    /**
     * Exactly one of play and pause is visible when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this screen's playlist, so playback of another list still
        // offers play here.
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        boolean showPlayButton = !showPauseButton;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }//if

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton == null) {
            return;
        }

        if (showPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
        }//if
        else {
            pauseButton.setVisibility(View.GONE);
        }//else
    }//updatePlayPauseButtons()

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }//if

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }//if
        }//if
    }//showToast()

    /**
     * If the refresh menu item does not exist yet, the request is recorded in
     * refreshProgressActive and onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshProgressActive = false;
        }//if
        else {
            // When the refresh action becomes ready, start the progress animation.
            refreshProgressActive = true;
        }
    }//startRefreshProgress()

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start a finished refresh.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }

        refreshProgressActive = false;
    }//stopRefreshProgress()

    /**
     * Attaches the current playlist to the list, creating the adapter once and swapping its
     * playlist afterwards, then restores the saved scroll row. With the service bound it also
     * starts any pending auto-play or refresh play.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                            this, playlist,
                            R.layout.audio_list_row_audio548935));
        }//if
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }//else

        restoreListPosition();

        // Without a service the pending flags are kept, so onServiceConnected plays the track
        // later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds before ||, so playback starts when the service is stopped, or when it
                // is paused on another playlist. A track paused on this same list is left alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }//if
                // The requested track is consumed even when the service is busy and nothing
                // starts.
                autoPlayTrack = -1;
            }//if
            else {
                // Nothing is pending, so the method ends before clearing refreshPending.
                if (!refreshPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }//else

            refreshPending = false;
        }//if
    }//setupAdapter()

    /**
     * Marks the row current, then asks the service to play it with this playlist. The adapter must
     * return an item at that position, and the service must be present; otherwise only the local
     * index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        // The adapter lookup guards against a position outside the list before anything is sent to
        // the service.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that the next title update looks the view up again.
            trackTitleView = null;

            // When the service is not bound yet, binding with the same play intent makes
            // onServiceConnected refresh the controls, so the refresh below is skipped.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }//playTrack()

    /**
     * Blinking runs until stopBlinking, which also makes the current time visible again.
     */
    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }//startBlinking()

    private void stopBlinking() {
        // Without the time view nothing is stopped, since there is nothing to make visible again.
        if (progressBlinker != null && currentTimeView != null) {
            // Stop blinking and make sure the current time is visible again.
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }//stopBlinking()

    // endregion

}//Audio548935
