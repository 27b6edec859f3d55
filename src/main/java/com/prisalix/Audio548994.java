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
 * The activity is its own click, item-click and context-menu listener: the control buttons route
 * to onClick, and the PlaylistAdapter created in refreshList receives this activity for row taps
 * and per-row menus.
 */
public class Audio548994 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean statusEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;

    /**
     * Last text passed to setTrackTitle, saved as StatusText; several paths compare it with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Non-null only while registered with localBroadcastManager: onStart creates and registers it,
     * onStop unregisters and nulls it, and the null check in onStart prevents a second
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection once the cache service connects; onStop unbinds only when this is
     * true and then clears it.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder in cacheConnection; every use checks it for null, and several
     * context-menu actions fall back to a start intent when it is absent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same register-in-onStart, unregister-in-onStop pairing as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Same pairing again; this one receives the playlist manager's results.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started by cacheConnection; onStop cancels and drops it.
     */
    private Audio548994.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info scroll view; saved while the dialog shows, reapplied after
     * layout in onPrepareDialog, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3); saved across
     * recreation, and cleared once results arrive or the fetch is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background fetch currently running for the track-info dialog; onDestroy and the progress
     * dialog's cancel listener cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml compares a live stream uri with this value, and an equal uri skips the network
     * fetch; volatile makes a write from another thread visible here. Saved as LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Audio548994_PlaylistManager; it gates saving in onStop
     * and reloading in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or list refresh to start track 0; cleared once used.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * starts the spinner later.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its close and cancel listeners
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after onServiceConnected or a manager broadcast it can be the
     * very object the service holds.
     */
    private Playlist playlist;
    private AudioCacheApi playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it before the share and context-menu paths read it.
     */
    int accentColor = -1;
    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer, and
     * the track it targets; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast for mode messages, created lazily by showToast.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar; applyColorTheme, first run from onCreate, overwrites both this
     * and secondaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested keeps
     * onStart from binding again while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the ringtone, notification and alarm entries both when the context menu is
     * built and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the pause blink; each tick applies it to the time view and then flips it.
     */
    private boolean infoBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * played once, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the bind from onStart or playTrack completes. It takes the service from the
     * binder, redraws the control bar and resumes the blink if this playlist is paused there. It
     * then reconciles playlists: a non-empty service playlist that is the same as ours replaces
     * the local one, so both share one object, while an empty or absent one receives ours. Last,
     * it plays any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio548994.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio548994.this.serviceBound = true;
            Audio548994.this.updatePlayerUi();
            // Blink only when the paused service holds this activity's playlist, not another
            // screen's.
            if (Audio548994.this.audioService != null && Audio548994.this.isCurrentPlaylistPlaying()
                    && Audio548994.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio548994.this.blinkTimer != null) {
                    Audio548994.this.blinkTimer.start();
                }
            }
            // Reconciliation needs both a local playlist and a service; without either, any
            // auto-play request stays pending for refreshList.
            if (Audio548994.this.playlist != null && Audio548994.this.audioService != null) {
                Playlist servicePlaylist = Audio548994.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: adopt the service's object and point the adapter at it, then
                    // reset the service's retry count and turn its auto-play off.
                    if (Audio548994.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio548994.this.playlist = servicePlaylist;
                        Audio548994.this.audioService.retryCount = 0;
                        Audio548994.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio548994.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing loaded yet, so it is handed this playlist.
                    Audio548994.this.audioService.setPlaylist(Audio548994.this.playlist);
                    Audio548994.this.audioService.retryCount = 0;
                    Audio548994.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic start-at-track-0
                // request; both are cleared so a later reconnection does not replay.
                if (Audio548994.this.autoPlayTrack >= 0) {
                    Audio548994.this.playTrack(Audio548994.this.autoPlayTrack);
                    Audio548994.this.autoPlayTrack = -1;
                    Audio548994.this.autoPlayPending = false;
                } else if (Audio548994.this.autoPlayPending) {
                    Audio548994.this.playTrack(0);
                    Audio548994.this.autoPlayPending = false;
                }
            }
            Audio548994.this.updateShuffleIndicator(Audio548994.this.getShuffleMode());
            Audio548994.this.updateRepeatIndicator(Audio548994.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio548994.this.serviceBound = false;
        }
    };

    // Toggles the current time view to make it blink
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked the time view up.
            if (Audio548994.this.currentTimeView != null) {
                if (Audio548994.this.infoBlinkVisible) {
                    Audio548994.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio548994.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio548994.this.infoBlinkVisible = !Audio548994.this.infoBlinkVisible;
            }
        }
    });

    /**
     * Repeating tick that moves the seek bar and current-time label. It reposts itself every 1000
     * ms only while the service reports isPlaying, so the loop ends by itself after a pause or
     * stop; updatePlayerUi and nothing else in this file starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio548994.this.audioService != null) {
                if (Audio548994.this.seekBar != null) {
                    int position = Audio548994.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then reads 0:00.
                    if (position != -1) {
                        Audio548994.this.seekBar.setProgress(position);
                        Audio548994.this.setCurrentTime(formatTime(position));
                    } else {
                        Audio548994.this.seekBar.setProgress(position);
                        Audio548994.this.setCurrentTime("0:00");
                    }
                    if (Audio548994.this.audioService.isPlaying()) {
                        Audio548994.this.seekBar.postDelayed(Audio548994.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the control bar. Transport buttons become start intents so the service performs the
     * action itself; prev and next move the service only when it holds this playlist, otherwise
     * just the local cursor moves, and shuffle and repeat step through their modes. Views with
     * other ids fall through with no effect.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    // The service is given this playlist first so the index in the intent refers
                    // to it; the index is the playlist's current one, or 0 without a playlist, and
                    // the player type is 0.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.prisalix.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Service holds this playlist: let it skip so playback follows. Otherwise only the
                // local current index changes and the list is redrawn, and nothing plays.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Reached only when there is no playlist at all.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL goes to SHUFFLE, any other mode goes to SEQUENTIAL,
                // each with its toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode
                // in a toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Options menu actions. Share builds a text message, refresh saves the list position and
     * re-expands the playlist, and the shuffle and repeat radio items set modes without a toast.
     * The shuffle cases leave handled false, so super.onOptionsItemSelected is still consulted
     * after the mode changes; a repeat item with no playlist also falls through to super with
     * nothing changed.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Intent shareIntent;
        Playlist.ShuffleMode shuffleMode;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText;
                shareText = "";
                // Share text from the service: the now-playing text unless it is empty or the
                // no_track placeholder, then the item's uri for remote items. Example: text "Song"
                // and a remote uri U give the listening_to string for "Song", a space, then U.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = shareText + this.getString(R.string.listening_to, new Object[] { title });
                    }

                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
                }

                // Fallback when nothing yielded text: the listening_to string filled with the app
                // name.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.accentColor) });
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Refresh always expands from the resource arrays rather than loading the saved
                // file; the position is saved first so refreshList can scroll back to it.
                this.saveListPosition();
                this.expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, (String)null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, (String)null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, (String)null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(shareIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        // A handled action short-circuits, so super only sees unhandled items.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the listening_to share text for one item: the title, then album, artist and year in
     * that order inside parentheses with empty parts left out, then the uri for remote items.
     * Example: title "Song", album "A", no artist, year "1999" and remote uri U give "Song (A,
     * 1999) U" inside listening_to. With no title only the uri is used; a null item gives the
     * format an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if(item != null) {
            description = item.title;
            if(description != null && description.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three fields is non-empty, and
                // commas separate only the parts present.
                if(hasAlbum || hasArtist || hasYear) {
                    description = description + " (";
                    if(hasAlbum) {
                        description = description + album;
                        if(hasArtist) {
                            description = description + ", " + artist;
                        }

                        if(hasYear) {
                            description = description + ", " + year;
                        }
                    } else if(hasArtist) {
                        description = description + artist;
                        if(hasYear) {
                            description = description + ", " + year;
                        }
                    } else if(hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }

                if(item.isRemote()) {
                    if(description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                // No title: the uri alone stands in, and the remote check is skipped.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[] { description});
    }

    /**
     * Storage step of the ringtone chain. The request is parked in the pending fields first,
     * because the permission answer arrives later in onRequestPermissionsResult carrying only the
     * request code. With the storage permission already held the ringtone is set at once;
     * otherwise a rationale dialog or a direct system request follows. Request codes 1, 2 and 3
     * become ringtone types 1, 2 and 4.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackPosition;
        // checkSelfPermission returns PackageManager.PERMISSION_GRANTED, which is 0, when the
        // permission is held.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1);
                        // only the positive button goes on to the system request, and every other
                        // answer drops the pending request.
                        switch(which) {
                            case -2:
                                Audio548994.this.pendingRequestCode = -1;
                                Audio548994.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Uses the parked request code so the answer routes back through
                                // the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio548994.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio548994.this.pendingRequestCode);
                                break;
                            default:
                                Audio548994.this.pendingRequestCode = -1;
                                Audio548994.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio548994.this.pendingRequestCode = -1;
                        Audio548994.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing, but the pending state is still cleared below.
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(trackPosition, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackPosition, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackPosition, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the current modes each time the menu is
     * about to show, so the menu follows changes made from the control bar.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleItemId = R.id.shuffle_mode_on;
                shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }

                MenuItem item = shuffleSubMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatModeMenu = menuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = repeatModeMenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage-permission request. For codes 1 to 3 a grant (first result 0) sets the
     * ringtone type 1, 2 or 4 on the track parked in pendingTrackIndex; a denial or an empty
     * result does nothing. Other codes go to super. The pending fields are cleared afterwards in
     * every case.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * last status: EXPANDED re-expands from the resource arrays, SAVED reloads the file with a
     * maximum age of 86,400,000 ms (24 hours), and any other status leaves the list as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio548994_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause resets it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the screen: the track being fetched, the track-info
     * dialog text, spinner and refresh flags, whether the playlist is expandable, and the title
     * text.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // TrackInfoScrollY is written only while the dialog shows and its scroll view exists;
        // otherwise onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Rebinds and re-registers what onStop released, then redraws the control bar. Both binds use
     * flag 1, Context.BIND_AUTO_CREATE, so the services are created if they are not running.
     */
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, and only when no player bind is active or pending; the
        // START action and player type 0 ride on the player bind intent.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent playIntent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playerConnection, 1);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        // Re-created on each start because onStop nulls it; the filter lists the five service
        // broadcasts the receiver dispatches on.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisalix.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio548994.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Listens for the results of the SetRingtoneService run started by setAsRingtone.
        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisalix.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Collects the manager's loaded, not-loaded, saved, expanded and error results.
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisalix.Audio548994.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Redraws with the current audioService reference, which onStop leaves in place;
        // onServiceConnected redraws again once the new binding arrives.
        this.updatePlayerUi();
    }

    /**
     * Releases, in order, a due playlist save, the cache sync task, both service bindings and the
     * three receivers. The bind flags are reset so the next onStart binds again, the cached
     * seekBar and titleView are dropped so they are looked up fresh, and the refresh spinner is
     * turned off.
     */
    public void onStop() {
        super.onStop();
        // Saves only when the manager is neither saving nor expanding, so a save is not queued on
        // top of a running one.
        if(this.playlistExpandable && !Audio548994_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * -1 means no swatch colour: the control bar background is then left alone, but the accent
     * colour is still applied, and applyColorTheme treats an accent of -1 as a request for the
     * toolbar theme's text colour.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColor) {
        if(toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyColorTheme(accentColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Derives the two control-bar tints and applies them. primaryColor is the given colour or, for
     * -1, the toolbar theme's primary text colour (left unchanged when the theme attribute is
     * missing); secondaryColor is ThemeUtils.getSecondaryColor of it, or primaryColor itself
     * without a toolbar theme. Play, pause, prev, next, title and both times take the primary
     * tint; the shuffle and repeat icons start in the secondary one, which the indicator methods
     * swap for primary when a mode is on.
     */
    private void applyColorTheme(int dominantColor) {
        if (dominantColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context swatchTheme = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.primaryColor = ThemeUtils.getPrimaryTextColor(swatchTheme);
            }
        } else {
            this.primaryColor = dominantColor;
        }

        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context toolbarSwatchTheme = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(toolbarSwatchTheme, this.primaryColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentText = (TextView) this.findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) this.findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    /**
     * Last step of the ringtone chain; ringtoneType is 1 ringtone, 2 notification or 4 alarm, as
     * getRingtoneTypeName maps them. Checks run in order: external storage mounted, playlist
     * present, valid index with an item, not a live stream, each failure with its own toast. The
     * work itself is handed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (isWifiOnly() || ringtoneType != 1) {
                    // Notification and alarm types always pass; type 1 passes only when isWifiOnly
                    // is true, which that method derives from the phone type not being
                    // PHONE_TYPE_NONE.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and keeps it; a layout without the view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; blinkTimer and stopBlink rely on the view cached here.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference, which getRepeatMode reads first from then on. commit writes
     * synchronously. The toast appears only for a non-empty message, so menu selections pass null
     * to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences activityState = this.getPrefs();
        if (activityState != null) {
            SharedPreferences.Editor editor = activityState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Picks icon and tint per mode: OFF takes the plain icon in the secondary tint, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint. A layout without
     * the indicator leaves nothing to draw.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling each only
     * when switching to SHUFFLE, then draws it and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when there is no local playlist or hasSameOrder
            // reports a different order, so a service holding the same object or an identically
            // ordered copy is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences activityState = this.getPrefs();
        if (activityState != null) {
            SharedPreferences.Editor editor = activityState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever icon is set; every other mode resets the
     * icon and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns AudioService broadcasts into control-bar updates. STATE_CHANGED switches on the
     * playback state and then redraws the list, POSITION_CHANGED moves the bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast, errors included, is dropped unless the service holds this
            // activity's playlist, so playback from another screen leaves this bar alone.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // on anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the new title and the pause button, stop any blink and
                    // rewind the bar to 0 before the track starts.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused starts the blink; Preparing, Playing and Stopped stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // seekBar can be null here, so it is looked up again before resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is cleared to empty, while the no_track placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // List rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and the
                // bar shows something other than no_track, the incoming text is replaced by an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio548994.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.prisalix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies Audio548994_PlaylistManager results. LOADED and EXPANDED both adopt the manager's
     * current playlist: they carry over the current modes, let syncServicePlaylist align the
     * service, rebuild the list and indicators, and give the playlist to the service if it held
     * the one replaced. LOADED also saves the playlist and redraws the bar; EXPANDED stops the
     * spinner. NOT_LOADED falls back to expanding from the resource arrays, and ERROR stops the
     * spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the one about to be replaced, so a service playing a different playlist
                // keeps it.
                boolean updateItems = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and written onto the new playlist, so it takes
                // the screen's current modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static holder, not through the intent;
                // a null there leaves the screen untouched.
                Playlist managerPlaylist = Audio548994_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point playlist already refers to managerPlaylist, and
                    // syncServicePlaylist compares the service's playlist against that field.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateItems) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    // Resumes the pause blink when the adopted playlist is paused in the service.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: expand from the resource arrays instead, which also shows
                // the spinner.
                expandPlaylist();
            } else if ("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order of steps as LOADED, except that there is no save and no bar redraw;
                // expandPlaylist already asked for SAVE_AFTER_EXPANDING.
                boolean updateItems = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio548994_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateItems) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stops the spinner started by expandPlaylist even when the manager had no
                // playlist to offer.
                hideRefreshSpinner();
            } else if ("com.prisalix.Audio548994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prisalix.Audio548994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must name a PlaylistStatus constant; statuses other than
                    // ERROR_EXPANDING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * to Audio548994_playlist.json. Before the service starts, a playlist built without tracks but
     * carrying this screen's name, modes and owner class is placed in the manager's static holder.
     * The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prisalix.Audio548994.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548994_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio548994/playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio548994_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548994_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548994_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548994_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548994_track_types);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548994_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps the playlist
     * into it, then scrolls to the saved position. With a service connected it also consumes
     * pending auto-play, the intent's track first, else track 0 when autoPlayPending is set;
     * autoPlayPending ends up false whenever a service and playlist are present, even if nothing
     * started.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548994);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as `isStopped() || (isPaused() && !alreadyPlaying)`. A paused service
                // playing this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even when playback was left alone.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load Audio548994_playlist.json, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.prisalix.Audio548994.PlaylistManager.action.LOAD", null, this, Audio548994_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548994_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.prisalix.Audio548994.PlaylistManager.action.SAVE", null, this, Audio548994_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548994_playlist.json");
        // The intent only names the file; the playlist itself reaches the manager through
        // setCurrentPlaylist.
        Audio548994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Mode preferences live in a file named com.prisalix.AudioActivity, separate from this
     * activity's own preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.prisalix.AudioActivity", 0);
    }

    /**
     * Resolution order: saved preference, local playlist, service, then OFF. getSavedRepeatMode
     * already substitutes OFF for a missing key, so the later fallbacks run only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode with SEQUENTIAL as the final default; the saved value wins
     * whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored string comes from setRepeatMode's name(), so valueOf maps it back; a
            // stored value naming no constant would throw.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
            return repeatMode;
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // PLAYLIST_MODE is written by setShuffleMode with name(), mirroring the repeat mode
            // round trip.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
            return shuffleMode;
        } else {
            return null;
        }
    }

    /**
     * Reads this activity's private preferences; with no saved index the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped;
     * many checks in this file rely on it rather than on actual playback.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE (0).
     */
    private boolean isWifiOnly() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares the storage state with Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, passes it to MenuItemCompat.b and clears the pending flag;
     * otherwise records the request so onCreateOptionsMenu can start the spinner once the item
     * exists.
     */
    private void showRefreshSpinner() {
        boolean progressPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(this.refreshMenuItem);
            progressPending = false;
        }

        this.progressStartPending = progressPending;
    }

    /**
     * Starts a given track: moves the playlist cursor, takes the row's item from the adapter and,
     * only if an item and a service exist, gives the service this playlist and sends the play
     * action with the index. A missing adapter or service leaves only the cursor moved.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svc.putExtra("com.prisalix.extra.TRACK_INDEX", index);
            this.startService(svc);
            // Forces setTrackTitle to look the title view up again on the next update.
            this.titleView = null;
            // When not bound, binding with the play intent lets onServiceConnected redraw the bar;
            // when already bound the bar is redrawn at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(svc, this.playerConnection, 1);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    /**
     * Write-settings step of the ringtone chain, used when writes are not yet allowed. The request
     * is parked, and the positive button (-1) opens the system manage-write-settings screen for
     * this package with request code 50, where onActivityResult continues. Any other answer or a
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackPosition) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case -2:
                        Audio548994.this.pendingRequestCode = -1;
                        Audio548994.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.prisalix"));
                        Audio548994.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio548994.this.pendingRequestCode = -1;
                        Audio548994.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio548994.this.pendingRequestCode = -1;
                Audio548994.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener is passed to two builder calls, and callers switch on the which code to
     * tell the buttons apart; the cancel listener covers cancellation such as a back press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Counterpart of showRefreshSpinner: passes the item to MenuItemCompat.a when it exists, and
     * always clears the pending flag so a later menu build does not restart the spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(this.refreshMenuItem);
        }

        this.progressStartPending = false;
    }

    /**
     * Redraws the control bar from the service. When the service holds this playlist the bar is
     * enabled, sized to the track duration, positioned and labelled, kept moving by
     * progressUpdater while playing, and given a seek listener. Otherwise everything resets to
     * 0:00, no_track and the play button. The seek bar is looked up again on each call, and a
     * layout without one ends the call.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached yet, nothing was shown,
                // or the placeholder is showing, so an error text set by a broadcast stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                String time;
                // -1 from the service means no position or no duration; the matching label then
                // reads 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    time = formatTime(position);
                } else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }

                this.setCurrentTime(time);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    time = formatTime(duration);
                } else {
                    time = "0:00";
                }

                this.setTotalTime(time);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // The listener is installed again on each redraw. Only user drags seek, and only while
            // the service still holds this playlist; setProgress calls from the progress loop
            // arrive with fromTouch false and are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && Audio548994.this.audioService != null) {
                        if (Audio548994.this.isCurrentPlaylistPlaying()) {
                            Audio548994.this.audioService.seekTo(progress);
                        }

                        Audio548994.this.setCurrentTime(formatTime(progress));
                    }

                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Shows exactly one of play and pause when both exist: pause only while playing this playlist,
     * play otherwise. Both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylistPlaying = isPlaying && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isCurrentPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            // The time view is left visible, whatever the last tick made it.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses one Toast and only changes its text, so quick repeated mode changes update a single
     * message; a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Records the text in statusText before drawing it, so checks against no_track see the latest
     * title even when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for null; true for any value that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Resolves the cache's file name to a path through the cache service and checks that the file
     * exists; false when the service is absent or the name is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Aligns the service's current playlist position with the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist of
        // its own, the new one is simply handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the playlist field, which the callers in
                // this file have already set to newPlaylist, index alignment is skipped and only
                // the state and the handover follow.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // The service holds an unrelated playlist: it is left untouched and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is the one the service
                    // reports as current; otherwise the current item is searched in the new
                    // playlist by item, then by uri. Example: the service sits at index 5 on a
                    // different item, and its current track is at 3 in the new playlist, so 3 is
                    // chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Row taps start that track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses the group id as the action and the row position
     * as the item id, which onContextItemSelected reads back as the track index. Track info needs
     * an item, ringtone also needs isWifiOnly, and the rest follow their allowed flags; an invalid
     * position or missing playlist yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && isWifiOnly()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio548994_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return Audio548994.parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return from the manage-write-settings screen (request 50). If writing is now allowed and a
     * request is parked, the chain continues to the storage-permission step; if not, the parked
     * request is dropped. Every code, 50 included, also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches a context-menu choice by group id, reading the item id as the track index. Item
     * id -1 and unknown groups go to super; every handled group returns true even when its guards
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: remember the item and open the progress dialog (id 3), whose onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.gettingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Ringtone types: with settings writes allowed, go straight to the storage step,
            // otherwise ask for settings access first. Codes 1, 2 and 3 here become types 1, 2 and
            // 4 in the later steps.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share one row: its description from buildTrackDescription, with the app name as
            // fallback.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String shareText = buildTrackDescription(selected);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Download then play, only for downloadable items that are not live streams. The play
            // intent carries the track index, player type 0, the playlist id, the manager's action
            // prefix, the title, and a PendingIntent that reloads the playlist file; its own
            // PendingIntent is handed to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // `IdGenerator`. PendingIntents that differ only in extras would
                        // otherwise be treated as the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio548994_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.prisalix.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio548994_PlaylistManager.createLoadIntent(this, "Audio548994_playlist.json");
                        playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Bound cache service: call it directly; otherwise start it with a
                            // DOWNLOAD intent carrying AUTOPLAY true and the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prisalix.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same item checks, AUTOPLAY false and no PendingIntent.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.prisalix.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart from the beginning: the current track is sought to 0 and its saved cache
            // progress reset; any other row only has its saved progress reset, which needs the
            // cache service. The list redraws only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached file, directly through the bound cache service or by a DELETE
            // intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.prisalix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.prisalix.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(selected.uri);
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
     * Builds the options menu: share is forced onto the toolbar (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) with its icon, or removed; refresh is kept only when
     * needRefreshAction is set, and a spinner requested before this point is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into contentAdLayout after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink, cancels the track-info fetch and drops the item and service references
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position on every pause and clears retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Creates the two managed dialogs: 2 shows track details from the trackInfo fields, 3 is an
     * indeterminate progress dialog shown while they are fetched. Dialog 2 keeps its inflated view
     * in trackInfoView for onPrepareDialog to fill.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .a().a(this.trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            // Closing and cancelling both clear showingTrackInfo, so
                            // onPrepareDialog stops filling the view and a recreation no longer
                            // treats the dialog as showing.
                            public void onClick(DialogInterface dialog, int which) {
                                Audio548994.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio548994.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch and removes the dialog, so the next
                // showDialog(3) builds a fresh one; with no task running the cancel only dismisses
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio548994.this.metadataTask != null) {
                            Audio548994.this.metadataTask.cancel(true);
                            Audio548994.this.metadataTask = null;
                            Audio548994.this.gettingTrackInfoItem = null;
                            Audio548994.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the track-info view; for 3 it
     * starts the fetch that later leads to showTrackInfo. Each section of dialog 2 (artist, album,
     * year, shoutcast, description) shows its heading, divider and text only when its value is
     * non-empty, and hides all three otherwise.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tv_artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv_artist != null) {
                        tv_artist.setText(this.trackInfoArtist);
                        tv_artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv_artist != null) {
                        tv_artist.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView tv_album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv_album != null) {
                        tv_album.setText(this.trackInfoAlbum);
                        tv_album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv_album != null) {
                        tv_album.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView tv_year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv_year != null) {
                        tv_year.setText(this.trackInfoYear);
                        tv_year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv_year != null) {
                        tv_year.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tv_shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv_shoutcast != null) {
                        tv_shoutcast.setText(this.trackInfoShoutcast);
                        tv_shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv_shoutcast != null) {
                        tv_shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView tv_desc = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(tv_desc != null) {
                        tv_desc.setText(this.trackInfoDescription);
                        tv_desc.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The saved scroll is applied in a posted runnable so it runs after
                            // layout has measured the new description.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio548994.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(tv_desc != null) {
                        tv_desc.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Fetch path by item type: live streams read stream metadata unless the uri equals
            // lastBadHtml, bundled assets are opened through the AssetManager, and everything else
            // is read from its uri. A missing item posts the error runnable instead.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Same uri as lastBadHtml: skip the network and show the dialog with empty
                    // metadata.
                    if (this.isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        MetadataFetchTask.Listener listener = newMetadataListener(item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    TrackInfoCallback listener = newTrackInfoCallback(item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.metadataTask = task;

                        try {
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder music and uri a.mp3 open music/a.mp3.
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor fileDescriptor = this.getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(newTrackInfoRunnable(item));
                            }
                        }
                    } else {
                        // Remote or local files are read from their uri on a background task.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(newTrackInfoErrorRunnable());
            }
        }

    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. With real metadata the
     * title becomes the item title, a blank line and the song title when there is one, and the
     * shoutcast section lists status, current and unique, peak and max listeners and bitrate on
     * separate lines. Example: item "Radio" and song "Tune" give "Radio", an empty line, then
     * "Tune". Without metadata only the item title and an empty shoutcast section remain; artist,
     * album and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // status 0 reads as offline, any other value as online.
            shoutcastInfo = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a fetch: clears the task and item at once, then on the handler's thread removes the
     * progress dialog, fills the fields, resets the scroll and shows dialog 2. Background
     * callbacks can call it because all view work is posted.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.metadataTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio548994.this.removeDialog(3);
                    Audio548994.this.setTrackInfo(item, metadata);
                    Audio548994.this.trackInfoScrollY = 0;
                    Audio548994.this.showingTrackInfo = true;
                    Audio548994.this.showDialog(2);
                    Audio548994.this.isNewHtml(item.uri);
                }
            });
        }

    }

    void clearTrackInfoTask() {
        this.metadataTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        this.gettingTrackInfoItem = null;
    }

    // The track-info helpers are made here, so that a screen built on this one can hand its own.
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548994MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548994TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio548994ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoErrorRunnable() {
        return new Audio548994ErrorRunnable(this);
    }

    /**
     * Sets up the screen: inflates the control bar into its stub, wires the buttons to onClick,
     * builds the list, restores saved state, reads the auto-play extra on a fresh start, and then
     * gets a playlist, through the manager when expandable or built directly from the resource
     * arrays. If the manager is already busy it waits for the manager's broadcast instead.
     * Services are bound later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio548994_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's id as the layout defines it instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
            }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean firstTimeActions = false;
        if(this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameId(this);
        }

        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time makes the playlist load below use a maximum age of
            // 0.
            if(this.gettingTrackInfoItem != null) {
                firstTimeActions = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the previous title at once, before any service is connected.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh start, so a rotation does not replay the requested track.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Manager idle: start a load or build the list now. Manager busy: a load or expansion
        // started earlier will broadcast its result to PlaylistManagerReceiver.
        if(!Audio548994_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548994_track_types, R.array.Audio548994_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age 0 when track info is showing or was being fetched, otherwise
                // 86,400,000 ms (24 hours).
                this.loadPlaylist(showingTrackInfo || firstTimeActions ? 0L : 86400000L);
            } else {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548994/playlist_43";
                expander = expander.addTracks(this, R.array.Audio548994_track_files, R.array.Audio548994_track_titles, R.array.Audio548994_track_descriptions, R.array.Audio548994_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                // After recreation these flags came from the bundle; only a fresh start derives
                // them here.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio548994_track_types, R.array.Audio548994_track_files);
            }

            // Restores the spinner for an expansion that is still running.
            if(Audio548994_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }
        // Initial tint with no accent colour; onToolbarSwatchReady can apply a swatch-based one
        // later.
        applyColorTheme(-1);
    }

    /**
     * On connect it keeps the service, selects audio_cache.dat, merges Audio548994_cache.dat, and
     * only then starts CacheSyncTask, so the sync reads entries after both calls. On disconnect it
     * clears cacheBound and playlistLoader but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio548994_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548994.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose fields the task reads; set before execute.
         */
        Audio548994 activity;

        /**
         * Runs off the main thread and walks every playlist item, stopping early when cancelled.
         * Items with a cache entry are reconciled with disk: a cached entry whose file is gone or
         * whose storage is unusable is marked not downloaded, and a DOWNLOADED entry not flagged
         * cached is flagged when its file exists and reset to NONE otherwise. With the player
         * service present it also starts queued downloads when allowed, sets PLAYING or STREAMING
         * entries that are not current to STOPPED, and stamps the current item from the player
         * state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both checks come from NetworkUtils: whether the cache may be used and whether
                // downloads may start now.
                boolean storageReady = NetworkUtils.canUseCache();
                boolean autoDownload = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, both later checks already fail on
                    // isCurrentPlaylist, so the placeholder item's match result does not change
                    // the outcome.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download applies only to QUEUED entries of downloadable,
                                // non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs for the current item even without a cache entry: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and any other state leaves the entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service: only the disk reconciliation runs, and continue skips
                    // entries that already agree with disk.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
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

        /**
         * On the main thread, redraws the list when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
