/*
 * Shows audio tracks defined by resource arrays as a playlist in a RecyclerView and drives
 * playback through a bound AudioService, with AudioCacheService bound alongside for downloads and
 * cached-file state. The playlist is either built at once from the resource arrays or, when
 * expandable, loaded from a JSON file or expanded by the Audio549013_PlaylistManager service,
 * whose replies arrive as local broadcasts to PlaylistManagerReceiver. Playback events come back
 * the same way to AudioServiceReceiver. onStart binds the services and registers the receivers and
 * onStop saves and releases them, so bindings and receivers exist only in between. Shuffle and
 * repeat modes live in a private preferences file that takes precedence over the playlist's own
 * modes, track info runs from a progress dialog whose preparation starts a fetch task, and setting
 * a ringtone steps through the write-settings and storage permissions with the request parked in
 * two pending fields.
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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshPlaylistView passes this activity for both roles when it
 * creates the adapter.
 */
public class Audio549013 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean autoPlayFlag = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the string material.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * 0xffffffff is -1 as an int, so the themeColor == -1 test in onCreate holds on first creation
     * and replaces it with AppUtils.getAppNameId; the result is later passed to
     * AppUtils.getAppName for the share fallback text.
     */
    int themeColor = 0xffffffff;
    /**
     * Ringtone request carried across the permission round trips: type 1, 2 or 3 (ringtone,
     * notification, alarm) doubles as the runtime-permission request code, and -1 in both fields
     * means nothing is pending. Each path that ends a request, granted or refused, puts both back
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    /**
     * Placeholder tints until applyThemeColors runs from onCreate; primaryColor marks active
     * controls and secondaryColor marks inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called, so onStart does not bind a second time while a connection is still
     * on its way. onStop resets both after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Gates for the context-menu entries and their handlers: the ringtone, notification and alarm
     * entries stay hidden and inert while their flag is false, and sharing is on by default.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flip-flop state of titleBlinker; it decides whether the next blink step shows or hides the
     * current-time text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructed it; the track-info
     * path uses it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cache reconciliation started when the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning records a spinner request made before the refresh item existed;
     * needRefreshAction and playlistExpandable survive recreation through the saved instance
     * state; scrollToCurrent, when set, makes track 0 play once the service is ready.
     */
    private boolean refreshSpinning, needRefreshAction, playlistExpandable, scrollToCurrent, retainingConfig;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * refreshPlaylistView and onServiceConnected consumes it first sets it back to -1, so it is
     * acted on once.
     */
    private int autoPlayTrack = -1;

    // Audio service
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager:
     * onStart creates and registers, onStop unregisters and clears.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Bound cache service, set in its onServiceConnected; while it is null the context-menu
     * handlers send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    
    private AudioCacheApi cacheState;
    
    // Track info
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated when that dialog is created and filled in
     * onPrepareDialog.
     */
    View trackInfoView;
    /**
     * Item whose info dialog 3 is fetching; set before showDialog(3), read in onPrepareDialog, and
     * saved under GettingTrackInfo so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared with an item's uri by hasNewBadHtml; volatile, so a value written on any thread is
     * visible to the main thread. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown in dialog 2. They are kept as fields rather than only in the dialog, so
     * onSaveInstanceState can store them and the dialog can be refilled after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and reapplied after the
     * description is set.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until dialog 2 is dismissed or cancelled; saved so a recreated
     * screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    
    /**
     * Compares playlists only, not playback state: true when the service is bound and holds a
     * playlist that isSamePlaylist considers this screen's, even if playback is paused or stopped.
     * The seek bar, the play/pause buttons and all service broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Looks at the saved preference first, then the screen's playlist, then the service, then
     * falls back to OFF. readSavedRepeatMode returns a value whenever the preferences object
     * exists (OFF when the key was never written), so the later fallbacks run only when
     * getPreferences2 yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, defaulting to SEQUENTIAL; a stored PLAYLIST_MODE value
     * wins over the playlist's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant, so only names written by setShuffleMode belong under this key.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }

        return null;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Written only by setRepeatMode, which stores RepeatMode.name(), so valueOf gets back
            // the same constant.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }

        return null;
    }

    private SharedPreferences getPreferences2()
    {
        // One private preferences file holds both mode keys; it is separate from the activity
        // preferences used for the list position.
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Builds the share text for one item. Example: title Song, empty album, artist Band, year 1999
     * gives Song (Band, 1999), and for a remote item the uri follows after a space. An empty title
     * falls back to the uri alone. The result goes through the listening_to format string, so a
     * null item still yields that string with empty text.
     */
    private String getListeningToText(AudioItem audioItem)
    {
        String text = "";
        
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean haveYear = year != null && year.length() > 0;
                
                // The parts join with comma and space inside one pair of parentheses: album,
                // artist, year in that order, each only if non-empty.
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist)
                            text += ", " + artist;
                        if (haveYear)
                            text += ", " + year;
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveYear)
                            text += ", " + year;
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    
                    text += ")";
                }
                
                // The uri is appended only in the titled branch; an untitled item already shows
                // its uri as the whole text.
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text = text + " " + audioItem.uri;
                    else
                        text = audioItem.uri;
                }
            }
            else {
                text = audioItem.uri;
            }
            // A null uri in either branch would leave text null; it becomes an empty string before
            // formatting.
            if (text == null || text.length() <= 0)
                text = "";
        }
        
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Second step of setting a tone, after the write-settings check. The pending fields are stored
     * first because the rationale dialog and onRequestPermissionsResult read them later. With
     * storage permission already granted the tone is set at once; otherwise the request goes out
     * with ringtoneType as request code, preceded by the rationale dialog when the platform says
     * one should be shown.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int trackIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio549013.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, like cancelling below, drops the pending request so a
                                // later result cannot act on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Maps the 1/2/3 codes used by the context menu onto RingtoneManager types; any other
            // code sets nothing, and the pending state is cleared either way.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the Audio549013_PlaylistManager service to load the saved JSON playlist; the outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver. Callers pass either 0 or 86400000 ms, which is 24 × 60 × 60 × 1000,
     * one day, under the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylistFromFile(long minSaveAgeMillisecs)
    {
        Intent intent = new Intent("com.prisalix.Audio549013.PlaylistManager.action.LOAD", null, this, Audio549013_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549013_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", minSaveAgeMillisecs);
        startService(intent);
    }

    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item)
    {
        // Built in onPrepareDialog as the listener for MetadataFetchTask when the pending item is
        // a live stream.
        return new Audio549013MetadataListener(this, item);
    }

    /**
     * Callback shared by AssetInfoTask and StreamInfoTask for items that are not live streams.
     */
    TrackInfoCallback newTrackInfoCallback(AudioItem item)
    {
        return new Audio549013TrackInfoCallback(this, item);
    }

    /**
     * Posted through handler when an asset cannot be opened, in place of a task result.
     */
    Runnable newTrackInfoFallback(AudioItem item)
    {
        return new Audio549013ShowInfoRunnable(this, item);
    }

    /**
     * Posted through handler when dialog 3 is prepared with no pending item.
     */
    Runnable newTrackInfoFailure()
    {
        return new Audio549013ErrorRunnable(this);
    }

    /** The track-info task is done with. */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    /** The item whose info was fetched is done with. */
    void clearTrackInfoItem()
    {
        pendingItem = null;
    }

    /** New track info shows from its top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Delivers fetched stream metadata to dialog 2. The task reference and pending item are
     * cleared at once, then the dialog work is posted to handler so it runs on the handler's
     * thread whichever thread calls this. Dialog 3 is removed, not only dismissed, so the next
     * request builds a fresh progress dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo2)
    {
        trackInfoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    Audio549013.this.removeDialog(3);
                    
                    String metadata = "";
                    // TrackMetadata.empty() is compared by reference, so only that exact object,
                    // or null, counts as no metadata and leaves the title as the item's own.
                    if (trackInfo2 == null || trackInfo2 == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song title, for example Radio, an empty line, Some Song; with
                        // an empty song title it stays the item title.
                        trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + trackInfo2.getSongTitle() : audioItem.title;

                        // Five lines: online or offline from status (any nonzero value is online),
                        // current and unique listeners, peak, maximum, then bitrate with no
                        // trailing separator.
                        metadata = getString(trackInfo2.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        metadata += getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newLine;
                        metadata += getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + newLine;
                        metadata += getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + newLine;
                        metadata += getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    }
                    
                    trackInfoShoutcast = metadata;
                    // Stream metadata carries no artist, album or year, so those fields are
                    // emptied and setTrackInfoSection hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which checks it, fills the view.
                    showingTrackInfo = true;
                    Audio549013.this.showDialog(2);

                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * True when uri is non-null and differs from lastBadHtml; with lastBadHtml null any non-null
     * uri counts. onPrepareDialog uses it to choose between a metadata fetch and showing empty
     * info for a live stream.
     */
    private boolean hasNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    /**
     * Tints the shuffle button by mode; SEQUENTIAL and any other value set the shuffle icon with
     * the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Drawable icon;
            int filterColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    // Keeps the current icon, only the tint changes
                    icon = null;
                    filterColor = primaryColor;
                    break;
                    
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    filterColor = secondaryColor;
                    break;
                    
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    filterColor = secondaryColor;
                    break;
            }
            
            if (icon != null)
                indicator.setImageDrawable(icon);
            // SRC_IN replaces the icon's colours with the tint while keeping its shape.
            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, persists it and
     * shows message if given. Shuffling runs on every switch to SHUFFLE, so choosing shuffle again
     * produces a new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when the screen has no playlist or hasSameOrder
            // reports a different order; when the orders already match, for instance when the
            // service holds the very list shuffled just above, it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
                    audioPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        //NOTE: Save playlist mode in app preferences.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved value is in place before
                // getShuffleMode reads it again.
                editor.commit();
            }
        }
        
        // Menu items pass null and get no toast; the shuffle button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon tinted secondary, ONE_TRACK the repeat-one icon tinted
     * primary, ALL_TRACKS the plain icon tinted primary; the chosen tint is applied with SRC_IN
     * after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable icon;
            int filterColor;
            switch (repeatMode) {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    filterColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    filterColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    filterColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(filterColor);
                    filterColor = primaryColor;
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    filterColor = secondaryColor;
                    break;
            }

            indicator.setImageDrawable(icon);
            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the screen's playlist, so both follow the choice
     * even when they hold different playlist objects; then updates the indicator and stores the
     * name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        
        updateRepeatIndicator(repeatMode);
        
        //NOTE: Save repeat mode in app preferences.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Callers pass one click listener that switches on which, and a cancel listener that clears
     * the pending ringtone request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .b(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of setting a tone when the app may not yet write system settings. Positive opens
     * the system write-settings screen for the package with request code 50; onActivityResult then
     * checks canWriteSettings and moves on to checkPermissionAndSetRingtone with the stored
     * pending values. Any other choice clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prisalix"));
                        startActivityForResult(intent, 50);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows exactly one of play and pause: pause only when the argument is true and the service
     * holds this screen's playlist. The buttons are looked up once and cached; a missing button is
     * skipped.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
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

    /**
     * False while the cache service is unbound or the name is null or empty; otherwise checks the
     * disk path the cache service gives for that name.
     */
    private boolean isCachedFileExisting(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the playing track current
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist matches the screen's current one, the index
                // reconciliation is skipped and only the player state is copied over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A different playlist stays in the service untouched; this early return also
                    // skips the hand-over below.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only when it points at the item the service
                    // is actually on. Otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: service index 3 while its current item now
                    // sits at position 5 of the new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so its rows show the state the
                // service is in.
                newPlaylist.playerState = audioService.getState();
            }
            // This runs whenever the service exists, even with no service playlist. A retry
            // count of 0 makes the handed-over list start afresh.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Looks up the total-time view once and caches it; nothing happens when the layout has no such
     * view.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    
    /**
     * A color of 0xffffffff (-1) means none was chosen: primaryColor then comes from the primary
     * text colour of the toolbar theme, and stays as it was if there is no toolbar theme.
     * secondaryColor starts equal to primaryColor and is derived from it when a toolbar theme
     * exists. Play, pause, prev, next and the time and title texts take the primary colour; the
     * two indicators take the secondary one until the mode updaters re-tint them.
     */
    private void applyThemeColors(int color)
    {
        if (color == 0xffffffff) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        
        secondaryColor = primaryColor;
        
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        
        ImageView view = ((ImageView)findViewById(R.id.play));
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        view = ((ImageView)findViewById(R.id.pause));
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        view = ((ImageView)findViewById(R.id.prev));
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        view = ((ImageView) findViewById(R.id.next));
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        view = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        view = ((ImageView) findViewById(R.id.indicator_repeat));
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true; from 23
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }
    
    /**
     * Third step of setting a tone; ringtoneType is a RingtoneManager.TYPE_* value. Checks run in
     * order: external storage mounted, a playlist, a valid index, not a live stream, and for the
     * ringtone type a telephony-capable device. Each failed check shows its own toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A null TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without a
     * telephony radio, returns false.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Takes RingtoneManager.TYPE_* values, not the 1/2/3 request codes, and throws
     * IllegalArgumentException for anything else; every caller in this class passes one of the
     * three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
                
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Cached like the total-time view; titleBlinker and stopTitleBlink act on this same cached
     * view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    /**
     * Plays the track at index from this screen's playlist. The playlist's current index moves
     * even when nothing can play, but the service is told only when it is bound and the adapter
     * has an item at index. The screen's playlist then replaces whatever the service held, and the
     * play action carries the index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter audioListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Auto-play is disabled and the retry count reset so that a track the user picks starts
            // from the beginning.
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.prisalix.extra.TRACK_INDEX", index);

            startService(intent);
            
            // Dropping the cached title view makes refreshPlaybackUi take the track title from the
            // service again.
            trackTitleView = null;

            // Without a binding yet, the same play intent is used to bind and onServiceConnected
            // refreshes the UI; with one, the UI refreshes now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio549013_activity_title);
    }

    /**
     * Returns audio_event: Audio lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write-settings screen opened by
        // requestWriteSettingsPermission. When the grant is now present and a request is pending,
        // the storage-permission step follows; when it is absent the request is dropped.
        // resultCode is not consulted; the settings state itself decides.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Handles the music-control buttons; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands the screen's playlist to the service and plays its current index, or
            // index 0 when there is no playlist, so pressing play switches the service to this
            // list even if it held another.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.prisalix.extra.TRACK_INDEX",
                            currentTrackIndex);
                    intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the screen's playlist cursor moves and the rows redraw, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same rule as previous: service action when it is on this playlist, otherwise a
                // manual advance of the screen's cursor.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // saying which is now on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Looked up lazily and cached by updatePlayPauseButtons and onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Context-menu rows carry the track index as item id and the action as group id. Group ids: 6
     * info, 11 download then play, 12 download, 19 delete cached file, 14 and 15 play, 18 restart,
     * 16 pause, 17 stop, 13 cancel download, 1 to 3 ringtone, notification or alarm, 4 share. An
     * item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int audioItemIndex = item.getItemId();
        boolean handled = false;
        if (audioItemIndex != -1) {
            
            
            switch (item.getGroupId()) {
                // Stores the item and shows progress dialog 3; onPrepareDialog reads pendingItem
                // to start the fetch.
                case 6:
                {
                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11:
                {
                    handled = true;
                    
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            // Only items that can be downloaded and are not live streams are
                            // fetched; others are consumed with no effect.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator
                                // because the system matches PendingIntents by request code and
                                // intent while ignoring extras, so a reused code would hand back
                                // an earlier PendingIntent with its old extras.
                                int cancelIntentId = IdGenerator.next();
                                Playlist autoStartPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent is wrapped in a PendingIntent and handed to the
                                // cache service with the download. It names the track index, this
                                // playlist's id, the playlist manager's action prefix, the title
                                // when present, and a further PendingIntent that loads
                                // Audio549013_playlist.json through the playlist manager.
                                Intent autoStartIntent = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);
                                autoStartIntent.putExtra("com.prisalix.extra.TRACK_INDEX", audioItemIndex);
                                autoStartIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                                if (autoStartPlaylist != null)
                                    autoStartIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", autoStartPlaylist.id);
                                autoStartIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio549013_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    autoStartIntent.putExtra("com.prisalix.extra.TITLE", title);

                                Intent loadIntent = Audio549013_PlaylistManager.createLoadIntent(this, "Audio549013_playlist.json");
                                autoStartIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent autoStartPendingIntent = PendingIntent.getService(this, cancelIntentId, autoStartIntent, 0);
                                if (autoStartPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, autoStartPendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                        intent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoStartPendingIntent);
                                        startService(intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    
                    break;
                }

                case 12:
                {
                    handled = true;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        // Plain download: the same checks as above, but AUTOPLAY false and no play
                        // intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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

                case 19:
                {
                    handled = true;
                    
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            // Deletes regardless of downloadability; the uri alone names the
                            // cached file.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.prisalix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    
                    break;
                }

                case 14:
                case 15:
                {
                    handled = true;
                    
                    // Both group ids play the track, like a tap on the row.
                    playTrackAt(audioItemIndex);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    
                    break;
                }
                    
                case 18:
                {
                    handled = true;

                    // Restart: when the chosen row is the track the service is on in this
                    // playlist, playback seeks to 0 and the stored progress for its uri is set to
                    // 0. For any other row only the stored progress is reset, and only with a
                    // bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean audioItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(audioItemIndex);
                        
                        if (audioItemIsPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getItemUri(audioItemIndex), 0);
                            
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getItemUri(audioItemIndex), 0);
                                
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                }
                    
                case 16:
                {
                    handled = true;

                    if (audioService != null) {
                        boolean audioItemIsPlaying = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(audioItemIndex);
                        
                        // Pause and stop act only on the row the service is currently on in this
                        // playlist; on any other row they do nothing but are still reported
                        // handled.
                        if (audioItemIsPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    
                    break;
                }

                case 17:
                {
                    handled = true;

                    if (audioService != null) {
                        boolean audioItemIsPlaying = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(audioItemIndex);
                        
                        if (audioItemIsPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    
                    break;
                }

                case 13:
                {
                    handled = true;
                    
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    
                    break;
                }

                case 1:
                    // Tone entries go through two permission steps, write settings first and
                    // storage second. If the app may already write settings the storage step runs
                    // now; otherwise the write-settings request stores the choice and
                    // onActivityResult resumes it.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(1, audioItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, audioItemIndex);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(2, audioItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, audioItemIndex);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(3, audioItemIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, audioItemIndex);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    // Shares the item's listening-to text as plain text; if that text were empty,
                    // the app name is used in the same format.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(audioItemIndex);
                            if (audioItem != null) {
                                String trackName = getListeningToText(audioItem);
                                if (trackName.length() == 0)
                                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
            }
            
            // Any group id not listed above falls to the superclass.
            if (!handled)
                handled = super.onContextItemSelected(item);
        }
        else {
            return super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A seed
     * playlist carrying the name, source, current modes and owner class is placed in the manager's
     * shared slot first, because the intent carries only resource ids and the file name. The
     * result arrives as PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, and each stops
     * the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.prisalix.Audio549013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549013_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio549013/playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio549013_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549013_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549013_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549013_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549013_track_types);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549013_playlist.json");
        // Requests that the expanded list also be saved under the file name above, the same file
        // loadPlaylistFromFile reads.
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, and restores the saved
     * scroll position. A pending auto-play request is then honoured only if the service is
     * stopped, or paused on some other playlist, so playback in progress is not interrupted;
     * either way the request is used up. Example: AutoPlayTrack 2 with the service stopped plays
     * track 2 and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549013));
        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                scrollToCurrent = false;
            }
            else if (scrollToCurrent) {
                // scrollToCurrent follows the same stopped-or-paused-elsewhere rule but starts
                // track 0.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                
                scrollToCurrent = false;
            }
        }
    }
    
    // Reconciles the cache states of the playlist items with the files on disk and the playback state
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Must be set before execute, as the cache connection does. The task reads the activity's
         * playlist and services from its background thread and redraws the list on the main
         * thread.
         */
        Audio549013 activity;
        
        /**
         * Walks every playlist item until done or cancelled and returns true if any cache state
         * was written, which tells onPostExecute to redraw. Nothing is done without a playlist and
         * a bound cache service.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a change in these settings during the run is seen only by
                // the next sync.
                boolean autoDeleteEnabled = NetworkUtils.canUseCache();
                boolean autoDownloadEnabled = NetworkUtils.canDownload();

                // With a bound audio service the states are also matched against playback; the
                // else branch below only reconciles downloaded files.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so matches
                    // never matches and no row is marked as playing.
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingAudioItem = audioItem.matches(playingTrack);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry keeps its cached flag only when autoDeleteEnabled
                                // is true and the file exists on disk. Example: autoDeleteEnabled
                                // false gives mustDelete true, so the flag is cleared even if the
                                // file is still there.
                                if (cacheItem.cached) {
                                    
                                    boolean mustDelete = !(autoDeleteEnabled &&
                                            activity.isCachedFileExisting(cacheItem.fileName));
                                    
                                    if (mustDelete) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    
                                    // An entry marked DOWNLOADED but not flagged cached is settled
                                    // by the same test: flagged cached when the file checks out,
                                    // reset to NONE otherwise; either way a change is reported.
                                    boolean verifiedFileExists = autoDeleteEnabled &&
                                            activity.isCachedFileExisting(cacheItem.fileName);
                                    
                                    if (verifiedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    
                                    changed = true;
                                }
                                
                                // Read from the CacheItem fetched before the setStatus calls above,
                                // so the branches below see the state as it was at the start of
                                // this item.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued entry starts downloading only while downloads are
                                // allowed and the item is downloadable and not live.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }

                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    
                                    // A row still marked playing or streaming that is not the
                                    // service's current track from this playlist is set back to
                                    // STOPPED.
                                    if (!isPlayingThisPlaylist || !isPlayingAudioItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state comes from the service whether or not it
                            // had a cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused; a stopped service writes nothing here.
                            if (isPlayingThisPlaylist && isPlayingAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the cached and DOWNLOADED checks run; queued,
                    // playing and streaming states are left as they are.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem podcastItem = playlist.getItem(i);
                        if (podcastItem != null) {
                            String uri = podcastItem.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    
                                    boolean mustDelete = !(autoDeleteEnabled &&
                                            activity.isCachedFileExisting(cacheItem.fileName));
                                    
                                    if (mustDelete) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    
                                    boolean verifiedFileExists = autoDeleteEnabled &&
                                            activity.isCachedFileExisting(cacheItem.fileName);
                                    
                                    if (verifiedFileExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return changed;
        }
        
        /**
         * Runs on the main thread; the list redraws only when the run finished uncancelled and
         * wrote something.
         */
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * The screen's playlist. onServiceConnected may swap in the service's own object when both are
     * the same playlist, and PlaylistManagerReceiver replaces it with the manager's result; it is
     * null until onCreate builds it or a broadcast delivers it.
     */
    private Playlist playlist;
    
    /**
     * Reads the activity's own preferences from getPreferences, not the mode file of
     * getPreferences2; 0 scrolls to the top when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's player state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared static checker decides whether the parent screen can be reached, given this
        // activity and the string material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent screens, from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * Stops blinking and cancels a running info task with interruption before dropping references.
     * The service binding itself is released in onStop, so only the field is cleared here.
     */
    @Override
    public void onDestroy()
    {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Each start re-reads the player type, binds both services unless a binding exists or is on
     * its way, registers the three local receivers and draws the controls from whatever service
     * state is at hand; before a connection arrives that is the disabled, no-track state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            // The START action with player type 0 serves only as the bind intent here. Both binds
            // share the one guard, so the cache service is bound on the same occasions as the
            // audio service.
            Intent intent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts the screen reacts to; AudioServiceReceiver ignores them unless
            // the service is on this playlist.
            IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            filter.addAction("com.prisalix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prisalix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Replies from the playlist manager to load, save and expand requests.
            IntentFilter filter = new IntentFilter("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prisalix.Audio549013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * If the menu item does not exist yet the request is remembered in refreshSpinning and
     * onCreateOptionsMenu applies it later; otherwise the item is acted on now and the flag
     * cleared.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem == null) {
            refreshSpinning = true;
        }
        else {
            MenuItemCompat.b(refreshMenuItem);
            refreshSpinning = false;
        }
    }
    
    /**
     * Also clears the pending request, so a menu built later does not start the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.a(refreshMenuItem);
        refreshSpinning = false;
    }
    
    /**
     * Redraws seek bar, times, title and play/pause from the service. The seek bar is looked up on
     * every call because onStop clears the field.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise everything
            // resets to 0:00 and the no-track title.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar range is the service duration, so progress uses the same units
                    // as getCurrentPosition and TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service title overwrites the shown one only when no title view is
                    // cached, nothing was shown yet, or the no-track text is showing; an error
                    // message or a title set from a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int audioCurrentTime = audioService.getCurrentPosition();
                    // -1 from the service means no position yet and shows 0:00.
                    if (audioCurrentTime != -1) {
                        seekBar.setProgress(audioCurrentTime);
                        setCurrentTimeText(TimeFormatter.format(audioCurrentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int audioTotalTime = audioService.getDuration();
                    if (audioTotalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(audioTotalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop; progressUpdater reschedules itself
                    // while the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. A user drag seeks only
                // when the service is on this playlist, but the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Rows redraw so none keeps a playing or paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Asks the playlist manager to write the screen's playlist to the JSON file. The playlist goes
     * through the manager's static setCurrentPlaylist slot, not through the intent, so it is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.prisalix.Audio549013.PlaylistManager.action.SAVE", null, this, Audio549013_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549013_playlist.json");
        Audio549013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The playlist is saved first, then background work stops, bindings and receivers are
     * released, and cached views are dropped so the next onStart looks them up afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Only expandable playlists are written here, and not while the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio549013_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Forgotten so the next setTrackTitle and refreshPlaybackUi look the views up again.
        trackTitleView = null;

        seekBar = null;

        // Also clears refreshSpinning, so the spinner is not restored when the menu is rebuilt.
        stopRefreshSpinner();
    }

    /**
     * Connection to AudioService; the binder hands out the service through serviceRef. On connect
     * the controls redraw, blinking starts if the service is paused on this playlist, and the two
     * sides settle on one playlist: when the service already holds the same playlist the screen
     * adopts the service's object, so index and state changes are shared; when the service holds
     * none or an empty one it receives the screen's playlist. A non-empty different playlist is
     * left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();
            
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (listAdapter != null)
                            listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                
                // A pending auto-play request, or scrollToCurrent, starts here once the service is
                // bound and there is a playlist, whatever the service is doing;
                // refreshPlaylistView applies the stopped-or-paused-elsewhere rule instead.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollToCurrent = false;
                }
                else if (scrollToCurrent) {
                    playTrackAt(0);
                    scrollToCurrent = false;
                }
            }

            // Indicators are updated last, after the playlist has settled, and reflect the stored
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Android calls this when the connection is lost, not on unbindService; only the bound
        // flag is cleared.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat, calls mergeFile with
     * Audio549013_cache.dat and only then starts a new CacheSyncTask, so every connection
     * reconciles the list once.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            
            final String cacheFilename = "audio_cache.dat";
            audioCacheService.selectFile(cacheFilename);
            final String savedAltFileName = "Audio549013_cache.dat";
            audioCacheService.mergeFile(savedAltFileName);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio549013.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and cacheState; audioCacheService keeps its reference.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * statusText keeps the last title even when no view exists; it is saved in onSaveInstanceState
     * and compared against the no-track text by the playback handlers.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    /**
     * Each run toggles the current-time text. titleBlinkVisible starts false, so the first run
     * hides the text and the next shows it again. Started when playback pauses; stopTitleBlink
     * stops it and forces the text visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() 
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private String statusText;

    /**
     * Keeps seek bar and time text in step during playback, rescheduling itself every 1000 ms only
     * while the service reports playing; once playback stops the loop ends and refreshPlaybackUi
     * starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null)  {
                    int audioCurrentTime = audioService.getCurrentPosition();
                    if (audioCurrentTime != -1) {
                        seekBar.setProgress(audioCurrentTime);
                        setCurrentTimeText(TimeFormatter.format(audioCurrentTime));
                    }
                    else {
                        seekBar.setProgress(audioCurrentTime);
                        setCurrentTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Needs the cached current-time view; when it has not been looked up yet, nothing is stopped
     * or shown.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar seekBar;
    /**
     * Set in onCreate; every receiver registration and removal goes through it, so these
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The share item shows as an action with the share icon when enabled and is removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spin requested earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes: shuffle on or off, and repeat
        // off, single or all, with off as the default.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; anything not handled here falls to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position before the refresh rebuilds the playlist, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists; otherwise the superclass
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                // Builds the share text from the service when it has a track: the now-playing text
                // unless it is empty or the no-track text, then the uri for a remote item. Without
                // a service track it uses the playlist's current item. If the result is empty, the
                // app name is used in the same format.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : text;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so after the mode change the item is also passed to the
                // superclass.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from checkPermissionAndSetRingtone. A granted
     * result sets the tone for pendingTrackIndex, and the pending fields are cleared after every
     * result, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted, hence the length
                // check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout after the superclass's delayed load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: 2 shows track info, 3 shows progress while info loads. The activity creates
     * each id once and calls onPrepareDialog before every show; removeDialog(3) makes the next
     * showDialog(3) build a new progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Leaving the dialog by button or by cancel clears
                                // showingTrackInfo, so it is not saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels a running fetch and removes the
                        // dialog; with no task, nothing else happens.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Shows or hides one heading/line/text group of the track info dialog; true when its text was shown
    private boolean setTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        // trackInfoView must already be inflated; onPrepareDialog checks it before calling.
        // Returns true only when the value is non-empty and the text view exists.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);

        if (value != null && value.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(value);
                textView.setVisibility(View.VISIBLE);
                return true;
            }
        }
        else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For dialog 2 fills the view from the saved fields; for dialog 3 starts the info fetch
        // for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the no-title text.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                // The saved scroll position is reapplied only when a description is showing; it is
                // posted so it runs after this call, once the dialog's views are attached.
                if (setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 is the progress dialog that fetches track info. Live streams use
            // MetadataFetchTask, assets are read through an AssetFileDescriptor, and anything else
            // goes through StreamInfoTask. Every path ends by removing dialog 3 and, if it has
            // data, showing dialog 2.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose uri differs from lastBadHtml gets a metadata fetch;
                    // otherwise its info is shown at once with empty metadata.
                    if (hasNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(newMetadataListener(audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                // pendingItem stays set until the task's callback or the cancel listener clears
                // it.
                pendingItem = audioItem;
                TrackInfoCallback listener = newTrackInfoCallback(audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or null folder means the file name is used as the asset
                        // path unchanged. Otherwise the path is "folder/file".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException, handled below, when the asset cannot be
                        // opened as a file descriptor, for example a compressed asset.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // The fallback runnable is posted in place of a task result, after the
                        // task and item references are dropped.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(newTrackInfoFallback(audioItem));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read from their uri by
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item, for example after a restore that lost it, the progress dialog
            // is removed on the next message so it does not stay on screen, and the failure is told.
            if (handler != null) {
                handler.post(newTrackInfoFailure());
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On return from the background, an expandable playlist is refreshed by the status the manager
     * last stored: EXPANDED leads to a new expansion, SAVED to a reload of the file with the
     * one-day value. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.refresh();
            
            PlaylistStatus status = Audio549013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state and texts, the menu flags and the shown title for recreation.
     * The dialog's scroll position is read from the live view and written only when the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Written only when a fetch is pending; onCreate treats its presence as an unfinished info
        // request.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores saved state and then either builds the playlist at once or asks the playlist
     * manager for it. Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549013_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated before any button lookup; with NO_ID the inflated view
        // keeps its own id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(Audio549013.this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Audio549013.this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(Audio549013.this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(Audio549013.this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(Audio549013.this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(Audio549013.this);

        // The recycler is required; the calls below use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // themeColor starts as 0xffffffff, which equals -1, so this replaces it on first creation.
        if (themeColor == -1)
            themeColor = AppUtils.getAppNameId(this);

        boolean gettingMediaItemInfo = false;
        // On recreation the info-dialog state, a pending info item, the dialog texts, the shown
        // title and the menu flags come back from the saved bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingMediaItemInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch; after recreation the request is not
        // repeated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        scrollToCurrent = false;

        // When the manager is not already loading or expanding, the playlist is requested now:
        // expandable lists are loaded from the saved file, others are built straight from the
        // resource arrays and shown. Otherwise only the menu flags and spinner are set, and the
        // playlist comes from the manager's broadcast.
        if (!Audio549013_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549013_track_types,
                    R.array.Audio549013_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long minExpandAge = 0L;
                // A max age of 0 is passed when the info dialog was showing or an info fetch was
                // pending, and 86400000 ms, one day, otherwise.
                if (!showingTrackInfo && !gettingMediaItemInfo) {
                    minExpandAge = 86400000L;
                }

                loadPlaylistFromFile(minExpandAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio549013/playlist_26";

                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio549013_track_files,
                        R.array.Audio549013_track_titles,
                        R.array.Audio549013_track_descriptions,
                        R.array.Audio549013_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                // A non-expandable playlist is built synchronously with the stored modes, so no
                // manager round trip is needed.
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // After recreation playlistExpandable and needRefreshAction were restored above; they
            // are computed here only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549013_track_types,
                        R.array.Audio549013_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Audio549013_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        
        // Theme-derived colours apply until onToolbarSwatchReady supplies a selected colour.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private int toolbarColor;

    /**
     * A cachedSwatchColor of -1 means none, and the controls keep their background. selectedColor
     * goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int cachedSwatchColor, int selectedColor)
    {
        if (cachedSwatchColor != -1) {
            toolbarColor = cachedSwatchColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        
        applyThemeColors(selectedColor);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action and its item id the row index, as onContextItemSelected
     * reads them. Info is offered only for a real item, the ringtone entry only on a
     * telephony-capable device, and the other entries by their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneAllowed && isPhoneAvailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            }
            else if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the playlist manager's replies.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list; a
                // service with no playlist counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                
                // The modes in effect now are applied to the loaded list, so a file saved with
                // other modes does not override the current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist audioPlaylist = Audio549013_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved straight back to the file.
                    savePlaylist();
                    
                    // When the service was on this playlist or had none, it takes the new object,
                    // on top of what syncServicePlaylist did.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    
                    // Blinking resumes when the service is paused on the new list.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built anew from the resource arrays.
                expandPlaylist();
            }
            else if ("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that no save happens here, since the expand request
                // asked for one, and the refresh spinner stops.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist audioPlaylist = Audio549013_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.prisalix.Audio549013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            }
            else if ("com.prisalix.Audio549013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf needs the exact constant name. Only ERROR_EXPANDING
                    // stops the spinner; other errors leave the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    
    /**
     * Playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, which also
            // covers an unbound service.
            if (!isPlayingCurrentPlaylist()) return;
            
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                
                String stateName = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button already shows and the position resets to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi restarts the progress loop and redraws the times;
                        // blinking stops.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    // Stopped resets the position, and a title other than the no-track text is
                    // blanked.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
        
                // Every state change redraws the rows so each shows its current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null)  {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track title. A non-empty text is blanked while the
                // service is stopped and something other than the no-track text is showing, in
                // line with the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
