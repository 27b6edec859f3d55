/*
 * Runs an audio playlist screen: it builds its track list from resource arrays or gets it from a
 * playlist manager service, shows it in a RecyclerView, and drives playback through a bound
 * AudioService while a bound AudioCacheService tracks downloaded copies. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so the receivers are live only in between. When the audio service connects,
 * the two playlists are reconciled and a pending auto-play runs. Buttons and menus mostly send
 * intents to the services, whose results come back as broadcasts, task callbacks or posted
 * runnables that update the controls, dialogs and rows.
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
 * Listens to its own control buttons and to the adapter's row clicks and row context-menu
 * requests, so one instance handles every user action on the screen.
 */
public class Audio549026 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * One checker shared by every instance of the screen; isParentReachable hands it this activity
     * and the argument material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Resource id from AppUtils.getAppNameId, looked up on the first onCreate; -1 means not looked
     * up yet. It is passed to AppUtils.getAppName to build the fallback share text when no track
     * text is available.
     */
    int defaultIconId = -1;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it,
     * onStop unregisters it and clears the field, so the null check in onStart also keeps a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one pass is
     * tied to a connection.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState also reads its scroll view for the offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; saved with the instance state, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, one per section; a null or empty value hides that section's
     * heading, divider and text. They are saved with the instance state so the dialog can be
     * filled again after recreation.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;
    /**
     * Track whose info is being looked up; non-null while progress dialog 3 is pending. It is
     * saved as a parcelable, and a restored value makes onCreate treat the start as restoring
     * track info.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup behind dialog 3, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by hasNewHtml; when a live stream's URI equals it, the metadata fetch is
     * skipped. Being volatile, a write from any thread is seen by the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager service instead of
     * being built here; it decides whether playlists are loaded, refreshed on restart and saved on
     * stop.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshList, which start track 0 when it is set and an
     * auto-play index is not, and then clear it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and null again whenever that method removes the refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation is wanted while the menu item does not exist yet; saved
     * as StartProgressWhenActionReady so the wish survives recreation.
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its button and cancel listeners clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * List shown by the adapter. It may be a different object from the service's playlist;
     * isSamePlaylist decides whether the two describe the same list, and several places replace
     * this field with the service's object.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheSync;
    /**
     * Looked up lazily by the setters below; seekBar and trackTitleView are cleared in onStop so
     * the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound request waiting for a permission answer, -1 in both meaning none. The code holds the
     * request type 1, 2 or 3 and the index is a playlist index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTrackTitle; saved with the instance state and compared against the
     * no-track string to decide whether the title may be replaced.
     */
    private String lastStatusText;
    private PlayerType preferences = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * The starting values are replaced by applyThemeColors, which onCreate calls at its end and
     * onToolbarSwatchReady calls again.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set when the binding connects and cleared only in onDestroy; most actions quietly do nothing
     * while it is null.
     */
    private AudioService audioService;
    /**
     * bindRequested keeps onStart from binding again while a connection is still pending; onStop
     * resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both its context-menu entry and the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the toolbar as an always-shown action; when false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the blinking time label; the blinker's runnable flips it on each run.
     */
    private boolean titleBlinkState = false;
    /**
     * Bound to the thread that creates the activity, so runnables posted to it from task callbacks
     * run on the main thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService instance through the binder's service reference and keeps using
     * that object directly, so calls below go straight to the service rather than through intents.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The checks below allow for the reference yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls first so the seek bar, times and buttons reflect the
            // service's state before the playlists are compared.
            updatePlaybackUi();

            // A service already paused on this screen's list starts the blinking time label at
            // once, as a Paused broadcast would.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty list that isSamePlaylist matches, that object
            // replaces the local one so both share index and state; if it holds none or an empty
            // one, the local list is handed over. A different non-empty list is left alone.
            // Auto-play is turned off and retries reset in both handled cases.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An auto-play index wins over refreshPending, and both are consumed here so
                // refreshList does not start the track a second time.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // The indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the playlist or service that was just set.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True between the cache connection's callback and onStop's unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Receives the cache service and starts the pass that reconciles cache entries with this
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The order matters: select the general cache file, merge the file named for this
            // screen into it, and only then start the task that reads the entries through hasEntry
            // and getItem.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeFile("Audio549026_cache.dat");
            // A fresh task is created per connection because an AsyncTask can be executed only
            // once; the activity must be assigned before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio549026.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Discard any pending sync.
            pendingCacheSync = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible. Paused states start it,
     * and resetTitleBlink stops it and leaves the label visible, whatever phase it was in.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and shows the position; a position of -1 puts
     * the bar at -1 with 0:00 shown. It reschedules itself only while isPlaying is true, so after
     * a pause or stop it ends until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both are null before the service connects or after onStop clears seekBar; returning
            // then also ends the polling chain.
            if (audioService == null || seekBar == null) return;

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * With a title, artist, album and year are added in that order, comma-separated in
     * parentheses, and a remote track appends its URI; without a title the URI alone is used. For
     * title Song, artist Band, no album, year 1999 and a remote URI u, the text is Song (Band,
     * 1999) u. The result is wrapped in the listening_to string in every case, also for a null
     * item.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String
                    artist = item.artist,
                    album = item.album,
                    year = item.year,
                    comment;

                boolean
                    haveArtist = artist != null && artist.length() > 0,
                    haveAlbum = album != null && album.length() > 0,
                    haveYear = year != null && year.length() > 0;

                // The first present field opens the parentheses without a leading comma; each
                // later present field adds a comma and a space.
                if (haveArtist || haveAlbum || haveYear) {
                    comment = " (";

                    if (haveArtist) {
                        comment += artist;

                        if (haveAlbum) {
                            comment += ", " + album;
                        }

                        if (haveYear) {
                            comment += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        comment += album;

                        if (haveYear) {
                            comment += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        comment += year;
                    }

                    comment += ")";

                    name += comment;
                }

                // name is non-empty here because the title was, so the URI is always joined with a
                // space.
                if (item.isRemote()) {
                    String desc = item.uri;
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += desc;
                }

                trackText = name;
            }
            else {
                // No title. Fall back to the URI.
                String desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return
            getString(
                R.string.listening_to,
                trackText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549026_activity_title);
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
     * Before Android M there is no separate grant for writing system settings, so the answer is
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
     * grant now present and a request pending, the request continues in requestSetAsSound, which
     * checks storage permission next; with the grant still missing the pending request is dropped.
     * Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user enabled modifying system settings.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop are start-service intents
     * built from the service's own action strings and class, so they run through the service's
     * intent handling; all three do nothing until the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) return;

                // Play first hands the local list to the service and resets its retries, so the
                // index sent below refers to this list; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            else if (id == R.id.pause) {
                if (audioService == null) return;

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.stop) {
                if (audioService == null) return;

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this screen's list;
                // otherwise they move the local current index and redraw the rows so the highlight
                // follows.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two modes.
                Playlist.ShuffleMode ndx2 = getShuffleMode();

                if (ndx2 == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode enabled = getRepeatMode();

                switch (enabled) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        // Leave it as is.
                        break;
                }
            }
        }
    }

    /**
     * Handles actions chosen from a row's context menu. An item id of -1 or an unknown group goes
     * to the superclass; every handled group returns true, even when its flag or a null playlist
     * makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int groupId = item.getGroupId();
        int index = item.getItemId();

        if (index != -1) {
            // The group id selects the action; the item id is the playlist index.
            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
                // the write-settings grant the user is first sent to the settings screen; both
                // paths record the group and index as the pending request.
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the same text buildTrackText gives for the row, or the listening-to text
                // with the app name when that text is empty.
                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackText = this.buildTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText =
                                        this.getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, defaultIconId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Remembers the track and opens progress dialog 3, whose onPrepareDialog starts
                // the lookup for gettingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            gettingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Both groups play the row's track and select it in the local list.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and restart act only when the service plays this same list and the
                // row is its current track.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean same = playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index);
                        if (same) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(action);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean same = playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index);
                        if (same) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(action);
                        }
                    }
                    break;
                }
                // Restart seeks to 0 and resets the cache service's stored position for the URI,
                // so the next play starts from the beginning; for a row that is not playing only
                // the stored position is reset, and only while the cache service is bound.
                case 18: {
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean same = playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(index);
                        if (same) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUri(index), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUri(index), 0);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent that starts the service.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.prisalix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisalix.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Only downloadable tracks that are not live streams qualify. The PLAY intent
                // carries the index, player type 0, playlist id, manager preference name, an
                // optional title and a pending load of the saved playlist, and is handed to the
                // cache service as a PendingIntent.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator number as its request
                            // code, since PendingIntents that differ only in extras would
                            // otherwise match an existing one and reuse its extras.
                            int requestId = IdGenerator.next();

                            String baseTitle = audioItem.title;

                            // Download the track and start playing it once it is cached.
                            Intent serviceIntent =
                                new Intent(
                                    "com.prisalix.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio549026_PlaylistManager.getPreferencesName());
                            if (baseTitle != null && !baseTitle.isEmpty()) {
                                serviceIntent.putExtra("com.prisalix.extra.TITLE", baseTitle);
                            }

                            Intent loadIntent = Audio549026_PlaylistManager.createLoadIntent(this, "Audio549026_playlist.json");
                            PendingIntent loadAction = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT", loadAction);

                            PendingIntent playAction =
                                PendingIntent.getService(
                                    this,
                                    requestId,
                                    serviceIntent,
                                    0);

                            // A null PendingIntent is reported to the user instead of starting a
                            // download.
                            if (playAction != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playAction);
                                }
                                else {
                                    Intent intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                    intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", playAction);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing, directly through the bound cache service or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling works only while the cache service is bound; no intent is sent
                // otherwise.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the screen, restores saved state and starts getting the playlist. Binding happens in
     * onStart, so playlist and service meet later in onServiceConnected or refreshList, whichever
     * finds both present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549026_activity_title);

        // The controls layout goes into the stub; an inflated id of -1 lets the inflated layout
        // keep its own id, and the button lookups below find the views it adds.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their click listener. A button missing from the layout is
        // skipped.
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

        // stop is optional.

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full layout pass when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a later onCreate on the same instance keeps the value.
        if (defaultIconId == -1) {
            defaultIconId = AppUtils.getAppNameId(this);
        }

        // Becomes true when the dialog was showing or a lookup was pending, which makes the
        // playlist load below pass zero as its maximum age.
        boolean restoringTrackInfo = false;

        // Reads back the keys onSaveInstanceState wrote, under the same names.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once; updatePlaybackUi later replaces it only under its
            // own conditions.
            lastStatusText = savedInstanceState.getString("StatusText");
            if (lastStatusText != null) {
                setTrackTitle(lastStatusText);
            }

            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play request is read only on a fresh start, so recreating the activity does not
        // play the track again.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // With the manager idle, an expandable playlist is requested from the manager's saved file
        // and arrives through PlaylistManagerReceiver; otherwise it is built here from the
        // resource arrays and shown at once. While the manager is busy, only the flags are set and
        // the result comes by broadcast.
        if (!Audio549026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio549026_track_types, R.array.Audio549026_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A playlist older than one day is reloaded, unless track info is being restored.
                long maxAgeMillis = 0L;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // The playlist is not expandable. Create it and display it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name and owner class are used by expandPlaylist, so the built list and
                // an expanded one describe the same playlist.
                expander.name = "Audio549026/playlist_6";
                Playlist.PlaylistExpander tracks =
                    expander.addTracks(
                        this,
                        R.array.Audio549026_track_files,
                        R.array.Audio549026_track_titles,
                        R.array.Audio549026_track_descriptions,
                        R.array.Audio549026_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle and repeat modes are used, so the new list starts in the
                // user's last modes.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio549026_track_types, R.array.Audio549026_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The playlist is being loaded or expanded; the receiver picks up the result.
            if (Audio549026_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 holds the track-info view and dialog 3 is an indeterminate progress dialog shown
     * during the lookup. Their contents are set in onPrepareDialog, which runs on every
     * showDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both listeners clear showingTrackInfo, so a later save does not reopen the
                // dialog after recreation.
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)

                    .a(
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })

                    .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup, clears the pending track so it is not saved
                // with the instance state, and removes dialog 3 so the next showDialog(3) builds a
                // fresh one.
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                gettingTrackItem = null;

                                removeDialog(3);
                            }
                        }
                    });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Keeps share as an always-shown toolbar action or removes it, and keeps the refresh item only
     * when needRefreshAction is set. An animation requested before the menu existed is started
     * here, once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and any lookup so neither touches the finished activity; the service
     * reference is dropped here rather than in onStop.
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

        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and asks the manager to rebuild the playlist. Repeat items
     * need a playlist; shuffle items run without one and leave handled false, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the list position, then expand and save the playlist again.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track:
                // Shows the no-current-track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Prefers the service's now-playing text unless it is the no-track string, with the
            // URI of a remote current track appended. Without a service track it uses the local
            // current item; with no text at all it falls back to listening to the app name.
            case R.id.share:
                String trackDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, track);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        String permanentUri = currentTrack.uri;

                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }

                        trackDescription += permanentUri;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem shareItem = playlist.getCurrentItem();
                            trackDescription = buildTrackText(shareItem);
                        }
                    }
                }

                if (trackDescription.length() == 0) {
                    trackDescription =
                        getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, defaultIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Storing the scroll position here keeps it for restoreListPosition even if the process
        // ends while the screen is in the background.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be shown and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView
                        title =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing or empty title shows the no-title string instead of leaving
                        // the field blank.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View
                        artistHeading = trackInfoView.findViewById(R.id.artist_heading),
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView
                        artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows heading, divider and text only for a non-empty string and
                    // hides all three with GONE otherwise, so an empty section leaves no gap.
                    // Album, year, stream status and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View
                        albumHeading = trackInfoView.findViewById(R.id.album_heading),
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView
                        album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View
                        yearHeading = trackInfoView.findViewById(R.id.year_heading),
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView
                        year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }


                    View
                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView
                        shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream-status section shows the listener and bitrate lines that
                    // showTrackInfo builds from live-stream metadata.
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
                    }
                    else {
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


                    View
                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView
                        description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the info dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the new text is laid out; a
                            // ScrollView clamps scrollTo to its content, and the old height would
                            // cut the offset short.
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams use MetadataFetchTask on the URI; when the URI equals lastBadHtml the
            // fetch is skipped and empty metadata is shown at once. Other tracks use AssetInfoTask
            // on an opened asset descriptor, or StreamInfoTask on the URI. The task goes into
            // trackInfoTask so it can be cancelled.
            case 3: {
                final AudioItem track = gettingTrackItem;

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (hasNewHtml(track.uri)) {
                            gettingTrackItem = track;

                            MetadataFetchTask.Listener localCallback = newMetadataListener(track);

                            MetadataFetchTask task = new MetadataFetchTask(localCallback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                        else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                    }
                    else {
                        gettingTrackItem = track;

                        TrackInfoCallback localCallback = newTrackInfoCallback(track);

                        if (track.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(localCallback);
                            trackInfoTask = task;
                            try {
                                // With folder audio and file a.mp3 the asset path is audio/a.mp3;
                                // a null or empty folder uses the file name alone.
                                String fileName = track.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                String assetPath;

                                if (prefix == null || "".equals(prefix)) {
                                    assetPath = fileName;
                                }
                                else {
                                    assetPath = prefix + "/" + fileName;
                                }

                                task.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(newEmptyTrackInfoRunnable(track));
                                }
                            }
                        }
                        else {
                            final StreamInfoTask task = new StreamInfoTask(localCallback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                }
                else {
                    // Without a pending track the error runnable is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(newTrackInfoErrorRunnable());
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to open; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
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

                MenuItem menuItem = repeatModeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestSetAsSound and map to sound types 1, 2 and 4; a granted
     * alarm request (code 3) calls setAsSound(pendingTrackIndex, 4). The pending request is
     * cleared afterwards whatever the outcome, also for codes the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending information even if it succeeds.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from stopped, an expandable playlist follows the manager's saved status: EXPANDED
     * triggers a new expansion and SAVED a load accepting a file up to a day old; any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio549026_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * Sets retainingInstance before the superclass builds the retained object; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset key
     * is written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        if (gettingTrackItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        saveInstanceState.putString("LastBad7Html", lastBadHtml);

        saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);

        saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        saveInstanceState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        saveInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveInstanceState.putString("StatusText", lastStatusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, then registers the
     * receivers for service state, ringtone results and manager results. With BIND_AUTO_CREATE the
     * services are created if needed, and their connection callbacks arrive later on the main
     * thread.
     */
    @Override
    public void onStart() {
        super.onStart();

        preferences = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prisalix.Audio549026.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // If audioService still holds the instance from an earlier binding, the controls reflect
        // it now; otherwise the idle state is shown until onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters every receiver, drops
     * cached views and stops the animation. Because bindRequested is reset, the next onStart binds
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio549026_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbind the service.
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar also makes a pending progressUpdater run return without touching the
        // view.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A matched value of -1 leaves the control background alone; matchedDark goes to
     * applyThemeColors, where -1 again means taking the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int matched, int matchedDark) {
        if (matched != -1) {
            toolbarColor = matched;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(matchedDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The track-info helpers of dialog 3; a screen that extends this one hands its own.
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // Each factory returns a helper that holds this activity and the track.
        return new MetadataLoadCallback(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549026TrackInfoCallback(this, item);
    }

    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new TrackInfoReadyRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    // The helpers' steps: the request is over (no task to cancel, no pending item), and the
    // description starts at its top.
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    void refreshTrackInfoDialog() {
        gettingTrackItem = null;
    }

    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * True when key is non-null and differs from lastBadHtml. With lastBadHtml equal to u, a
     * request for u returns false, so dialog 3 shows empty metadata without fetching.
     */
    private boolean hasNewHtml(String key) {
        String bad7Html = lastBadHtml;

        boolean rebuild =
            key != null &&
            !key.equals(bad7Html);

        return rebuild;
    }

    private static String getEventName() {
        // Yields audio_event in every case.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * SHUFFLE tints the icon with the accent color and keeps the current drawable; every other
     * mode resets the icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling them for SHUFFLE,
     * then updates the indicator, stores the mode name under PLAYLIST_MODE and shows the message
     * if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist[] playlists;
        Playlist first = null;

        if (this.audioService != null) {
            first = this.audioService.getPlaylist();
        }

        playlists = new Playlist[] {
            first,
        };

        for (Playlist pl : playlists) {
            if (pl != null) {
                pl.shuffleMode = mode;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service list is shuffled only when hasSameOrder reports an order
                    // different from the local list, or there is no local list, so a list already
                    // shuffled above is not shuffled again.
                    if (playlist == null || !pl.hasSameOrder(playlist)) {
                        pl.shuffle();
                    }
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spEditor = prefs.edit();
            if (spEditor != null) {
                spEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the mode is on disk before
                // the toast appears.
                spEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color, ALL_TRACKS shows it
     * in the accent color, and ONE_TRACK swaps to the single-track icon in the accent color. In
     * ALL_TRACKS the second setColorFilter call replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service and the local list, updates the indicator, stores the mode
     * name under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor spEditor = prefs.edit();
            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", mode.name());
                spEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Needs storage write permission. If granted, the sound is set at once and the pending request
     * cleared; if a rationale should be shown, a confirm dialog explains first; otherwise the
     * permission is requested directly. The request type doubles as the permission request code,
     * which onRequestPermissionsResult maps back.
     */
    private void requestSetAsSound(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String neededPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, neededPermission)
            == PackageManager.PERMISSION_GRANTED) {
            // The request code 3 stands for the alarm sound, whose ringtone type is 4.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, neededPermission)) {
            showConfirmDialog(
                this.getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String neededPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // pendingRequestCode is read when the button is clicked; the
                                // negative button and cancelling clear the pending request.
                                ActivityCompat.requestPermissions(Audio549026.this, new String[]{neededPermission}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
        }
        else {
            ActivityCompat.requestPermissions(this, new String[] { neededPermission }, type);
        }
    }

    /**
     * loadRepeatMode returns a stored or default name, so this chain is reached only when no
     * preferences are available; then the playlist, the service and finally OFF are tried in that
     * order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the playlist, the service and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * A fixed-name private preference file holding the modes, separate from the activity's own
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.prisalix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, with the list's player
     * state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the current index and player state.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;

        String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

        return Playlist.RepeatMode.valueOf(name);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;

        String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

        return Playlist.ShuffleMode.valueOf(name);
    }

    /**
     * Only the scroll position is restored; the player state and current track saved with it are
     * not read here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;

        final int index = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * False while the service is unbound or no playlist exists, so actions that depend on it fall
     * back to the local list.
     */
    private boolean isPlayingPlaylist() {
        boolean result =
            audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * The listeners handed in tell the buttons apart by the which argument, as those in
     * requestSetAsSound and requestWriteSettingsPermission do; the cancel listener handles
     * dismissal without a button.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(confirmMessage).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package; the answer returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String confirmMessage = this.getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            confirmMessage,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.prisalix"));

                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * MEDIA_MOUNTED means mounted for reading and writing; a read-only mount gives a different
     * state, so it counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Clears the request at once, then on the main thread removes progress dialog 3, fills the
     * fields for dialog 2 and shows it. With metadata, the title gains the song after a blank line
     * and the status text lists online state, listeners, peak, maximum and bitrate, one per line;
     * empty metadata leaves the plain title and an empty status.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        trackInfoTask = null;

        gettingTrackItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        String trackInfoText = "";

                        removeDialog(3);

                        // The comparison with TrackMetadata.empty() is by reference, not by
                        // content.
                        if (metadata != null && metadata != TrackMetadata.empty()) {
                            String lineSep = System.getProperty("line.separator");

                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = track.title + lineSep + lineSep + metadata.getSongTitle();
                            }
                            else {
                                trackInfoTitle = track.title;
                            }

                            // A status of 0 shows the offline string and any other value the
                            // online one.
                            trackInfoText =
                                getString(
                                    metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep
                                + getString(
                                    R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners)
                                + lineSep
                                + getString(
                                    R.string.metadata_peak_listeners,
                                    metadata.peakListeners)
                                + lineSep
                                + getString(
                                    R.string.metadata_max_listeners,
                                    metadata.maxListeners)
                                + lineSep
                                + getString(
                                    R.string.metadata_bitrate,
                                    metadata.bitrate);
                        }
                        else {
                            trackInfoTitle = track.title;
                        }

                        trackInfoShoutcast = trackInfoText;
                        // Artist, album and year are cleared, so only the title, stream status and
                        // description sections can show.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        hasNewHtml(track.uri);
                    }
                });
        }
    }

    /**
     * With -1 the accent becomes the primary text color of the toolbar theme when that attribute
     * resolves, otherwise accentColor keeps its value; any other argument is the accent. The
     * secondary color is derived from the accent through the theme, or equals it without one.
     * Buttons and time texts take the accent, the indicators the secondary.
     */
    private void applyThemeColors(int toolbarDarkColor) {
        if (toolbarDarkColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                toolbarDarkColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = toolbarDarkColor;
            }
        } else {
            accentColor = toolbarDarkColor;
        }

        secondaryColor = accentColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for type
     * 1 a phone radio; each failure shows its own toast. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setAsSound(int index /* Playlist index */, int type) {
        if (!isExternalStorageMounted()) {
            Toast
                .makeText(
                    this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                        this.getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
        else {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = (AudioItem) playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast
                            .makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    }
                    else {
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the view up once and reuses it; a layout without the view makes this a no-op.
     */
    private void setTotalTimeText(final String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Selects the index in the local list, then reads the item through the adapter; without an
     * adapter, an item or a service only the local index changes. Otherwise the list goes to the
     * service with auto-play off and a PLAY intent for the index is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.prisalix.extra.TRACK_INDEX", index);

                startService(intent);

                // Dropping the cached title view makes updatePlaybackUi take the service's
                // now-playing text for the new track.
                trackTitleView = null;

                // If the binding is gone, the same play intent is used to bind again; otherwise
                // the controls are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;

                    bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looks the view up once and reuses it; the blinker and resetTitleBlink act on the same cached
     * view.
     */
    private void setCurrentTimeText(final String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * Accepts only 1, 2 and 4, the types setAsSound receives; any other value throws.
     */
    private String getSoundTypeName(int type) {
        String result = null;

        switch (type) {
            case 2:
                result = this.getString(R.string.notification_sound);
                break;
            case 1:
                result = this.getString(R.string.ringtone);
                break;
            case 4:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    /**
     * Creates the adapter on first use and swaps the list on later calls, then restores the scroll
     * position. A pending auto-play index or refreshPending then starts a track, but only when
     * both a playlist and a service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio549026));
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();

                boolean same = playlist.isSamePlaylist(audioPlaylist);
                // A playing track is never interrupted; a paused service is interrupted only when
                // it is on a different list.
                if (audioService.isStopped()) {
                    // Nothing is playing, so start the requested track.
                    playTrack(autoPlayIndex);
                }
                else if (audioService.isPaused()) {
                    if (!same) {
                        // The service is paused on another playlist.
                        playTrack(autoPlayIndex);
                    }
                }

                // The index is consumed even when nothing was started, so a later refresh does not
                // play it.
                autoPlayIndex = -1;
            }
            else if (refreshPending) {
                Playlist audioPlaylist = audioService.getPlaylist();

                boolean same = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped()) {
                    // Nothing is playing, so start the first track.
                    playTrack(0);
                }
                else {
                    if (audioService.isPaused()) {
                        if (!same) {
                            // The service is paused on another playlist.
                            playTrack(0);
                        }
                    }
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The list handed over first carries only name, source, modes and owner, no
     * tracks. The result arrives as PLAYLIST_EXPANDED, and the animation runs until then or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.prisalix.Audio549026.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio549026_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio549026/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist currentList = expander.build();
        Audio549026_PlaylistManager.setCurrentPlaylist(currentList);

        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549026_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549026_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549026_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549026_track_types);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549026_playlist.json");

        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Empty or null messages show nothing.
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
     * With the refresh item present, the call on it is made now and the flag stays false;
     * otherwise the flag is set so onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshAnimation() {
        boolean setAnimating = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            setAnimating = false;
        }

        progressAnimating = setAnimating;
    }

    /**
     * Always clears the flag, so a menu created afterwards does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }

        progressAnimating = false;
    }

    /**
     * With the service playing this screen's list, enables the seek bar, sets its range, position
     * and times, starts polling while playing and shows the matching button. Otherwise it shows
     * the idle state: bar disabled at 0, 0:00 times, the no-track title, no blinking and redrawn
     * rows. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    // The service's text is taken only when the title view is not looked up yet,
                    // no title was set, or the title still reads no-track; otherwise a status such
                    // as an error message stays.
                    if (trackTitleView == null || lastStatusText == null || lastStatusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(
                            progressUpdater,
                            1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // Set anew on each call. Only user drags seek, and only while this screen's list
                // is playing; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(newPosition);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(newPosition));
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

                this.updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * maxAgeMillis tells the manager how old a saved file may be; 86,400,000 accepts one saved up
     * to a day ago. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
            new Intent(
                "com.prisalix.Audio549026.PlaylistManager.action.LOAD",
                null,
                this,
                Audio549026_PlaylistManager.class);

        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549026_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

        // Wait for it on the receiver.
    }

    /**
     * The list is handed over through the manager's static setter before the service starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.prisalix.Audio549026.PlaylistManager.action.SAVE",
                null,
                this,
                Audio549026_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549026_playlist.json");

        Audio549026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only when playing and the service is on this screen's list; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPauseButton = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPauseButton) {
                // A song is active.
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only after the time view has been looked up; it stops the blinker and forces the label
     * visible.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the text even when no title view exists, so it is still saved and compared later.
     */
    private void setTrackTitle(String title) {
        lastStatusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Passes a newly loaded list to the service while keeping its place. A service list matching
     * neither the local list nor the new one is left alone. When it differs from the local list,
     * the playing track is found in the new list by its index if that still points at it, else by
     * item, else by URI, and selected. The new list takes the service's state first.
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

                    // Keep the track the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        // The index passed here is the playlist index.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * For a valid row, adds the header title, track info, then ringtone (only with a phone radio),
     * notification, alarm and share entries by their flags, each using the row's index as item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist != null) {
            boolean valid = playlist.isValidIndex(playlistIndex);
            if (valid) {
                AudioItem item = playlist.getItem(playlistIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * True when no telephony manager is available; otherwise true unless the phone type is NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int type = telephony.getPhoneType();

            result = (type != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list. State changes switch
     * buttons, blinking, bar and title and then redraw the rows; position, now-playing text and
     * error messages update the bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prisalix.extra.STATE");

                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        resetTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetTitleBlink();

                        // A real title is blanked on stop, while the no-track text is left as it
                        // is.
                        if (lastStatusText != null && !lastStatusText.equals(Audio549026.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);

                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; while stopped, a real title already
                // shown is blanked instead of being replaced.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio549026.this.getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (lastStatusText != null && !lastStatusText.equals(Audio549026.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts the playlist the manager loaded or expanded, keeping the user's modes and the
     * service's place; a failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service counts as playing this list
                // when it holds none or the same one as the old local list.
                boolean playingPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap, so the saved modes override those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist filePlaylist = Audio549026_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a full expansion from the resources.
                expandPlaylist();
            }
            else if ("com.prisalix.Audio549026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist filePlaylist = Audio549026_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when the manager handed back no playlist.
                stopRefreshAnimation();
            }
            else if ("com.prisalix.Audio549026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // valueOf throws for a status name that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);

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
     * Reconciles each cache entry of the playlist with the file on disk and with the player. It
     * returns a Boolean telling whether any entry changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio549026 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean syncNeeded = false;

            // The task reads the activity's fields from a background thread. The playlist is read
            // once into a local, since activity.playlist may be replaced while the task runs. The
            // cache service is checked once at the start and again for each track.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once, so every track in this pass sees the same network answers.
                boolean useCache = NetworkUtils.canUseCache();
                boolean download = NetworkUtils.canDownload();

                if (activity.audioService != null) {
                    Playlist audioPlaylist = activity.audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(audioPlaylist);
                    AudioItem currentTrack;
                    // With another list playing, current is compared against AudioItem.empty();
                    // the state marking below also needs playingPlaylist, so it never runs for
                    // this list then.
                    if (playingPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }

                    int ndx = 0;
                    int length = playlist.size();

                    while (ndx < length && !isCancelled()) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            String target = audioItem.uri;

                            boolean current = audioItem.matches(currentTrack);

                            boolean haveItem = activity.audioCacheService.hasEntry(target);
                            if (haveItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(target);
                                // An entry flagged cached whose file is missing, or whose cache
                                // may not be used, is marked not downloaded; with canUseCache
                                // false every cached entry is marked so.
                                if (cacheItem.cached) {
                                    boolean exists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(target, false);

                                        syncNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(target, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(target, CacheItem.CacheState.NONE);
                                    }

                                    syncNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Check to see if the track needs to be downloaded.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!current || !playingPlaylist) {
                                        activity.audioCacheService.setStatus(target, CacheItem.CacheState.STOPPED);

                                        syncNeeded = true;
                                    }
                                }
                            }

                            // Mark the current track with the player's state.
                            if (current && playingPlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(target, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(target, CacheItem.CacheState.PLAYING);
                                    }

                                    syncNeeded = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(target, CacheItem.CacheState.PAUSED);

                                    syncNeeded = true;
                                }
                            }
                        }

                        ++ndx;
                    }
                }
                else {
                    int ndx = 0;
                    int length = playlist.size();

                    while (ndx < length && !isCancelled()) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            String mp3FileName = audioItem.uri;

                            boolean haveItem = activity.audioCacheService.hasEntry(mp3FileName);
                            if (haveItem) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mp3FileName);
                                if (cacheItem.cached) {
                                    boolean exists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(mp3FileName, false);

                                        syncNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(mp3FileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(mp3FileName, CacheItem.CacheState.NONE);
                                    }

                                    syncNeeded = true;
                                }
                            }
                        }

                        ++ndx;
                    }
                }
            }

            return syncNeeded;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground yields a Boolean in every path, so the cast holds.
            boolean syncNeeded = ((Boolean) result).booleanValue();

            // The rows are redrawn only after a change and while the task was not cancelled.
            if (!isCancelled()) {
                if (syncNeeded && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
