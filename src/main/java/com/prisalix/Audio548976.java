/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control panel, backed by a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is either
 * built straight from resource arrays or routed through Audio548976_PlaylistManager with LOAD,
 * EXPAND and SAVE intents, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes flow back through AudioServiceReceiver and the
 * progressUpdater runnable, which redraw the seek bar, times, title and play/pause buttons.
 * Shuffle and repeat modes are persisted in shared preferences and pushed to both the activity's
 * playlist and the service's. The per-row context menu drives the track info dialogs, setting a
 * track as a system sound through a permission chain, downloads, playback commands and sharing.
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
 * The activity is its own listener three ways: onClick handles the panel buttons wired in
 * onCreate, onItemClick plays a tapped row, and onCreateItemContextMenu builds the long-press menu
 * whose choices come back through onContextItemSelected.
 */
public class Audio548976 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the playlist manager's action and broadcast names: loadPlaylist, expandPlaylist
     * and savePlaylist append ".action.X", and the receiver filter in onStart appends
     * ".broadcast.X", so both sides must keep the same prefix or the broadcasts are never matched.
     */
    private static final String PLAYLIST_MANAGER = "com.prisalix.Audio548976.PlaylistManager";
    /**
     * File name sent with every LOAD, SAVE and EXPAND intent and with the load intent built for
     * download-and-play, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio548976_playlist.json";
    /**
     * The same name is given to the playlist built directly in onCreate and to the one built in
     * expandPlaylist, so both paths produce a playlist with the same name.
     */
    private static final String PLAYLIST_NAME = "Audio548976/playlist_39";
    /**
     * Returned as the analytics activity type and lower-cased by getEventName, giving
     * "audio_event".
     */
    private static final String EVENT_LABEL = "Audio";

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean isFirstRun = true;

    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getAppNameId, and the share paths
     * pass it to AppUtils.getAppName when no track text is available.
     */
    int themeId = -1;

    /**
     * Set in onCreate from the default display; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it is null before that dialog has first been
     * created.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track info text, captured on save and re-applied by a posted scrollTo
     * in onPrepareDialog; showTrackInfo resets it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, carried across recreation in the saved
     * bundle, and drawn by onPrepareDialog, where a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under GETTING_TRACK_INFO, so after recreation
     * the fetch can start again, and a restored value also makes onCreate ask for the saved
     * playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can call
     * cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item's uri by hasNewHtml; a live stream whose uri equals it skips the
     * metadata fetch. Being volatile, a write from any thread is seen by the next read on another.
     */
    volatile String lastBadHtml;

    // Saved instance state bundle keys
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Unlike its neighbours this key stores the pending AudioItem as a Parcelable, and its
     * presence in the bundle is what signals that an info fetch was under way.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7HTML = "LastBad7Html";

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * goes through the manager service, a refresh menu item is kept, and onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The menu's refresh item, or null before the menu is created or when the item was removed;
     * showRefreshAction uses progressRunning to defer work until it exists.
     */
    private MenuItem refreshItem;
    /**
     * True while a progress indicator was asked for but there was no refresh item to show it on;
     * onCreateOptionsMenu then applies it. It is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cached seek bar; updatePlayer looks it up afresh each call and onStop clears it, so
     * broadcast handlers that find it null skip the position update.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's button and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The activity's playlist. It can be swapped for the service's own instance on connection, or
     * for the manager's loaded or expanded playlist on a broadcast, so holding a reference to an
     * old instance across those events gives a stale list.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * Intent extra with the index of a track to start at once; it is read only on a fresh start,
     * not after recreation.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Preference keys holding enum names; the load methods parse them back with valueOf, so
     * renaming an enum constant makes a stored value fail to parse.
     */
    private static final String REPEAT = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve as the runtime permission request code, as the context menu group id
     * and as the type passed to checkStoragePermission, so they must stay distinct from the other
     * group ids used in the context menu.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM_SOUND = 3;

    /**
     * Sound type and row kept across the permission dialogs and system screens; -1 means nothing
     * pending, and every outcome (grant, denial, cancel, negative button) resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * One toast is reused, so a quick second message replaces the text of the first rather than
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting colours, replaced when applyThemeColors runs; primary tints the transport buttons
     * and times, secondary the mode icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Swatch colour from onToolbarSwatchReady, used as the control panel background.
     */
    private int toolbarColor;

    /**
     * Bound cache service, null until cacheConnection connects; several context menu actions fall
     * back to starting the service with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true on connection; bindPending marks a bind in flight so onStart does
     * not bind twice before the connection arrives. onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate both the context menu entries and their handlers; only sharing starts
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar with an icon, otherwise it is removed from
     * the menu.
     */
    private boolean showShareInMenu = true;

    /**
     * Phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;

    /**
     * Taken from the binder on connection and dropped in onDestroy; many paths check it for null
     * because it is missing until the connection arrives.
     */
    private AudioService playerService;

    /**
     * Local broadcasts only: the three receivers are registered in onStart and unregistered in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index to play once both a playlist and the service exist; -1 means none, and it is
     * consumed by the first of onServiceConnected or refreshList to act on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text from an item. With a title, album, artist and year are added in
     * parentheses, comma-separated, in that order and skipping empties; for example title "Song",
     * artist "Ann" and year "1999" with no album give "Song (Ann, 1999)". A remote item then gets
     * a space and its uri appended. Without a title only the uri is used, or an empty string. The
     * result is always passed as the argument of the listening_to string, and a null item gives an
     * empty argument.
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {

            final String title = item.title;

            if (title != null && title.length() > 0) {

                description = title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {

                    description += " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasArtist) {
                        description += artist;

                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                if (item.isRemote()) {

                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }

            } else {
                description = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Entry point for setting a sound once write-settings access is settled. The type and row are
     * stored first so the dialog callbacks and onRequestPermissionsResult can pick them up, and
     * the type doubles as the permission request code, so the result comes back under the same
     * number that chose the sound type.
     */
    private void checkStoragePermission(final int type, final int trackIndex) {

        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale path asks the user first; only a positive answer sends the
                // request, and the stored pendingPermissionRequest is used as its code.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio548976.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog by back or outside touch drops the pending
                            // request, just like the negative button.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                // The result is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission previously granted, just run the command:

            switch (type) {
                // Permission is already held, so the stored type maps straight to a
                // RingtoneManager type; a type outside the three constants does nothing here but
                // is still cleared below.
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE, passing the maximum age of the stored copy.
     * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {

        // Ask service to load the playlist
        final Intent intent = new Intent(PLAYLIST_MANAGER + ".action.LOAD",
                null,
                this,
                Audio548976_PlaylistManager.class);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the fields the track info dialog shows. Metadata counts as present only when it is
     * non-null and not the very instance returned by TrackMetadata.empty(), since that check
     * compares references. Artist, album and year are always blanked here, so those sections stay
     * hidden for fetched info, and the description always comes from the item.
     */
    private void fillTrackInfo(
            final AudioItem item,
            final TrackMetadata metadata) {

        if (metadata != null && metadata != TrackMetadata.empty()) {

            final String newline = System.getProperty("line.separator");

            // With a song title, the item title and the song title are joined by two platform line
            // separators; for example "Radio One" and "Tune" give "Radio One", an empty line, then
            // "Tune". An empty song title leaves just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? (item.title + newline + newline + metadata.getSongTitle())
                    : item.title;

            // Any non-zero status reads as online and zero as offline.
            final String status = getString(
                    metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            // Five lines in order: status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each from its own format string.
            trackInfoShoutcast = status + newline +

                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + newline +

                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + newline +

                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + newline +

                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch task. All UI work is posted to the main thread, and the pending fields
     * are cleared first so a rotation does not restart the fetch.
     */
    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        // The listener receives the outcome of the MetadataFetchTask that onPrepareDialog starts
        // for live streams.
        return new Audio548976MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        // Handed to the AssetInfoTask or StreamInfoTask that onPrepareDialog starts for items that
        // are not live streams.
        return new Audio548976TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        // Posted instead of a fetch when a live stream's uri equals lastBadHtml.
        return new Audio548976ShowInfoRunnable(this, item);
    }

    Runnable newTrackInfoFailure() {
        // Posted when an asset file cannot be opened or when the progress dialog is prepared with
        // no pending item.
        return new Audio548976ErrorRunnable(this);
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
     * Clears the pending task and item at once on the calling thread, then posts the UI steps:
     * remove the progress dialog, fill the fields, reset the scroll, set showingTrackInfo and show
     * the info dialog, whose onPrepareDialog draws the fields.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackMetadata metadata) {

        pendingTask = null;
        pendingItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // for it goes through onCreateDialog again instead of reusing this one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the info view
                    // only while this flag is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle tints the icon with the primary colour; sequential, and any other value, also resets
     * the drawable and tints it with the secondary colour. Nothing happens if the layout has no
     * shuffle indicator.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {

        final ImageButton imageView =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {

            int color = 0;

            switch (mode) {

                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = secondaryColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, stores the mode name and shows
     * the optional toast. The local playlist is shuffled whenever SHUFFLE is chosen.
     */
    private void setShuffleMode(
            final Playlist.ShuffleMode mode,
            final String pendingToast) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when there is no local playlist or its order
            // differs from the local one; when the two already share an order, the service's copy
            // is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null
                            ? !playerPlaylist.hasSameOrder(playlist)
                            : true)) {

                playerPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so loadShuffleMode sees the new name straight away;
                // the name is stored and later parsed with valueOf.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (pendingToast != null && pendingToast.length() > 0) {
            showToast(pendingToast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
     * with a primary-colour tint; OFF, and any other value, uses the plain drawable tinted with
     * the secondary colour and returns early.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            int color = 0;

            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, then redraws the icon,
     * persists the name and shows the optional toast; with no service or no playlist those steps
     * are skipped and the rest still runs.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode mode,
            final String pendingToast) {

        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        REPEAT,
                        mode.name());

                editor.commit();
            }
        }

        if (pendingToast != null && pendingToast.length() > 0) {
            showToast(pendingToast);
        }
    }

    /**
     * Maps the three RingtoneManager types to user-visible labels for error toasts; any other
     * value throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(final int type) {

        final int nameResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResId);
    }

    /**
     * Shows a confirmation with the given message. The click listeners supplied by callers switch
     * on the which argument, so one listener tells the positive button from the negative, and the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {

        final AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .b(message)
                        .a(onClickListener)
                        .b(onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();

        dialog.show();
    }

    /**
     * Final step of setting a sound. It checks in order that storage is mounted, that a playlist
     * exists, that the index is valid and holds an item, that the item is not a live stream and,
     * for ringtones only, that the device has phone service; each failure shows a long toast. On
     * success SetRingtoneService gets the item, the playlist folder and the type, and reports back
     * with a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(final int trackIndex, final int soundType) {

        if (isStorageMounted()) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // A device without a phone radio can still set notification and alarm sounds,
                    // only the ringtone is refused.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    final Intent song = new Intent(this, SetRingtoneService.class);
                    song.putExtra(
                            "com.prisalix.SetRingtoneService.AUDIO_ITEM", item);

                    song.putExtra(
                            "com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    song.putExtra(
                            "com.prisalix.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(song);

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a cache file name through cacheService.getFilePath and checks that the file exists;
     * false when the service is unbound or the name is null or empty. CacheSyncTask calls it from
     * its worker thread, so it touches the disk off the main thread.
     */
    private boolean isCachedFile(final String filePath) {

        return cacheService != null &&
                filePath != null && filePath.length() > 0 &&
                new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(final String html) {

        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. The pending pair is stored because the
     * answer comes back in onActivityResult after the system screen closes, which then carries on
     * with checkStoragePermission.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {

        // Store the requested item for processing in onActivityResult()
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI makes the system open the write-settings page
                                // for the package named com.prisalix rather than the general list.
                                intent.setData(Uri.parse("package:com.prisalix"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place in playback. Nothing
     * happens without a service or a loaded list. When the service's list no longer matches the
     * activity's, it goes on only if the loaded list is the same playlist; otherwise the method
     * returns and the service keeps its current list.
     */
    private void mergePlaylist(final Playlist loadedPlaylist) {

        if (playerService != null && loadedPlaylist != null) {

            final Playlist playerPlaylist = playerService.getPlaylist();

            if (playerPlaylist != null) {

                Playlist.ensureInitialized();

                if (!playerPlaylist.matches(playlist)) {

                    if (!playerPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Get current player playlist track index
                    int currentIndex = playerPlaylist.getCurrentIndex();

                    // Does the current index contain the item
                    // currently being played by player service?
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    playerPlaylist.getItem(
                                            currentIndex), playerService.getCurrentItem())) {

                        final AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                // Try to find the new index using the item's uri
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }

                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Only a valid index is applied; -1 or an out-of-range result leaves the
                    // loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied onto the loaded list before it replaces
                // the service's list, and the retry count is reset for the new list.
                loadedPlaylist.playerState = playerService.getState();
            }

            playerService.setPlaylist(loadedPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * A null or empty message shows nothing; otherwise the single shared toast is created once
     * with empty text and then re-texted and shown.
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
     * A secondary of -1 means derive the primary colour from the toolbar theme's primary text
     * colour; any other value becomes the primary colour. The secondary colour is then derived
     * from the toolbar theme and the primary colour, falling back to the primary colour when no
     * toolbar theme is set. Transport buttons, title and times get the primary colour, and the
     * shuffle and repeat icons get the secondary one whatever their mode.
     */
    private void applyThemeColors(final int secondary) {

        if (secondary == -1) {
            // Get current toolbar theme
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);

            // A zero theme id means the attribute is absent, so primaryColor keeps its previous
            // value.
            if (toolbarThemeId != 0) {
                final Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getPrimaryTextColor(toolbarThemeContext);
            }

        } else {
            primaryColor = secondary;
        }

        secondaryColor = primaryColor;

        // Get current toolbar theme
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            final Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, primaryColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and later comparisons
     * see the latest text. The view lookup is cached; onStop and playTrack null the cache to force
     * a fresh lookup.
     */
    private void setTrackTitle(final String pendingText) {

        statusText = pendingText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(pendingText);
        }
    }

    /**
     * The view is looked up once and cached; if the layout lacks it, the call does nothing.
     */
    private void setCurrentTime(final String pendingText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(pendingText);
        }
    }

    private void setTotalTime(final String pendingText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(pendingText);
        }
    }

    /**
     * Starts playback of one row. The local current index moves first, then the item is read from
     * the adapter at the same position, which assumes adapter positions equal playlist indexes.
     * Without an adapter, an item or a service, nothing is sent to the service.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && playerService != null) {

            // The service gets this playlist, a fresh retry count and autoplay off before the play
            // intent names the track index.
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoPlay(false);

            final Intent intent = new Intent(
                    playerService.getPlayAction(),
                    null, this, playerService.getClass());

            intent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes the next updatePlayer rewrite the title from
            // the service, since it overwrites the title whenever that cache is null.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind and the panel refresh is
            // left to onServiceConnected, which calls updatePlayer.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayer();
        }
    }

    private static String getEventName() {
        return EVENT_LABEL.toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Brings cache records into line with the files on disk and with the player, off the main
     * thread, and reports whether anything changed. The activity field must be set before execute,
     * as cacheConnection does. With a player service it also rewrites playing, streaming and
     * paused states; without one it only fixes the cached and downloaded flags.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio548976 activity;

        @Override
        protected final Object doInBackground(Object... objects) {

            // Fields of the activity are read from the worker thread without locking. The loops
            // therefore use the playlist captured here, since activity.playlist may be replaced
            // while the task runs.
            final Playlist playlist = activity.playlist;
            boolean needRefresh = false;

            if (playlist != null && activity.cacheService != null) {
                final AudioCacheService cacheService = activity.cacheService;

                // When the cache may not be used, every record flagged as cached is turned back to
                // not downloaded below, even if its file is still there.
                final boolean useCache =
                        NetworkUtils.canUseCache();

                final boolean autoDownload =
                        NetworkUtils.canDownload();

                final AudioService playerService = activity.playerService;

                if (playerService != null) {
                    // isPlaying means only that the service holds this playlist, not that sound is
                    // coming out; the actual playing or paused check is made further down.
                    final boolean isPlaying = playlist.isSamePlaylist(
                            playerService.getPlaylist());

                    // When the service holds another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    final AudioItem currentItem = isPlaying
                            ? playerService.getCurrentItem()
                            : AudioItem.empty();

                    final int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            final String filePath = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);

                            // Only items with a cache entry get their flags reconciled; every item
                            // still reaches the play-state step below.
                            if (cacheService.hasEntry(filePath)) {

                                final CacheItem cachedItem =
                                        cacheService.getItem(filePath);

                                // For example a record flagged cached whose file was deleted, or
                                // any cached record while the cache is disallowed, is set back to
                                // not downloaded and the list is marked for redraw.
                                if (cachedItem.cached) {
                                    if (!useCache || !activity.isCachedFile(cachedItem.fileName)) {
                                        cacheService.setDownloaded(filePath, false);
                                        needRefresh = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFile(cachedItem.fileName)) {
                                        cacheService.setDownloaded(filePath, true);
                                    } else {
                                        cacheService.setStatus(
                                                filePath, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                final CacheItem.CacheState state = cachedItem.state;

                                // Queued items start downloading only when automatic download is
                                // allowed and the item is downloadable and not a live stream; a
                                // PLAYING or STREAMING mark on anything other than the service's
                                // current item of this playlist becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrentItem)) {

                                    cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current item of this playlist mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other service states
                            // leave the record alone.
                            if (isPlaying && isCurrentItem) {

                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }

                                    needRefresh = true;

                                } else if (playerService.isPaused()) {
                                    cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a player service only the cached and downloaded flags are fixed, and
                    // the continue statements skip records that are already consistent, so
                    // needRefresh is set only when a record actually changed.
                    final int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {

                        final AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            final String filePath = item.uri;

                            if (cacheService.hasEntry(filePath)) {

                                final CacheItem cachedItem =
                                        cacheService.getItem(filePath);

                                if (cachedItem.cached) {
                                    if (useCache && activity.isCachedFile(cachedItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setDownloaded(filePath, false);

                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useCache && activity.isCachedFile(cachedItem.fileName)) {
                                        cacheService.setDownloaded(filePath, true);
                                    } else {
                                        cacheService.setStatus(
                                                filePath, CacheItem.CacheState.NONE);
                                    }
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                final AudioCacheService cacheService = activity.cacheService;

            }

            return needRefresh;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this cast and the unboxing below hold.
            final Boolean needRefresh = (Boolean) result;

            // The adapter is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_LABEL;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548976_activity_title);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat radio items always
     * follow the persisted modes rather than the last tap.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                // Sequential checks the "off" item and any other mode checks "on"; for example a
                // stored SHUFFLE checks shuffle_mode_on.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                final MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar with an icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * applied now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareInMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that are not handled here fall through to the superclass. The shuffle cases leave
     * handled false, so those items are also passed on after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(
                            playerService.getStopAction(),
                            null, this, playerService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Share text prefers the service's now-playing text, unless it is the no_track string,
            // plus the uri of a remote current item; otherwise the local current item is
            // described; as a last resort the app name is used.
            case R.id.share: {
                String description = "";

                if (playerService != null && playerService.hasTrack()) {
                    final String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        description = getString(R.string.listening_to, title);
                    }

                    final AudioItem item1 = playerService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {

                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += item1.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(
                            R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
                break;
            }

            // Saves the list scroll position, then rebuilds the playlist from resources through
            // the manager; expandPlaylist also starts the progress indicator.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices need a playlist; without one the item is passed on unhandled and the
            // mode stays as it is.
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primary of -1 means no swatch colour, so the panel keeps its background; the secondary
     * value goes on to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primary, final int secondary) {

        if (primary != -1) {
            toolbarColor = primary;

            final LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondary);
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
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: inflate and wire the control panel, set up the list,
     * restore saved state, read the autoplay extra, then pick the playlist source, then volume,
     * ad, display rotation and colours. The source depends on whether the manager is already busy
     * and on whether the playlist is expandable.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548976_activity_title);

        // The stub is replaced by the music_controls layout; with an inflated id of NO_ID the
        // inflated view keeps the id from its own layout, which onToolbarSwatchReady later looks
        // up to paint the panel.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {

            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            // Inflate controls
            final View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(
                R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager =
                new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;

        // A restored pendingItem marks an unfinished info fetch, and the restored status text is
        // put back into the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();

        // Intent extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is loading or expanding, no new load or build is started; the running
        // job's broadcast will deliver the playlist.
        if (!Audio548976_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio548976_track_types,
                    R.array.Audio548976_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist older than a day is ignored
                // unless the track info is being shown
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);

            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays with the persisted modes, and refreshList installs it in the adapter at
                // once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_NAME;

                final Playlist.PlaylistExpander resourceBuilder = builder
                        .addTracks(this,
                                R.array.Audio548976_track_files,
                                R.array.Audio548976_track_titles,
                                R.array.Audio548976_track_descriptions,
                                R.array.Audio548976_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }

        } else {

            // After recreation the saved expandability and refresh flags are kept; only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548976_track_types,
                        R.array.Audio548976_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The progress request is deferred through progressRunning if the menu item does not
            // exist yet.
            if (Audio548976_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may apply swatch
        // colours later.
        applyThemeColors(-1);
    }

    /**
     * Request codes equal the storage constants, so each one maps back to its sound type and the
     * stored row. A grant calls setAsSound; a denial or empty results do nothing. The pending pair
     * is cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {

            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The result code is ignored; access is checked again with canWriteSettings, and the storage
     * check goes on only if both the sound type and row are still pending.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // If system setting write permission was granted
            // continue with the storage permission check.

            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }

            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending item is stored only when set, so a missing key restores as null and no fetch
     * starts again. The scroll offset is read from the live view only while the info dialog is
     * shown; otherwise no offset is saved and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position and current track are written on every pause, so restoreListPosition can
     * scroll back to them later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the player and cache services once, registers the three local receivers if they are
     * not registered, then redraws the panel. The cache bind sits inside the same guard as the
     * player bind, so it happens only when a player bind is also started.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {

            bindPending = true;

            // Create the player service intent
            final Intent intent = new Intent(
                    "com.prisalix.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service broadcast receiver
        if (audioReceiver == null) {

            final IntentFilter intentFilter =
                    new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            audioReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create ringtone broadcast receiver
        if (ringtoneReceiver == null) {

            final IntentFilter intentFilter =
                    new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create the playlist manager receiver
        if (playlistReceiver == null) {

            final IntentFilter intentFilter =
                    new IntentFilter(
                            PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                    PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction(
                    PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED");

            intentFilter.addAction(
                    PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction(
                    PLAYLIST_MANAGER + ".broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the receiver
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the connection arrives, playerService is null, so this shows the no-track panel
        // until onServiceConnected redraws it.
        updatePlayer();
    }

    /**
     * The info dialog gets a newly inflated view each time it is created, and its button and
     * cancel listeners both clear showingTrackInfo so a later save does not reopen it. The
     * progress dialog is indeterminate and, when cancelled with a task running, cancels the task
     * and removes itself so the next show builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));

                ((ProgressDialog) dialog).setIndeterminate(true);

                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the re-show after recreation with restored fields. For
     * info, each section is shown only when its text is non-empty, and its heading, divider line
     * and text are hidden otherwise; the title falls back to track_has_no_title. For the progress
     * dialog, this is where the fetch actually starts.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View scastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (scastLine != null) {
                        scastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (scastLine != null) {
                        scastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view has been laid out; it
                            // is applied only when the description section is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog launches the fetch, whether it was opened from the
            // context menu or restored after recreation. Live streams get a MetadataFetchTask
            // unless their uri equals lastBadHtml, in which case the fallback runnable is posted;
            // other items use AssetInfoTask for assets and StreamInfoTask for everything else.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {

                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;

                        final MetadataFetchTask task = new MetadataFetchTask(newMetadataListener(item));
                        pendingTask = task;

                        task.execute(item.uri);

                    } else if (handler != null) {
                        handler.post(newTrackInfoFallback(item));
                    }

                } else {

                    pendingItem = item;

                    // This local named handler hides the Handler field within this block, which is
                    // why the catch block below reads this.handler.
                    final TrackInfoCallback handler = newTrackInfoCallback(item);

                    if (item.isAsset()) {

                        final AssetInfoTask task = new AssetInfoTask(handler);
                        pendingTask = task;

                        try {
                            AssetFileDescriptor assetFileDescriptor;

                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder is joined to the asset name; for example
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            assetFileDescriptor = getAssets().openFd(filename);
                            task.execute(assetFileDescriptor);

                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            final Handler handler1 = this.handler;
                            if (handler1 != null) {
                                handler1.post(newTrackInfoFailure());
                            }
                        }

                    } else {

                        final StreamInfoTask task = new StreamInfoTask(handler);
                        pendingTask = task;

                        task.execute(item.uri);
                    }
                }

            } else {
               // With no pending item, for example after process death, the progress dialog
               // removes itself on the next loop pass and the failure shows.
               final Handler handler = this.handler;
               if (handler != null) {
                   handler.post(newTrackInfoFailure());
               }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached views and
     * clears any progress request, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio548976_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any pending sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If service bound
        if (serviceBound) {

            // Unbind from service
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Stops the blinker and cancels any info fetch before the superclass tears down; playerService
     * is dropped so later callbacks see no service.
     */
    @Override
    public void onDestroy() {

        if (blinker != null) {
            blinker.stop();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        playerService = null;

        super.onDestroy();
    }

    /**
     * For an expandable playlist coming back from the background, an EXPANDED manager status
     * re-runs the expansion and a SAVED status reloads with a one-day age limit; other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio548976_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // A saved playlist older than a day is ignored
                loadPlaylist(86400000L); // milliseconds in a day
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id, which
     * onContextItemSelected decodes. Group 6 is track info, groups 1 to 3 are the sound types and
     * group 4 is sharing, each added only when its flag allows; an invalid position gives an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(REQUEST_STORAGE_PERMISSION_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // The item id holds the adapter position of the selected track
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;

        final int index = item.getItemId();

        // An item id of -1 carries no row, so such an item goes straight to the superclass.
        if (index != -1) {

            final int groupId = item.getGroupId();

            // Every group except 6 is dispatched by the switch; group 6, the info entry, is
            // handled after it.
            if (groupId != 6) {

                switch (groupId) {

                    // Each sound group first makes sure the app may write system settings, going
                    // through the settings screen if not, and then moves on to the storage
                    // permission check.
                    case REQUEST_STORAGE_PERMISSION_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                            } else {
                                requestWriteSettings(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                            }
                        }
                        break;

                    case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(
                                        REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                            } else {
                                requestWriteSettings(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
                            }
                        }
                        break;

                    case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, index);
                            } else {
                                requestWriteSettings(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, index);
                            }
                        }
                        break;

                    // Share builds the text from the selected row rather than the now-playing
                    // track, falling back to the app name.
                    case 4:
                        if (shareAllowed) {
                            intent = null;

                            if (playlist != null) {
                                final AudioItem audioItem = playlist.getItem(index);

                                if (audioItem != null) {
                                    String description = describeItem(audioItem);

                                    if (description.length() == 0) {
                                        description = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, description);

                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }

                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Download and play when finished
                    case 11: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null &&
                                    audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                // Generate a unique request code for the pending intent
                                final int requestCode = IdGenerator.next();

                                final Playlist currentPlaylist = playlist;
                                final String itemTitle = audioItem.title;

                                // Intent used to start playing the item after downloading
                                final Intent serviceIntent = new Intent(
                                        "com.prisalix.audio.action.PLAY",
                                        null, this, AudioService.class);

                                serviceIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);

                                serviceIntent.putExtra(
                                        "com.prisalix.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                // Alongside the index, player type, playlist id and title, the
                                // play intent carries the manager's action prefix and a pending
                                // LOAD intent for PLAYLIST_FILE.
                                serviceIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio548976_PlaylistManager.getActionPrefix());

                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    serviceIntent.putExtra("com.prisalix.extra.TITLE", itemTitle);
                                }

                                final Intent loadIntent =
                                        Audio548976_PlaylistManager.createLoadIntent(
                                                this, PLAYLIST_FILE);

                                serviceIntent.putExtra(
                                        "com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0
                                        )
                                );

                                final PendingIntent pendingIntent = PendingIntent.getService(
                                        this, requestCode, serviceIntent, 0);

                                if (pendingIntent != null) {

                                    // With the cache service bound the download is requested
                                    // directly; otherwise the service is started with a DOWNLOAD
                                    // intent carrying the uri, the autoplay flag and the pending
                                    // play intent.
                                    if (cacheService != null) {
                                        // Start downloading and play when download completes
                                        cacheService.download(
                                                audioItem.uri,
                                                false,
                                                true,
                                                pendingIntent);

                                    } else {

                                        final Intent downloadIntent =
                                                new Intent(
                                                        "com.prisalix.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                                        downloadIntent.putExtra(
                                                "com.prisalix.extra.FROM_URI",
                                                audioItem.uri);

                                        downloadIntent.putExtra(
                                                "com.prisalix.extra.AUTOPLAY",
                                                true);

                                        downloadIntent.putExtra(
                                                "com.prisalix.extra.AUTOPLAY_INTENT",
                                                pendingIntent);

                                        // Start the cache service
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                    // Download only
                    case 12: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null &&
                                    audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                // The same download is started through an intent with autoplay off
                                // when the cache service is not bound.
                                if (cacheService == null) {
                                    final Intent downloadIntent =
                                            new Intent(
                                                    "com.prisalix.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    downloadIntent.putExtra(
                                            "com.prisalix.extra.FROM_URI",
                                            audioItem.uri);

                                    downloadIntent.putExtra(
                                            "com.prisalix.extra.AUTOPLAY",
                                            false);

                                    startService(downloadIntent);

                                } else {
                                    cacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            final AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                    // Groups 14 and 15 both play the selected row.
                    case 14:
                    case 15: {
                        playTrack(index);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                    // Pause is sent only when the service holds this playlist and the selected row
                    // is its current track; otherwise nothing happens.
                    case 16: {
                        if (playerService != null && playlist != null &&
                                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {

                            playerService.retryCount = 0;
                            playerService.setAutoPlay(false);

                            startService(new Intent(
                                    playerService.getPauseAction(),
                                    null, this, playerService.getClass()));
                        }
                    }
                    break;

                    // Stop follows the same rule as pause: only for the current row of the
                    // playlist the service holds.
                    case 17: {
                        if (playerService != null && playlist != null &&
                                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {

                            playerService.retryCount = 0;
                            playerService.setAutoPlay(false);

                            startService(new Intent(
                                    playerService.getStopAction(),
                                    null, this, playerService.getClass()));
                        }
                    }
                    break;

                    // On the current row of the service's playlist, playback seeks back to 0 and
                    // the stored progress is cleared; on any other row only the stored progress is
                    // reset, which needs the cache service. The list is redrawn only if one of
                    // these ran.
                    case 18: {
                        if (playerService != null && playlist != null) {

                            boolean changed = false;

                            if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)) {

                                playerService.retryCount = 0;
                                playerService.setAutoPlay(false);

                                playerService.seekTo(0); // Start at the beginning again

                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getItemUri(index), 0);
                                }

                                changed = true;

                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(index), 0);
                                changed = true;
                            }

                            if (changed) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                    // Deletes the cached copy directly when the cache service is bound, or through
                    // a DELETE intent when it is not.
                    case 19: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                if (cacheService == null) {

                                    final Intent deleteIntent =
                                            new Intent(
                                                    "com.prisalix.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    deleteIntent.putExtra(
                                            "com.prisalix.extra.FROM_URI",
                                            audioItem.uri);

                                    startService(deleteIntent);

                                } else {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                    default:
                        return super.onContextItemSelected(item);
                }

            } else if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    // Show audio item info
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            // Any row-bearing choice reports the event as consumed, even when its action was
            // skipped.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * True when the service holds this activity's playlist, whether or not audio is actually
     * sounding.
     */
    private boolean isPlayingPlaylist() {
        return playerService != null &&
                playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Before Android M apps needed no runtime grant to write system settings, so this reports true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (Settings.System.canWrite(this)) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * denies it.
     */
    private boolean hasPhoneService() {

        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the seek bar and elapsed time back to zero, looking the seek bar up if needed.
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

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * When set, onServiceConnected or refreshList plays the first track, and both clear it
     * afterwards.
     */
    private boolean pendingAutoPlay;

    /**
     * On connection the panel is redrawn and the blinker starts if this playlist is paused. If the
     * service already holds this same playlist, its instance replaces the local one and goes to
     * the adapter, so both share one list; if the service's list is null or empty, the local one
     * is handed over. A pending autoplay index wins over pendingAutoPlay, and the mode icons are
     * refreshed last.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {

            final ServiceBinder binder = (ServiceBinder) iBinder;
            playerService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlayer();

            // A paused player blinks the time label.
            if (playerService != null && isPlayingPlaylist() &&
                    playerService.getState() ==
                            AudioService.PlaybackState.Paused) {

                startBlinker();
            }

            if (playlist != null && playerService != null) {

                final Playlist matching = playerService.getPlaylist();

                if (matching != null && matching.size() != 0) {

                    if (playlist.isSamePlaylist(matching)) {
                        playlist = matching;
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(matching);
                        }
                    }

                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {

                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; the playerService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service selects the shared cache file, merges this screen's file
     * into it, then starts the sync task; the file order is fixed by these calls and the task's
     * activity must be set before execute.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {

            final ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Audio548976_cache.dat");
            // The cache states are brought in line with the files and the player once connected.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548976.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. It needs currentTimeView, so
     * stopBlink does nothing before the view is looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(

                        blinkOn
                                ? View.VISIBLE
                                : View.INVISIBLE);

                // The flag flips after being applied, so the label alternates: with blinkOn false
                // the first tick hides the label and sets the flag, the next tick shows it again.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The pause button shows only when asked and the service holds this playlist; otherwise play
     * shows. For example, a Playing broadcast for another playlist still shows play.
     */
    private void updateControls(final boolean showPause) {

        final boolean show = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; a read-only mount counts as not
     * mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Receives the manager's results. A load or expansion replaces the local playlist with the
     * manager's current one, restores the persisted modes, merges playback position into the
     * service, redraws list and icons, and gives it to the service if the service was on this
     * playlist. A failed load falls back to expansion, and an expansion error only hides the
     * progress; saves are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context, final Intent intent) {

            final String action = intent.getAction();

            if ((PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED").equals(action)) {

                boolean isPlayingOurPlaylist = true;

                // Worked out before the local playlist is replaced. For example no service gives
                // false, a service with a null playlist gives true, and a service on another
                // playlist gives false.
                if (playerService == null ||
                        (playerService.getPlaylist() != null &&
                                !playerService.getPlaylist().isSamePlaylist(playlist))) {

                    isPlayingOurPlaylist = false;
                }

                final Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio548976_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;

                    mergePlaylist(playlist);
                    refreshList();
                    refreshModeIcons();

                    // A loaded list is written back at once; an expanded one is not, since the
                    // expand intent already asked the manager to save after expanding.
                    savePlaylist();

                    if (isPlayingOurPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }

                    updatePlayer();

                    if (playerService != null && isPlayingPlaylist() &&
                            playerService.getState() ==
                                    AudioService.PlaybackState.Paused) {

                        startBlinker();
                    }
                }

            } else if ((PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {

                expandPlaylist();

            } else if ((PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {

                boolean isPlayingOurPlaylist = true;

                if (playerService == null ||
                        (playerService.getPlaylist() != null &&
                                !playerService.getPlaylist().isSamePlaylist(playlist))) {

                    isPlayingOurPlaylist = false;
                }

                final Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio548976_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistMode;

                    mergePlaylist(playlist);
                    refreshList();
                    refreshModeIcons();

                    if (isPlayingOurPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }

                hideRefreshAction();

            } else if (!(PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED").equals(action) &&
                    (PLAYLIST_MANAGER + ".broadcast.ERROR").equals(action)) {

                final String result = intent.getStringExtra(
                        "com.prisalix.PlaylistManager.extra.STATUS");

                if (result != null) {
                    // valueOf throws on a status name it does not know; only ERROR_EXPANDING has
                    // an effect here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(result);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(
                final Context context,
                final Intent intent) {

            final String action = intent.getAction();

            if (!"com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prisalix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes update the
     * title, buttons, blinker and progress, then redraw the list; position changes move the seek
     * bar and time; now-playing text changes update the title; errors show their message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {

                final String result = intent.getStringExtra("com.prisalix.extra.STATE");

                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state string, so the service must always
                // send a valid PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(result);

                switch (state) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayer();
                        updateControls(true);
                        stopBlink();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinker();
                        break;

                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();

                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    final int progress =
                            intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(
                            TimeFormatter.format(progress));
                }

            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes the no_track label; while the player is stopped and a real
                // title is showing, new text is replaced by an empty title instead.
                String description =
                        intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");

                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);

                } else if (playerService != null &&
                        playerService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    description = "";
                }

                setTrackTitle(description);

            } else if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.prisalix.broadcast.ERROR".equals(action)) {

                final String errorMessage =
                        intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * After stopping, the label is forced visible so it is not left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the whole player panel from the bound service. When the service is missing or
     * playing another playlist, the panel is reset to zero times, the no-track title, a disabled
     * seek bar and a steady time. Every path that may change which playlist the service holds
     * calls this afterwards.
     */
    private void updatePlayer() {

        // The seek bar is looked up afresh each call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (playerService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is overwritten only when no title view is cached or the current
                    // status is null or the no_track text, so a newer status or error message is
                    // not replaced.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    final int seekPos = playerService.getCurrentPosition();

                    // -1 from the service means no known position, shown as 0 and "0:00"; a
                    // duration of -1 is shown the same way.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = playerService.getDuration();

                    setTotalTime(
                            duration != -1
                                    ? TimeFormatter.format(duration)
                                    : "0:00");

                    if (playerService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain; each run reposts itself
                        // only while playing, so pausing or stopping ends the chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only user drags act, seeking the service
                // while it holds this playlist and always updating the elapsed time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(
                            final SeekBar seekBar,
                            final int progress,
                            final boolean fromUser) {

                        if (fromUser && playerService != null) {
                            if (isPlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });

                updateControls(playerService.isPlaying());

            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Repeats every second while the service plays, moving the seek bar and elapsed time; it stops
     * reposting once the service is no longer playing or the seek bar reference is cleared.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (playerService != null) {
                if (seekBar != null) {
                    final int seekPos = playerService.getCurrentPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));

                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The shuffle and repeat modes live in this named file, while list position and player state
     * use the activity's private getPreferences file, so the two are stored separately.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first visible row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is, plus the playlist's player state
     * name and current index when a playlist exists.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playerState.name());

                        editor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. A builder with the same name,
     * source, persisted modes and owner class is placed as the manager's current playlist before
     * the intent is sent, the intent names the four resource arrays and the file and asks for a
     * save after expanding, and the progress indicator starts; the EXPANDED broadcast completes
     * the work.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent(
                PLAYLIST_MANAGER + ".action.EXPAND",
                null, getApplicationContext(), Audio548976_PlaylistManager.class);

        // Create and setup playlist builder
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Save modes so they can be applied to the new playlist when loaded
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio548976_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add resource ids to expander intent
        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548976_track_files);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548976_track_titles);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548976_track_descriptions);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548976_track_types);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the intent to the expander
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager saves the playlist set as its current one, so that is set just before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                PLAYLIST_MANAGER + ".action.SAVE",
                null, this, Audio548976_PlaylistManager.class);

        intent.putExtra(
                "com.prisalix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio548976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Without a menu item yet, the progress is shown once the menu is created
    private void showRefreshAction() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            // Once the indicator is applied to the item, the deferred request is cleared.
            progressRunning = false;

        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshAction() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        }

        // The request is cleared even without a menu item, so a later onCreateOptionsMenu does not
        // start the progress again.
        progressRunning = false;
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only swap in the current playlist. Then the saved scroll position is restored and any
     * pending autoplay runs.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio548976));

        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && playerService != null) {

            if (autoPlayTrack >= 0) {

                final boolean isSamePlaylist =
                        playlist.isSamePlaylist(playerService.getPlaylist());

                // The requested track starts only when the service is stopped, or paused on
                // another playlist; for example a service paused on this same playlist keeps its
                // place. The request is consumed either way.
                if (playerService.isStopped() ||
                        (playerService.isPaused() && !isSamePlaylist)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {

                if (!pendingAutoPlay) {
                    return;
                }

                final boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || (playerService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Parses the stored name, defaulting to SEQUENTIAL when nothing is stored; valueOf throws on
     * an unknown stored value, and null comes back only when no preferences object exists.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            Audio548976.PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * The playlist, then the service, then SEQUENTIAL are used only when loadShuffleMode returns
     * null, so in practice the stored preference decides.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (playerService != null) {
                mode = playerService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same pattern as loadShuffleMode, with OFF as the default name.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            REPEAT,
                            Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Falls back to the playlist, the service, then OFF only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (playerService != null) {
                mode = playerService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Redraws both mode icons from the persisted modes.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // The content ad is loaded into the same layout that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onItemClick(final int position) {

        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(final View view) {

        if (view != null) {

            final int viewId = view.getId();

            // Play hands the local playlist to the service and resumes at its current index, or at
            // 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;

                    // Create the player service intent
                    final Intent intent = new Intent(
                            playerService.getPlayAction(),
                            null, this, playerService.getClass());

                    intent.putExtra(
                            "com.prisalix.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra(
                            "com.prisalix.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (this.playerService != null) {
                    startService(new Intent(
                            this.playerService.getPauseAction(),
                            null, this, this.playerService.getClass()));
                }

            } else if (viewId == R.id.stop) {
                if (this.playerService != null) {
                    startService(new Intent(
                            this.playerService.getStopAction(),
                            null, this, this.playerService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, with a
                // toast when there is no playlist.
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            playerService.getPreviousAction(),
                            null, this, playerService.getClass()));

                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            playerService.getNextAction(),
                            null, this, playerService.getClass()));

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle, each with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (getRepeatMode()) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the views looked up by id in onCreate, such as the
        // recycler and the control stub; findViewById returns null for any missing one.
        setContentView(R.layout.audio_main);
    }

}
