/*
 * An Android screen that shows one fixed playlist of audio tracks, controls playback through a
 * bound AudioService and keeps each row's download state in line with a bound AudioCacheService.
 * The playlist is either built directly from resource arrays or loaded or expanded by
 * Audio548929_PlaylistManager, which answers through local broadcasts. Playback state, position
 * and now-playing text come back from the service as local broadcasts, which update the seek bar,
 * title and play/pause buttons. Shuffle and repeat modes persist in one preferences file and the
 * list scroll position in another. onStart binds both services and registers the receivers, onStop
 * undoes both, and most methods accept a still-null service while the bind is pending.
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
 * Implements its own button listener plus PlaylistAdapter's row-click and context-menu callbacks,
 * so taps and long presses on list rows come back into this activity with the row position.
 */
public class Audio548929 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //intent
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    //playlists
    private static final String EXTRA_PLAYLIST_FILENAME = "com.prisalix.PlaylistManager.extra.FILENAME";
    /**
     * The same file name goes with every load, expand and save request, so the playlist manager
     * reads and writes a single file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio548929_playlist.json";
    /**
     * 86,400,000 ms is 24 hours; it is the max age passed to loadPlaylist from onCreate (when no
     * track info is showing or pending) and from onRestart.
     */
    private static final long CACHE_EXPIRATION_MILLISECONDS = 86400000L;
    //preferences
    private static final String PREFS_SHARED_PREFERENCES_NAME = "com.prisalix.AudioActivity";
    /**
     * These two keys live in the named preferences file from getAppPreferences; the three keys
     * below them are written to the activity's own getPreferences file by saveListPosition.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    //saved state
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * The keys from here through EXTRA_PLAYLIST_IS_EXPANDABLE, with the one above, are written in
     * onSaveInstanceState and read back in onCreate, so a key added on one side must also be added
     * on the other.
     */
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    //dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Both ids go through showDialog, onCreateDialog and onPrepareDialog; the progress dialog is
     * shown first, its preparation starts the fetch, and showTrackInfo then swaps it for
     * TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    //request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve as permission request codes and as the switch keys in
     * requestStorageAndSet and onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Kept apart from 1 to 3 so onActivityResult can tell the return from the system
     * write-settings screen from a permission request.
     */
    private static final int REQUEST_CODE_PERMISSION_ACTION_MANAGE_WRITE_SETTINGS = 50;
    //context menu groups
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    /**
     * Context-menu items carry a group id naming the action and an item id holding the track
     * position. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm
     * and share groups; onContextItemSelected also handles the other ids.
     */
    private static final int NOTIFICATION_MENU_GROUP_ID = 2;
    private static final int ALARM_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int CACHE_PLAY_MENU_GROUP_ID = 11;
    private static final int CACHE_QUEUE_MENU_GROUP_ID = 12;
    private static final int CACHE_CLEAR_CACHE_MENU_GROUP_ID = 13;
    private static final int CACHE_SELECT_AUDIO_MENU_GROUP_ID = 14;
    private static final int PLAY_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int CACHE_PROGRESS_MENU_GROUP_ID = 18;
    private static final int CACHE_DELETE_MENU_GROUP_ID = 19;

    /**
     * Created in onCreate; refreshList, playTrack and the receivers reach the PlaylistAdapter
     * through it.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    //parent
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean sEnabledFlag = true;
    /**
     * Lowercases a fixed word and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set only when onToolbarSwatchReady gets a palette value other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. refreshPlayerControls and the receivers compare it with
     * the no_track string to decide whether to replace the title, and it is saved across
     * recreation.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or a disconnect; playTrack binds again when it is
     * false.
     */
    private boolean playerBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not issue a second bind before the
     * connection callback arrives; onStop clears it with playerBound.
     */
    private boolean bindRequested = false;
    //cache
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The context-menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    //receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog and refilled from the trackInfo fields by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog and saved in the
     * instance state, so an open info dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, and onCreate treats a
     * restored one as a pending fetch; showTrackInfo and a cancelled progress dialog clear it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Holds the URL of a stream whose metadata fetch ended with code -1 or -3;
     * isDifferentFromLastHtml compares against it. volatile makes a write from any thread visible
     * to the next read.
     */
    volatile String lastHtml;
    /**
     * Whether the track arrays need the playlist manager to expand them; it decides between a
     * background load and a direct build in onCreate, and gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate always resets this to false; refreshList and onServiceConnected play track 0 when
     * it is true and clear it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh item was removed because
     * refreshNeeded was false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is on screen; closing it by button or cancel clears it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate looks up the app name id; the share actions fall back to that name.
     */
    int defaultSourceId = -1;
    /**
     * -1 means no request is pending; the two values survive the settings screen and permission
     * dialogs and are cleared on every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * This screen's copy of the playlist. onServiceConnected can swap it for the service's own
     * instance when both describe the same playlist, and the playlist-manager broadcasts replace
     * it with the loaded one.
     */
    private Playlist playlist;
    private AudioCacheApi cacheStatus;
    /**
     * These view references are looked up lazily; titleView and seekBar are cleared in onStop so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused so a new message replaces the shown one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites both before the icons are tinted.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Gates for the context-menu actions; onCreateItemContextMenu and onContextItemSelected check
     * each one.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Flipped on every tick of blinkTimer to alternate the current-time view's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the Runnables posted from task callbacks run on the thread
     * that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text. Title "Song", artist "A", empty album and year "1999" give the label
     * "Song (A, 1999)"; a remote item adds " " and its URI; an item without a title uses only its
     * URI; a null item leaves the label empty. The label is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String label = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                if (artist != null) {
                    if (artist.length() > 0) {
                        hasArtist = true;
                    }
                }

                boolean hasAlbum = false;
                if (album != null) {
                    if (album.length() > 0) {
                        hasAlbum = true;
                    }
                }

                boolean hasYear = false;
                if (year != null) {
                    if (year.length() > 0) {
                        hasYear = true;
                    }
                }

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, so a bare title never gets an empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    label = trackTitle + " (";

                    // Artist leads; album and year follow it with ", " separators, and when artist
                    // is empty the first present field starts the list without a separator.
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else {
                        // Example without an artist: album "B" and year "2001" give "(B, 2001)".
                        if (hasAlbum) {
                            label += album;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                label += year;
                            }
                        }
                    }

                    label += ")";
                } else {
                    label = trackTitle;
                }

                // A remote item also shows its URI, so a stream address is shared with the title.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // Without a title, the URI stands in for the whole label; an empty URI leaves the
                // label empty.
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // The listening_to format string receives the label even when it is empty.
        return getString(R.string.listening_to, label);
    }

    /**
     * Stores the pending action first so that the rationale dialog, the permission result or the
     * direct path can all find it. If storage writing is already granted, it sets the sound at
     * once and clears the pending state; otherwise the work resumes in onRequestPermissionsResult.
     */
    private void requestStorageAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // The check is against external storage writing, since setAsSoundType hands the track to
        // SetRingtoneService only after this step.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, a confirm dialog explains first;
            // only its positive button goes on to the permission request, using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio548929.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative button or any other choice drops the pending
                                        // action, so a later permission result finds nothing to
                                        // resume.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Direct request; the result comes back through onRequestPermissionsResult with
                // this same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the code picks the RingtoneManager type, and an unknown
            // code does nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSoundType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the synchronous path so a later permission result cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent expandIntent = new Intent("com.prisalix.Audio548929.PlaylistManager.action.LOAD", null, this,
                Audio548929_PlaylistManager.class);
        expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // maxAge is 24 hours from onCreate and onRestart, or 0 from onCreate when track info is
        // showing or pending.
        expandIntent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(expandIntent);
    }

    /**
     * Called from fetch callbacks and from onPrepareDialog. It clears loadTask and pendingItem at
     * once so recreation will not restart a finished fetch, then on the handler removes the
     * progress dialog and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final TrackInfo tags) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted so the dialog changes run through the handler even when a task callback calls
            // this directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcast = "";

                    // The reference check against TrackMetadata.empty() marks "no stream data",
                    // which leaves the stream section empty. Artist, album and year come from the
                    // file's tags, blank (their sections hidden) when there are none.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream song title goes under the item title after a blank
                        // line: "Radio" and "Tune" become "Radio", a blank line, then "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
                        // A non-zero status picks the online text; each later line inserts
                        // listener counts or the bitrate into its format string.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // Reset so a freshly opened dialog starts at the top; onSaveInstanceState
                    // records the real scroll only while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog created the first time, and onPrepareDialog
                    // refills its views from the fields set just above.
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode restore the shuffle drawable tinted with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only retints with the accent colour and keeps the drawable already set.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * icon, stores the mode name so getShuffleMode prefers it later, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist can be a separate object from the activity's, so it gets the mode
        // separately.
        Playlist localPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity
                // playlist's; with no activity playlist it is always reshuffled.
                boolean mustPlaylist = playlist != null ? !localPlaylist.hasSameOrder(playlist) : true;
                if (mustPlaylist) {
                    localPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value on the very
                // next call.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes use the secondary colour; ONE_TRACK switches to the repeat-one
     * drawable; ALL_TRACKS uses the repeat drawable with the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK changes the drawable itself, so the two active modes differ by
                // icon as well as tint.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's playlist, refreshes the icon, persists
     * the name for getRepeatMode, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through its setter rather than a field on its playlist, so it
        // applies even when the service holds a different playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The caller's one click listener is handed to the builder twice, so it must tell buttons
     * apart by the which value; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play is shown and pause hidden unless keepPlaying is true and the service holds this
     * playlist; exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean keepPlaying) {
        // With keepPlaying true but the service on another playlist, the buttons still show the
        // stopped state.
        boolean playing = keepPlaying && isPlayingThisPlaylist();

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

    // True if the cached file with this name exists on disk.
    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty name; otherwise the answer is false without
        // touching the disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as already seen, so onPrepareDialog shows empty metadata for it without
     * starting a fetch.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Used when settings writing is not allowed. The positive button opens the system screen, and
     * its result returns to onActivityResult with code 50, which resumes requestStorageAndSet with
     * the stored values; any other answer or a cancel drops them.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the system screen opens
                                // on its own entry.
                                intent.setData(Uri.parse("package:com.prisalix"));
                                // Started for a result so onActivityResult can recheck
                                // canWriteSettings on return.
                                startActivityForResult(intent, REQUEST_CODE_PERMISSION_ACTION_MANAGE_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the current track selected when possible.
    private void applyPlaylistSelection(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist here is the same
        // object as newPlaylist. With a null service or a null new list nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's current list does not match, it is handed over only if it is
                // the same playlist as the new one; a service playing another playlist keeps it
                // and the method returns.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The stored index is kept only if it still points at the service's current
                    // item; otherwise the item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by URI. Example: the service plays URI X,
                            // and the new list holds X at position 5, so index becomes 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the new list reports playing, paused or stopped as
                // the service does.
                newPlaylist.playerState = audioService.getState();
            }
            // Handed over even when the service held no playlist; the retry counter restarts for
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused, so rapid calls replace the shown message.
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
     * -1 asks for the toolbar theme's primary text colour; any other value becomes the accent
     * directly. With -1 and no toolbar theme the previous accent stays. onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch value.
     */
    private void applyThemeColors(int inputColor) {
        int textColor = inputColor;
        // -1 is the marker value onCreate passes; onToolbarSwatchReady may pass it too.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        // The secondary colour starts as the accent and is derived from it only when a toolbar
        // theme exists; the shuffle and repeat indicators use it.
        secondaryColor = accentColor;
        int toolbarTheme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme2), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(accentColor);
        }
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the position is valid, then
     * refuses live streams and, for ringtones, refuses when isPhoneIdle is false. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type. A
     * position of -1 ends in the could-not-get-item toast.
     */
    private void setAsSoundType(int position, int audioType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    // Live streams are refused for every sound type before the phone check is
                    // made.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(audioType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type depends on the phone check; notification and alarm
                    // skip it.
                    if (!isPhoneIdle() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work runs in SetRingtoneService; its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", audioType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use after a start, since onStop does not clear it.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the activity playlist's current index, then, if the adapter has an item there and the
     * service is known, hands the playlist to the service and starts its play action with the
     * index. With no item or no service, only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Set before the service gets the list so the service sees the chosen track as
            // current.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        // The item comes from the adapter, so an empty adapter stops the call after the index
        // change.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Cleared so the next refreshPlayerControls finds the view again and reloads the title
            // from the service.
            titleView = null;
            // When not bound, the play intent also serves as the bind intent; onServiceConnected
            // then refreshes the controls.
            if (!playerBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, 1);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three types above are valid; any other throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the text before touching the view, so saved state and the no_track comparisons see it
     * even if the view is missing.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Registers an empty builder playlist in the manager's static slot, then asks the manager to
     * build the tracks from the four resource arrays, save the result and broadcast
     * PLAYLIST_EXPANDED; the refresh progress stays shown until that broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prisalix.Audio548929.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio548929_PlaylistManager.class);
        // Built with the saved shuffle and repeat modes so the expanded list starts with the
        // user's choices.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio548929/playlist_29";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static slot must be filled before startService, because the manager reads it while
        // expanding.
        Audio548929_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548929_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548929_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548929_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548929_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Makes the manager write the file after expanding, which is why the PLAYLIST_EXPANDED
        // branch does not call savePlaylistFile.
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress, or defers it through progressWhenReady if the menu is not
        // built yet.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist, and restores the
     * scroll position. With both a playlist and a service, it then handles autoplay: an intent
     * track beats autoPlayPending, and playback starts only if the service is stopped or paused on
     * another playlist.
     */
    private void refreshList() {
        if (this.trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548929);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs before the null checks, so the scroll position is restored even without a playlist
        // or service.
        restoreListPosition();

        // Without both, autoplay waits; onServiceConnected repeats the same check once the service
        // binds.
        if (playlist == null || audioService == null) {
            return;
        }

        // Example: AutoPlayTrack 3 while the service is paused on this playlist starts nothing,
        // and the request is still dropped below.
        if (autoPlayTrack >= 0) {
            Playlist playingList = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(playingList);

            // A service paused on this same playlist is left alone, so reopening the screen does
            // not restart the paused track.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {

                playTrack(autoPlayTrack);
            }
            // Cleared whether or not it played, so a later refresh never repeats it.
            autoPlayTrack = -1;
        } else {
            // With no pending request, it returns before the flag is reset.
            if (!autoPlayPending) {
                return;
            }

            Playlist playingList = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSamePlaylist(playingList);

            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Named file, mode 0; it holds shuffle and repeat, apart from getPreferences used for the
     * scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_SHARED_PREFERENCES_NAME, 0);
    }

    /**
     * The saved preference wins. loadSavedRepeatMode falls back to OFF when no value is stored, so
     * the playlist and service fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        // Null only when no preferences object was returned.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
     * Returns OFF when nothing was saved; a stored name that is not a RepeatMode makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf expects the enum constant name, which is what setRepeatMode stores via
            // name().
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the saved first-visible row, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LISTINDEX, 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; with a playlist it also saves the player state name and
     * the current index.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible; 0 is saved instead so restoreListPosition gets a
            // valid row.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, index);
                    if (playlist != null) {
                        // These two values share the file and the commit with the scroll position.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, even while paused or stopped; every
     * control and receiver uses it to decide whether service state belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(audioServicePlaylist);
        }
        return false;
    }

    /**
     * Below API 23 no separate permission is needed, so it answers true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when no telephony service is available or its phone type is non-zero, false
     * only for type 0; only ringtones depend on it.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present it is passed to MenuItemCompat at once; otherwise
     * progressWhenReady is set so onCreateOptionsMenu can replay the call.
     */
    private void showRefreshAction() {
        progressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
        } else {
            // Only this branch leaves the flag set; the branch above clears it.
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a menu built later does not start progress that is no
     * longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist it sets max,
     * position, times and title from the service and wires seeking; otherwise it resets the
     * controls to the no-track state.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Both checks are required; a bound service playing another playlist leaves these
            // controls disabled.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The title is reloaded from the service only if the view has not been found
                    // yet, no text is set, or the no_track text is showing; other text, such as an
                    // error message, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String name = audioService.getNowPlayingText();
                        setTrackTitle(name);
                    }
                    int current = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar and label then show zero.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // Duration -1 also becomes "0:00" instead of a formatted negative time.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Progress updates are scheduled only while playing; progressUpdater
                    // reschedules itself while playing continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // Seeking is sent only while the service still holds this
                                // playlist, but the time label follows the drag either way.
                                audioService.seekTo(progress);
                            }
                            // Progress values are in the same units as getDuration, since the
                            // bar's max comes from it.
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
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
                // Not this playlist or no service: disable, zero everything, show no_track and
                // redraw the rows so none appears active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the activity's playlist into the manager's static slot, then asks the manager to write
     * it; the slot must be set first because the service reads it.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.prisalix.Audio548929.PlaylistManager.action.SAVE", null,
                this, Audio548929_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Sets the static slot before startService, so the manager writes this playlist.
        Audio548929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops only when both exist, and forces the time back to visible because a blink tick may
     * have hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps start playback of that position through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position means the adapter had no valid row.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The header uses the track title. The position is stored as every item id, which
     * onContextItemSelected reads back; each action's allowed flag decides whether it is added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; a null item gets a generic header
            // and no info entry.
            menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires isPhoneIdle, matching the check in setAsSoundType.
        if (ringtoneAllowed && isPhoneIdle()) {
            menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548929_activity_title);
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
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here; every result still goes to
        // super.
        if (requestCode == REQUEST_CODE_PERMISSION_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // With settings writing now allowed, the stored action continues to the
                    // storage permission step; -1 in either field means nothing is pending.
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Still not allowed: the pending action is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called after the local handling for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each id below starts a service action or changes local state; unknown ids are ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, so play always targets this
                // screen's list even if another was loaded.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // 0 is used only when there is no playlist; otherwise the playlist's own current
                // index is sent.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                startService(playIntent);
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
            // Prev and next go to the service only while it holds this playlist; otherwise they
            // just move the local selection and redraw rows without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                // Local move only; nothing plays until play or a row tap.
                playlist.previous();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the track position from onCreateItemContextMenu and the group id names the
     * action. Most actions need a playlist, the service-bound ones also need this playlist to be
     * the service's, and cache actions call the cache service directly when bound or send it an
     * intent otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        Intent intent;

        int index = menuItem.getItemId();
        // -1 marks items this screen did not add, so they go to super.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int menuId = menuItem.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the fetch.
        if (menuId == TRACK_INFO_MENU_GROUP_ID) {
            if (playlist != null) {
                item = playlist.getItem(index);
                if (item != null) {
                    // Stored before showDialog because onPrepareDialog reads it during that call.
                    pendingItem = item;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
        } else {
            boolean trackEvent = false;
            Intent serviceIntent = null;
            boolean notifyChange = false;
            switch (menuId) {
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneAllowed) {
                        // Write-settings permission is checked first, then storage permission in
                        // requestStorageAndSet, then the sound is set.
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP_ID:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                // Falls back to the app's name when the built text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                case CACHE_PLAY_MENU_GROUP_ID:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Gets a fresh request code so this PendingIntent is distinct from
                            // others built here, since PendingIntents with equal intents and codes
                            // are the same object.
                            int playPendingIntentId = IdGenerator.next();
                            Playlist p = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio548929_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.prisalix.extra.TITLE", title);
                            }

                            // The service receives a second PendingIntent that loads this playlist
                            // file, under its own fresh code.
                            Intent loadIntent = Audio548929_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The play intent is wrapped so the cache service can fire it when the
                            // download allows playback.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingIntentId, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service gets the call directly; otherwise the
                                    // DOWNLOAD intent carries the same autoplay PendingIntent.
                                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                    intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CACHE_QUEUE_MENU_GROUP_ID:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Unbound: the intent is sent after the switch; bound: the download is
                            // queued at once.
                            if (audioCacheService == null) {
                                serviceIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;
                case CACHE_CLEAR_CACHE_MENU_GROUP_ID:
                    // Cancelling needs a bound cache service; nothing happens otherwise.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case CACHE_SELECT_AUDIO_MENU_GROUP_ID:
                case PLAY_MENU_GROUP_ID:
                    playTrack(index);
                    trackEvent = true;
                    break;
                case PAUSE_MENU_GROUP_ID:
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track; otherwise nothing is sent.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                    break;
                case STOP_MENU_GROUP_ID:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    break;
                case CACHE_PROGRESS_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // For the current track, playback also seeks to 0 before the saved
                        // progress is reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUri(index), 0);
                            }
                            notifyChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(index), 0);
                            notifyChange = true;
                        }
                        if (notifyChange) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CACHE_DELETE_MENU_GROUP_ID:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent("com.prisalix.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Actions that prepared an intent send it here, after the switch.
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        return true;
    }

    /**
     * Inflates the control area, wires the buttons, sets up the list, restores saved state, and
     * gets the playlist either by a manager load, a direct build from the track arrays, or a
     * broadcast from work the manager is already doing.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548929_activity_title);

        // The control area is inflated from its stub and hidden if inflation returns nothing.
        ViewStub infoAreaStub = (ViewStub) findViewById(R.id.music_controls);
        if (infoAreaStub != null) {
            infoAreaStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's.
            infoAreaStub.setInflatedId(View.NO_ID);
            View infoArea = infoAreaStub.inflate();
            if (infoArea == null) {
                infoAreaStub.setVisibility(View.GONE);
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

        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);

        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);

        // Looked up once; the share actions use it for the fallback text.
        if (defaultSourceId == -1) {
            defaultSourceId = AppUtils.getAppNameId(this);
        }

        boolean trackInfoPending = false;
        if (bundle != null) {
            // An open info dialog or a restored pending item both count as track info in progress,
            // which sets the load age to 0 below.
            trackInfoPending = bundle.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            this.lastHtml = bundle.getString(EXTRA_LAST_BAD7_HTML);
            this.pendingItem = (AudioItem) bundle.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A restored pending item means a fetch was running when the activity was recreated.
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString(EXTRA_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(EXTRA_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(EXTRA_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(EXTRA_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString(EXTRA_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            this.refreshNeeded = bundle.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation does not autoplay again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // onCreate never sets a pending play; only AutoPlayTrack can start one.
        autoPlayPending = false;

        // When the manager is idle, this screen starts the work itself; when it is busy, the
        // result arrives by broadcast to the receiver registered in onStart.
        if (!Audio548929_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548929_track_types,
                    R.array.Audio548929_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 hours normally, 0 while track info is showing or pending.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? CACHE_EXPIRATION_MILLISECONDS : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built here from the four arrays, with saved modes, and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio548929/playlist_29";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio548929_track_files,
                        R.array.Audio548929_track_titles,
                        R.array.Audio548929_track_descriptions,
                        R.array.Audio548929_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they come from the
            // bundle.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio548929_track_types,
                        R.array.Audio548929_track_files);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }
            // Shows progress if the manager is in the middle of an expansion.
            if (Audio548929_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display once.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog;
        // Managed dialogs; onPrepareDialog fills them on each show.
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and drops the pending item so recreation does
                        // not restart it; with no task running, the dialog is left as is.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on button or cancel keeps the dialog from
                                // being reopened after recreation.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (Dialog) dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing allowed, the share item gets show-as-action value 2 and its icon; otherwise
        // it is removed.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible, and its reference is stored
        // for the progress calls.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshAction made before the menu existed.
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulled so later show and hide calls skip the item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Cancelled so its callback does not show a dialog on a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The service reference is dropped here; the connection was already unbound in onStop.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent shareIntent;
        boolean consumed = false;
        int id = menuItem.getItemId();
        // The scroll position is saved before the list is replaced by expansion.
        if (id == R.id.refresh) {
            // Menu ids either act and mark consumed or fall through to super; the shuffle items
            // act without marking consumed.
            saveListPosition();
            consumed = true;
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.stop) {
            consumed = true;
            if (audioService != null) {
                Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent3);
            }
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle items set the mode without a toast.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items act only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.share) {
            consumed = true;
            String str = "";
            // Share prefers the service's now-playing text; no_track text is left out, and a
            // remote current item appends its URI.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    str = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                // Example: empty text plus remote URI X gives just "X"; non-empty text gets a
                // space before the URI.
                if (currentItem != null && currentItem.isRemote()) {
                    String newStr = str.length() > 0 ? str + " " : str;
                    str = newStr + currentItem.uri;
                }
            } else if (playlist != null) {
                // Without a service track, the activity's current item is used, if one is
                // selected.
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    str = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            // Falls back to "listening to" with the app name when nothing else was found.
            if (str.length() == 0) {
                str = getString(R.string.listening_to,
                        AppUtils.getAppName(this, defaultSourceId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, str);
            startActivity(shareIntent);
        }
        if (consumed || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListPosition finds it on the next refresh.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog shows each section only when its text is non-empty; the progress dialog
        // starts the fetch for pendingItem.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together for each section.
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
                        // Scroll restore runs only when there is a description, since only then is
                        // there long text to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after layout, when the scroll view has its content
                            // height.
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
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Local copy; the callbacks capture this item even if the field changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get stream metadata; other items get file tags.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A URL recorded in lastHtml, or a null URL, skips the fetch and shows the
                    // dialog with empty metadata.
                    if (isDifferentFromLastHtml(url)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(TrackMetadata metadata) {
                                showTrackInfo(item, metadata, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only -1 and -3 mean the stream will fail again; its fetch is then
                                // skipped next time.
                                if (code == -1 || code == -3) {
                                    // Recorded so isDifferentFromLastHtml returns false for this
                                    // URL.
                                    lastHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Shows the info dialog without stream data.
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                    return;
                }
                // File-tag path: the callback shows the dialog with empty stream data and the read
                // tags.
                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        showTrackInfo(item, TrackMetadata.empty(), tags);
                    }
                };
                // Assets are read through a file descriptor from the asset manager; any other item
                // is read from its URI by StreamInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    loadTask = task;
                    try {
                        String sourceFile = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or
                        // null folder opens the URI as is.
                        if (folder != null && !"".equals(folder)) {
                            sourceFile = folder + "/" + sourceFile;
                        }
                        // openFd throws IOException for a missing asset, which is handled below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(sourceFile)});
                    } catch (IOException error) {
                        error.printStackTrace();
                        // No task is left running, so both fields are cleared before showing the
                        // dialog without tags.
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.empty(), null);
                                }
                            });
                        }
                    }
                    return;
                }
                // Non-asset files are read from their URI by a background task.
                StreamInfoTask task = new StreamInfoTask(callback);
                loadTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item: the progress dialog is removed, posted so it runs after this
            // preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current shuffle mode; any mode other than SEQUENTIAL
        // checks the on entry.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        MenuItem mi;
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // OFF and unknown modes check the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code resumes its stored action when the first result is a grant; a denial or empty
        // result does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart, based on the manager's saved status.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio548929_PlaylistManager.readStatus(this);
            // EXPANDED reruns the expansion.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // SAVED reloads from the file, accepting a copy up to 24 hours old.
                loadPlaylist(CACHE_EXPIRATION_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before super returns its retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is pending, so onCreate can restart it.
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(EXTRA_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is saved only while the info dialog is showing; otherwise onCreate's default
        // of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The track info text is saved even when no dialog is open.
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds both services once per start; bindRequested stops a second bind before
        // onServiceConnected.
        if (!playerBound && !bindRequested) {
            bindRequested = true;

            // The START action and player type 0 go with the bind intent.
            Intent playIntent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, 1);
            // The cache service binds in the same step; cacheConnection starts the sync task when
            // it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }

        // Each receiver is registered only if not already set; onStop unregisters and nulls all
        // three.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.prisalix.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.prisalix.Audio548929.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the service connects, so the controls first show the disabled state and
        // onServiceConnected refreshes them again.
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio548929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Cancelled so it stops touching the cache service after unbinding.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next refreshPlayerControls and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteType, int swatchType) {
        // -1 leaves the control area background unchanged.
        if (paletteType != -1) {
            toolbarColor = paletteType;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch value always goes to applyThemeColors, where -1 selects the toolbar theme
        // colour.
        applyThemeColors(swatchType);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * On connect it takes the service from the binder, prepares its data files and starts a
     * CacheSyncTask; a disconnect only clears the flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is read directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file calls are made before CacheSyncTask starts reading cache entries.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeFile("Audio548929_cache.dat");
            // A new task is created on each connection and given this activity to read from.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548929.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * On connect it refreshes controls, resumes blinking if paused on this playlist, reconciles
     * the playlist with the service's, runs any pending autoplay and updates the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, read directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            refreshPlayerControls();
            // A paused service on this playlist makes the time blink right away.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A non-empty service list takes precedence when it is the same playlist; an empty
                // or missing one gets this screen's list instead.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        // Adopting the service's object makes both sides share one instance, so
                        // index and state changes are seen by both.
                        playlist = loadedPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    // The service gets this screen's list, with retries reset and autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An intent track plays first; otherwise a pending request plays track 0. Both
                // flags are cleared after playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar; it updates position and label, then reschedules itself every 1000 ms
     * while the service is playing, so it stops on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // Update the progress bar
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    // Update the seek bar
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(progress);
                    String timeText = "0:00";
                    setCurrentTime(timeText);
                }
                // Reschedule runnable
                if (audioService.isPlaying()) {
                    // Reposted only while playing.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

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
     * Handles the playlist manager's results: a load or expansion replaces the playlist and
     * applies saved modes; a failed load starts an expansion; an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: the service gets the new list only
                // if it had none or held the old list.
                boolean loadIfPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    loadIfPlaying = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                // Read before replacing the playlist, so saved modes override whatever the loaded
                // file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist load = Audio548929_PlaylistManager.getCurrentPlaylist();
                if (load != null) {
                    playlist = load;
                    // The saved modes override the loaded ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistSelection keeps the service's current track selected in the new
                    // list.
                    applyPlaylistSelection(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved right away.
                    savePlaylistFile();
                    if (loadIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, made before the field is replaced.
                boolean loadIfPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    loadIfPlaying = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist load = Audio548929_PlaylistManager.getCurrentPlaylist();
                if (load != null) {
                    playlist = load;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistSelection(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (loadIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }
                // Hidden whether or not a playlist was delivered.
                hideRefreshAction();
            } else if ("com.prisalix.Audio548929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prisalix.Audio548929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Updates controls from service broadcasts, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.prisalix.extra.STATE");

                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Playing: full refresh, pause button shown, blinking stopped.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing: title from the service and zeroed position while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Paused: play button shown and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped: the position is zeroed and any track title other than no_track is
                    // blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A no_track title is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String trackText = "";
                            setTrackTitle(trackText);
                        }
                        break;

                    default:
                        break;
                }
                // Each state change redraws all rows.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while stopped blanks the title
                // unless it already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Keeps a stopped player from showing a stale track name.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.prisalix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    // The error message is shown in the title slot, where refreshPlayerControls
                    // keeps it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background, matching each cache entry with files on disk and the
     * service's state, and returns whether anything changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio548929 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            // Reads the activity's fields directly through the reference set before execute.
            Playlist activityPlaylist = this.activity.playlist;
            boolean bool = false;
            if (activityPlaylist != null && this.activity.audioCacheService != null) {
                // Both network checks are read once before the loop.
                boolean cacheUsable = NetworkUtils.canUseCache();
                boolean downloadAllowed = NetworkUtils.canDownload();
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activityPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Without this playlist in the service, an empty item is compared, so no row
                    // counts as now playing.
                    AudioItem nowPlayingItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activityPlaylist.size();
                    // Checks cancellation between items, so onStop's cancel ends the walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.matches(nowPlayingItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is missing, or whose cache cannot be
                                // used, is marked not downloaded.
                                if (ci.cached) {
                                    if (!(cacheUsable && this.activity.isCachedFileAvailable(ci.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        bool = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(ci.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    bool = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item can be downloaded.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isNowPlaying)) {
                                    // A row still marked playing or streaming that is not the
                                    // current track becomes STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    bool = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as is while stopped.
                            if (isPlayingThisPlaylist && isNowPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    bool = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    bool = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and no play states change.
                    int trackCount = activityPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(uri);
                                // A usable cached file needs no change.
                                if (ci.cached) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Entries neither cached nor DOWNLOADED are skipped.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFileAvailable(ci.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                bool = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            // True if any entry changed.
            return bool;
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            // The background result is this Boolean.
            Boolean bool = (Boolean) paramObject;
            // Redraws only if not cancelled, something changed and the list exists.
            if (!isCancelled() && bool && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
