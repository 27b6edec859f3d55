/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService keeping per-track download and play states. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes each of
 * those steps. The playlist is either built at once from resource arrays or obtained from
 * Audio548989_PlaylistManager through LOAD, EXPAND and SAVE intents, whose results come back as
 * broadcasts that replace the `playlist` field and are passed on to the service. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the local and the service
 * playlist. Dialogs and a per-track context menu cover track info, sharing, cache actions and
 * setting a track as a system sound after the needed permissions are granted.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter; refreshList passes `this` to PlaylistAdapter three times
 * for these roles.
 */
public class Audio548989 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    // Default color for the control icons and text
    private static final int DEFAULT_CONTROL_COLOR = -536870913;

    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * swatchColor of -1 means no swatch is available, so the toolbar color and the controls
     * background are left as they are. The font color is still passed on, and applyThemeColors
     * treats -1 there as a request to read the theme's primary text color instead.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchFontColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout ll =
                (LinearLayout) findViewById(R.id.music_controls);
            // The controls layout can be missing when the view stub did not inflate, so the
            // background is only set on a found view.
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }

        // Runs whether or not a swatch arrived, so the control icons and texts are always
        // re-tinted after a swatch callback.
        applyThemeColors(swatchFontColor);
    }

    // Tag to signify no accent color has been set
    private static final int ACCENT_COLOR_NONE = -1;
    // Current accent color
    int accentColor = ACCENT_COLOR_NONE;

    // Current toolbar color
    private int toolbarColor;

    // Request codes for checking and requesting permissions
    private int permissionRequestCode = -1;    
    
    // Index of any item pending
    private int pendingItemIndex = -1;

    // Player type from the podcast preferences
    private PlayerType streamType =
        PlayerType.STREAM;
        
    // Playlist object
    private Playlist playlist;

    // Receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop. A non-null field therefore means the receiver
     * is currently registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    
    // Views
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    
    // SeekBar
    private SeekBar seekBar;

    // Current time and total time views
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText, so it stays null until the first time text is set.
     */
    private TextView totalTimeView;
    
    // Title view
    private TextView  titleView;

    // Playback control buttons
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of playButton and pauseButton visible, looking each
     * up again when the field is null.
     */
    private ImageButton pauseButton;

    // Avoid repeatedly creating toasts for showToast
    private Toast toast = null;

    // Colors for various control icons
    private int primaryColor = DEFAULT_CONTROL_COLOR;
    /**
     * applyThemeColors derives this from primaryColor; the shuffle and repeat indicators use it
     * for their inactive state and primaryColor for the active one.
     */
    private int secondaryColor = DEFAULT_CONTROL_COLOR;
    
    // Flags for the context menu and share actions offered
    private boolean ringtoneAllowed = false;
    /**
     * Each of these flags gates both adding the matching entry in onCreateItemContextMenu and
     * acting on it in onContextItemSelected, so an entry that was not added is also refused if its
     * group id arrives.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: when true the share item is forced into the action bar with a
     * share icon, otherwise it is removed from the menu.
     */
    private boolean shareInActionBar = true;

    // Status string and boolean for blink timer
    private String statusText;
    /**
     * Toggled by every blinker tick; the tick first applies the current value, then flips it.
     */
    private boolean blinkState = false;

    // Blinks the current time while playback is paused
    private Blinker blinkTimer = new Blinker(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Starting from blinkState false, the first tick hides the time and sets true,
                    // the second shows it and sets false, and so on. The null check covers ticks
                    // that come before setCurrentTimeText has looked up the view.
                    currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        }
    );
    
    // Handler for posting track info updates
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int displayRotation = -1;

    // Index of track to auto-play, taken from the launching intent
    private int autoPlayTrack = -1;

    // Whether a service is bound
    private boolean serviceBound;
    
    // Whether a bind to the audio service is pending
    private boolean bindPending;
    
    // AudioService instance
    private AudioService audioService;
    
    // Whether activity is bound to the cache service
    private boolean cacheBound;
    
    // Cache service
    private AudioCacheService cacheService;
    
    /**
     * Set to null in the cache service's onServiceDisconnected.
     */
    private AudioCacheApi cacheTarget;

    // Task that syncs the cache states with the playlist
    private CacheSyncTask cacheTask;
    
    // Flag to start playback at the first track once the playlist is ready
    private boolean refreshPending;

    // Flag when the playlist is expandable
    private boolean playlistExpandable;

    // Flag when detail info is being shown
    boolean showingTrackInfo;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back
     * to false.
     */
    private boolean configRetained;
    
    /**
     * Held only when the refresh action is kept in the menu; startRefreshAnimation and
     * stopRefreshAnimation act on it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation when it sees this flag. It is also saved and restored with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable and is restored from the saved state.
     */
    private boolean needRefreshAction;
    
    /**
     * Builds "title (artist, album, year)" leaving out empty parts and their commas, appends the
     * uri for remote items, and uses only the uri when the title is empty. For title "Song", no
     * artist, album "A" and year "1999" the text is "Song (A, 1999)". A null item or one with
     * neither title nor uri gives an empty text, which is still passed through the listening_to
     * format.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        
        if (item != null) {
            final String title = item.title;
        
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist =
                    (artist != null && artist.length() > 0);
                final boolean hasAlbum =
                    (album != null && album.length() > 0);
                final boolean hasYear =
                    (year != null && year.length() > 0);

                String text = title;
    
                // Parentheses are added only when at least one of artist, album or year is
                // present; with none of them the text is the bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                
                    // The nested branches place a comma only between parts that are present. With
                    // only year "2001" the result is "Song (2001)"; with artist "X" and year
                    // "2001" it is "Song (X, 2001)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear)  text += ", " + year;
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) text += ", " + year;
                        } else {
                            if (hasYear) text += year;
                        }
                    }
    
                    text += ")";
                }
                
                // Remote items get a space and their uri after the text, so the shared text
                // carries a link to the stream.
                if (item.isRemote())
                    nowPlayingText = ((text.length() > 0) ? text + " " : text) + item.uri;
                else
                    nowPlayingText = text;
            } else {
                final String url = item.uri;
                
                // An item without a title falls back to its uri; if the uri is also empty the text
                // stays empty.
                if (url != null && url.length() > 0) nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * requestCode 1, 2 and 3 stand for ringtone, notification and alarm sound, matching the
     * context menu groups and onRequestPermissionsResult. The code and item index are kept in
     * fields because the answer to a permission request arrives later in another callback. When
     * storage write permission is already granted the sound is set at once and the pending pair is
     * cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            
            // When the platform asks for a rationale, an explanation dialog is shown first and the
            // system request is made only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                            final int whichButton) {
                            
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored field, which still holds the requestCode
                                    // passed to this call, so onRequestPermissionsResult receives
                                    // the same code.
                                    ActivityCompat.requestPermissions(
                                        Audio548989.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // -1 in both fields means nothing is pending; onActivityResult
                                    // checks for this before resuming a request.
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        } else {
            // Reached only with permission already granted; any code other than 1 to 3 sets
            // nothing but still clears the pending pair below.
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Write-settings access is granted on a system settings screen rather than by a runtime
     * dialog, so the positive button opens that screen for result code 50. onActivityResult then
     * checks canWriteSettings and, if it now passes, resumes setSoundWithPermission with the
     * stored code and index, which may go on to ask for storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                    final int whichButton) {

                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package data uri makes the settings screen open on this app's
                            // own entry.
                            intent.setData(Uri.parse("package:com.prisalix"));
                            // Request code 50 must match the check in onActivityResult, or the
                            // pending sound request is never resumed.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Reconciles the cache service's per-track entries with the files on disk and, when the audio
     * service is bound, with the current playback state. The caller must set `activity` before
     * execute, as cacheConnection does. doInBackground returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548989 activity;

        @Override
        protected Object doInBackground(final Object... args) {
            // The playlist reference is read once, so a playlist swapped in by a broadcast during
            // the run does not change which items are checked.
            final Playlist playlist = activity.playlist;
            boolean modified = false;
            
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                // The file-existence checks below run only while the cache can be used.
                // Otherwise fileExists stays false, so a cached entry is marked uncached.
                final boolean wifi = NetworkUtils.canUseCache();
                // Separate from the wifi check: this one decides whether queued downloads may be
                // started during the pass.
                final boolean cellular = NetworkUtils.canDownload();

                // With a bound audio service, playback states are reconciled as well; the else
                // branch below only reconciles download states.
                if (activity.audioService != null) {
                    String url;
                    int index;
                    CacheItem item;
                    CacheItem.CacheState state;

                    // Only when the service plays this same playlist does its current item refer
                    // to one of these tracks; otherwise AudioItem.empty() is compared against
                    // instead.
                    final boolean servicePlaylistIsCurrent =
                        playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    final AudioItem currentItem =
                        (servicePlaylistIsCurrent) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int count = playlist.size();

                    for (index = 0; index < count; index++) {
                        // Checked once per item, so cancel(true) from onStop ends the loop between
                        // items and the partial result is discarded by onPostExecute.
                        if (isCancelled()) break;

                        final AudioItem audioItem =
                            playlist.getItem(index);

                        if (audioItem != null) {
                            url = audioItem.uri;
                            final boolean trackIsCurrent = audioItem.matches(currentItem);

                            // Download reconciliation applies only to urls with a cache entry,
                            // while the playback-state update further down runs for every item.
                            if (activity.cacheService.hasEntry(url)) {
                                item = activity.cacheService.getItem(url);             
    
                                boolean fileExists = false;
    
                                // An entry marked cached whose file is missing, or whose file
                                // could not be checked because the cache may not be used, is
                                // marked as not downloaded.
                                if (item.cached) {
                                    if (wifi &&
                                        activity.cacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0) {

                                        fileExists =
                                            (new File(
                                                activity.cacheService.getFilePath(item.fileName))).
                                                exists();
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // An entry not marked cached but in DOWNLOADED state is
                                    // resolved either way: to downloaded when the file is there,
                                    // or to NONE when it is not. Both count as a change.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi &&
                                            activity.cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0) {

                                            fileExists =
                                                (new File(
                                                    activity.cacheService.getFilePath(item.fileName))).
                                                    exists();
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }

                                // This reads the state held in the item fetched before the
                                // setDownloaded and setStatus calls above. Whether those writes show
                                // up here depends on the cache service.
                                state = item.state;
    
                                // Queued downloads start only when downloads are allowed, and
                                // never for live sources or items that cannot be downloaded.
                                if (cellular && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a track that is not the
                                    // service's current track of this playlist is turned into
                                    // STOPPED.
                                    if (!servicePlaylistIsCurrent || !trackIsCurrent) {
                                        activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
    
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state the entry is left unchanged.
                            if (servicePlaylistIsCurrent && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.PLAYING);

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                        url, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    String url;
                    int index;
                    CacheItem item;

                    // Without an audio service only the download states are reconciled; playback
                    // states are not touched.
                    final int count = playlist.size();

                    for (index = 0; index < count; index++) {
                        if (isCancelled()) break;

                        final AudioItem audioItem =
                            playlist.getItem(index);

                        if (audioItem != null) {
                            url = audioItem.uri;

                            if (activity.cacheService.hasEntry(url)) {
                                item = activity.cacheService.getItem(url);             
    
                                boolean fileExists = false;
    
                                if (item.cached) {
                                    if (wifi &&
                                        activity.cacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0) {

                                        fileExists =
                                            (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    }

                                    // A cached entry whose file exists needs no change, so the
                                    // item is skipped before the change flag is set.
                                    if (fileExists) continue;

                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED need no
                                    // reconciliation in this branch.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    if (wifi &&
                                        activity.cacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0) {
                                        fileExists =
                                            (new File(activity.cacheService.getFilePath(item.fileName))).exists();
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached for every item whose entry was changed above.
                                modified = true;
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing here cannot meet null.
            boolean modified = ((Boolean) result).booleanValue();
            // A cancelled task or a pass with no changes leaves the list alone; the recycler view
            // and its adapter are both checked for null.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // Nothing to do here
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548989_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Returns "audio_event": the type name lower-cased with "_event" appended.
     */
    private static String getEventKey() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * One checker shared by every instance of this activity, since the field is static.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(final int type) {
        final int soundType;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(soundType);
    }
    
    /**
     * The track-info fields hold the contents of dialog 2. showTrackInfo fills them and onCreate
     * restores them from the saved state; onPrepareDialog reads them to fill the dialog views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the live view and
     * onPrepareDialog applies it after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    View trackInfoView;

    /**
     * True only for a non-null value that differs from lastBadHtml; null always gives false.
     * onPrepareDialog uses it to decide whether a live stream's metadata is fetched.
     */
    private boolean isNewBadHtml(final String next) {
        return (next != null && !next.equals(lastBadHtml));
    }

    /**
     * The item whose info is being fetched for dialog 3. It is set before showDialog(3), saved as
     * a parcelable so a recreated activity can resume, and cleared when the fetch ends, fails or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another; it is
     * restored in onCreate and saved in onSaveInstanceState.
     */
    volatile String lastBadHtml;

    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548989MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548989TrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio548989ShowInfoRunnable(this, item);
    }

    /**
     * Unlike the other helpers, the failure runnable is built without an item.
     */
    Runnable newTrackInfoFailure() {
        return new Audio548989ErrorRunnable(this);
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

    /**
     * Clears the task and pending item on the calling thread, then posts the UI work to handler,
     * which belongs to the thread that built the activity, so callbacks from other threads can
     * call this. The posted work removes the progress dialog, fills the track-info fields and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item,
        final TrackMetadata metadata) {
            
        infoTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastMetadata = "";

                    // Both null and the TrackMetadata.empty() instance mean no metadata, in which
                    // case the title is the item's own title and no stream section is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        final String LINE_SEPARATOR =
                            System.getProperty("line.separator");

                        // For item title "Radio" and song title "Tune" the title becomes "Radio",
                        // two line separators, then "Tune"; an empty song title leaves just
                        // "Radio".
                        trackInfoTitle =
                            (metadata.getSongTitle().length() > 0) ?
                                item.title + LINE_SEPARATOR + LINE_SEPARATOR + metadata.getSongTitle() :
                                item.title;

                        // Builds one line each for online status (non-zero status means online),
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // joined by the platform line separator.
                        shoutcastMetadata =
                            getString(
                                (metadata.status != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline
                            ) + LINE_SEPARATOR +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + LINE_SEPARATOR +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                LINE_SEPARATOR +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + LINE_SEPARATOR +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
        
                    trackInfoShoutcast = shoutcastMetadata;
        
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for every info shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
        
                    trackInfoDescription = item.description;
        
                    trackInfoScrollY = 0;
        
                    // Must be set before showDialog(2), since onPrepareDialog fills the views only
                    // while this flag is true.
                    showingTrackInfo = true;
        
                    showDialog(2);
        
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode and shows the toast if one is given. Switching to SHUFFLE reorders the local
     * list first; the service list is then reordered only when its order differs from the local
     * one, or when there is no local playlist.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
        final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean needsShuffle =
                    (playlist != null) ?
                        !servicePlaylist.hasSameOrder(playlist) :
                            true;

                if (needsShuffle) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        
        final SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which loadShuffleMode turns back
                // with valueOf, so only ShuffleMode names may be written here.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode right after this call reads the
                // new value.
                editor.commit();
            }
        }
        
        // A null or empty toast makes the change silent; the menu items use that, the indicator
        // button passes a message.
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * The service receives the mode through setRepeatMode while the local playlist's field is set
     * directly; the stored REPEAT_MODE name is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
        final String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);        
        if (playlist != null)     playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up because
     * they live inside it, saved state is restored before deciding how to obtain the playlist, and
     * theme colors are applied last when every view exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title and content view
        setToolbarTitle(R.string.Audio548989_activity_title);

        // NO_ID as the inflated id keeps the inflated layout's own root id instead of replacing it
        // with the stub's id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflatedController = stub.inflate();
            if (inflatedController == null) stub.setVisibility(View.GONE);
        }

        // Play and pause button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Previous and next buttons
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);
        
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);
        
        // The layout must provide R.id.recycler, since setHasFixedSize is called on it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is later passed to AppUtils.getAppName for the fallback share text.
        if (accentColor == ACCENT_COLOR_NONE)
            accentColor = AppUtils.getAppNameId(this);

        String newHtml;
        boolean wasShowingTrackInfo = false;
        
        // Every key read here is written by onSaveInstanceState with the same name.
        if (savedInstanceState != null) {
            wasShowingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = wasShowingTrackInfo;

            newHtml =
                savedInstanceState.getString("LastBad7Html");

            lastBadHtml = newHtml;
            
            pendingItem =
                savedInstanceState.getParcelable("GettingTrackInfo");
                
            // A fetch that was still pending counts as showing track info, which makes the
            // playlist load below ignore the saved file's age.
            if (pendingItem != null) wasShowingTrackInfo = true;

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
                
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                savedInstanceState.getString("StatusText");
                
            // The saved status text is put back into the title view at once.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        // Only a fresh launch reads AutoPlayTrack; a recreated activity keeps autoPlayTrack at -1,
        // so a rotation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built right away from the resource arrays; when it is busy its result
        // broadcast will deliver the playlist.
        if (!Audio548989_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548989_track_types, R.array.Audio548989_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when track info was showing, otherwise 86400000 ms, which is one day;
                // the age limit is passed to the manager with the LOAD intent.
                loadPlaylist((showingTrackInfo || wasShowingTrackInfo) ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            
                expander.name = "Audio548989/playlist_10";
            
                // addTracks reads the files, titles, descriptions and track types arrays together
                // into one expander.
                final Playlist.PlaylistExpander resourceExpander =
                    expander.addTracks(this,
                        R.array.Audio548989_track_files,
                        R.array.Audio548989_track_titles,
                        R.array.Audio548989_track_descriptions,
                        R.array.Audio548989_track_types);

                // The modes come from preferences so the built playlist starts with the stored
                // shuffle and repeat settings, and the owner class name records which activity
                // built it.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
            
                // Installs the adapter on the freshly built playlist and handles any pending
                // auto-play.
                refreshList();
            }
        } else {
            // Expanding or loading
            if (savedInstanceState == null) {
                // A restored activity already has playlistExpandable and needRefreshAction from
                // its saved state, so they are only recomputed on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548989_track_types, R.array.Audio548989_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // Only an expansion shows the refresh spinner; if the menu is not created yet,
            // startRefreshAnimation defers it through startProgressWhenReady.
            if (Audio548989_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // If ad controls exist, prepare and load an ad for display
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        final Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
        // Kept in displayRotation.
        if (display != null) displayRotation = display.getRotation();
        
        // -1 asks applyThemeColors to take colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // If ad controls exist, prepare and load an ad for display
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blinker and cancels any info fetch with interruption so no callback runs
        // against the ending activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code used when opening the write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must still hold the request; a cancelled or declined dialog earlier
                // would have reset them to -1.
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. With a bound service it also handles a pending auto-play request or a
     * pending refresh start; without a service these wait for serviceConnection.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter == null) {
            final PlaylistAdapter playlistAdapter =
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548989);

            recyclerView.setAdapter(playlistAdapter);
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                // Read as the service being stopped.
                final boolean serviceIsActive = audioService.isStopped();

                // Auto-play starts when the service is stopped, or when it is paused on a different
                // playlist. The requested index is consumed either way.
                final boolean autoPlaying =
                    (serviceIsActive || (audioService.isPaused() && !samePlaylist));
                
                if (autoPlaying) playTrackAt(autoPlayTrack);
                
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // A refresh request plays the first track under the same condition as auto-play.
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
                final boolean serviceIsActive = audioService.isStopped();

                if (serviceIsActive || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            } else {
                // With neither request pending there is nothing to clear, so the method returns
                // early.
                return;
            }
            
            refreshPending = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share item is either pinned to the action bar with the share icon or removed from
        // the menu.
        if (shareInActionBar) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // Always display share as an action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when needRefreshAction is true; an animation requested
        // before the menu existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared, so the checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        int id;

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                final MenuItem menuItem = subMenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode =
                    getRepeatMode();

                // OFF and any unlisted mode check the "off" entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem menuItem = subMenu.findItem(id);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                
                getEventKey();
                getActivityTitleForAnalytics();
                
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String nowPlayingText = "";
                
                // The share text comes from the service when it has a track, from the local
                // playlist's current item otherwise, and from the app name as a last resort.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {

                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    // As in buildNowPlayingText, remote items get their uri appended after a
                    // space.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem current = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(current);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND); 
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText); 
                startActivity(sharingIntent);

                break;
            case R.id.stop:
                // Without a bound service the stop item does nothing.
                if (audioService != null) {
                    final Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                // After changing the shuffle mode the call still goes on to the superclass, whose
                // result is returned.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_off:
                // Without a playlist the repeat mode is left unchanged and the superclass handles
                // the item.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else return super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else return super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else return super.onOptionsItemSelected(item);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Dialogs created with showDialog are reused, so each show refills the views from the current
     * fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Dialog 2 is filled only while track info is meant to be shown and its view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                        
                    if (tv != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        final String title =
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        tv.setText(title);
                    }

                    // ARTIST
                    View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                        
                    View line =
                        trackInfoView.findViewById(R.id.artist_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    
                    // Each section follows the same rule: a null or empty value hides the heading,
                    // the divider line and the text with GONE, and a present value shows all
                    // three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null)    line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null)    line.setVisibility(View.GONE);
                        if (tv != null)      tv.setVisibility(View.GONE);
                    }

                    // ALBUM
                    heading =
                        trackInfoView.findViewById(R.id.album_heading);
                        
                    line =
                        trackInfoView.findViewById(R.id.album_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null)    line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null)    line.setVisibility(View.GONE);
                        if (tv != null)      tv.setVisibility(View.GONE);
                    }

                    // YEAR
                    heading =
                        trackInfoView.findViewById(R.id.year_heading);
                        
                    line =
                        trackInfoView.findViewById(R.id.year_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null)    line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null)    line.setVisibility(View.GONE);
                        if (tv != null)      tv.setVisibility(View.GONE);
                    }

                    // SHOUTCAST METADATA
                    heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                        
                    line =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    // The stream metadata section is hidden whenever showTrackInfo produced no
                    // metadata text.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null)    line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null)    line.setVisibility(View.GONE);
                        if (tv != null)      tv.setVisibility(View.GONE);
                    }

                    // DESCRIPTION
                    heading =
                        trackInfoView.findViewById(R.id.description_heading);
                        
                    line =
                        trackInfoView.findViewById(R.id.description_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null)    line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView sv =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null) {
                                // The scroll is posted so it runs after the new description text
                                // is laid out; the offset it can reach depends on the laid-out
                                // content height.
                                sv.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null)    line.setVisibility(View.GONE);
                        if (tv != null)      tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch when it is prepared. Live streams fetch metadata only
                // when isNewBadHtml accepts their uri, else the info is shown at once with empty
                // metadata; other tracks are read as assets or as streams.
                if (pendingItem != null) {
                    final AudioItem itemToUse = pendingItem;

                    if (itemToUse.type.isLiveStream()) {
                        if (isNewBadHtml(itemToUse.uri)) {
                            pendingItem = itemToUse;

                            final MetadataFetchTask metadataTask =
                                new MetadataFetchTask(newMetadataListener(itemToUse));

                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{ itemToUse.uri });
                        } else {
                            showTrackInfo(itemToUse, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = itemToUse;

                        final TrackInfoCallback infoTaskHandler = newTrackInfoCallback(itemToUse);

                        // Asset tracks are opened through the asset manager and handed to
                        // AssetInfoTask as a file descriptor; others go to StreamInfoTask by uri.
                        if (itemToUse.isAsset()) {
                            final AssetInfoTask assetTask =
                                new AssetInfoTask(infoTaskHandler);

                            infoTask = assetTask;
                            try {
                                String url = itemToUse.uri;
                                // A non-empty playlist folder is prefixed to the asset path. For
                                // folder "tracks" and uri "a.mp3" the asset opened is
                                // "tracks/a.mp3".
                                final String assetFolder = playlist != null ? playlist.folder : null;

                                if (assetFolder != null && !"".equals(assetFolder))
                                    url = assetFolder + "/" + url;

                                final AssetFileDescriptor afd =
                                    getAssets().openFd(url);

                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (final IOException e) {
                                // When the asset cannot be opened, the task state is cleared and
                                // the fallback runnable for the item is posted instead.
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                
                                if (handler != null)
                                    handler.post(newTrackInfoFallback(itemToUse));
                            }
                        } else {
                            final StreamInfoTask streamTask =
                                new StreamInfoTask(infoTaskHandler);

                            infoTask = streamTask;
                            streamTask.execute(new String[]{ itemToUse.uri });
                        }
                    }
                } else {
                    // With no pending item, for example after a restore, the progress dialog is
                    // removed again on the next loop pass, and the failure is told.
                    if (handler != null)
                        handler.post(newTrackInfoFailure());
                }
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is built around trackInfoView; both its button and a cancel clear
        // showingTrackInfo, so a later save does not record the dialog as open.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
            
                return new android.support.v7.app.AlertDialog.Builder(this).
                    a()
                        .a(trackInfoView)
                            .a(
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dlg, final int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dlg) {
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                       .create();
            case 3:
                // Indeterminate progress dialog shown while info is fetched.
                final ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Cancelling with no task running leaves everything as it is;
                            // otherwise the task is interrupted and the dialog removed so the next
                            // showDialog(3) builds a fresh one.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;

                                removeDialog(3);
                            }
                        }
                    }
                );

                return dlg;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the playlist index and the group id the action, as set up in
        // onCreateItemContextMenu; an id of -1 goes straight to the superclass.
        final int index = item.getItemId();

        if (index != -1) {
            final int menuGroupId = item.getGroupId();
            
            switch (menuGroupId) {
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem =
                            playlist.getItem(index);

                        if (audioItem != null) {
                            // pendingItem must be set before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first; storage permission is then
                        // handled inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Shares the long-pressed track rather than the one that is playing.
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem audioItem =
                                playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                // Falls back to the app name when no text could be built.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND); 
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);

                        if (item2 != null &&
                            item2.isDownloadable() &&
                            !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the play and load PendingIntents are kept apart by the system.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = item2.title;

                            // The play intent names the track index, player type 0, playlist id,
                            // the manager's preference prefix and the title when one exists; a
                            // PendingIntent for the manager's load intent is attached as well.
                            final Intent playIntent = new Intent(
                                "com.prisalix.audio.action.PLAY", null, this, AudioService.class
                            );

                            playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548989_PlaylistManager.getPreferencesPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.prisalix.extra.TITLE", title);

                            final Intent loadIntent =
                                Audio548989_PlaylistManager.createLoadIntent(this, "Audio548989_playlist.json");

                            playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // This PendingIntent is what the cache service receives along with the
                            // download request for auto-play.
                            final PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carrying the same uri, auto-play flag and PendingIntent
                                // is sent to it.
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                        "com.prisalix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    downloadIntent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                // getService returned null, so no download is requested and a
                                // toast reports it.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                    
                        // Only downloadable tracks that are not live streams are downloaded.
                        if (item2 != null &&
                            item2.isDownloadable() &&
                            !item2.type.isLiveStream()) downloadFile(item2, false);
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) cacheService.cancelDownload(item2.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the long-pressed index is the service's current
                    // track in this same playlist; retries are reset and auto-play turned off
                    // before the action is sent.
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()
                        ));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()
                        ));
                    }
                    break;
                case 18:
                    // For the service's current track, playback seeks to 0 and the stored progress
                    // is reset; for any other track only the stored progress is reset, which needs
                    // the cache service.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress2(
                                    playlist.getItemUri(index), 0);

                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(
                                playlist.getItemUri(index), 0);
                            updated = true;
                        }

                        // The list is redrawn only when some progress was actually reset.
                        if (updated) {
                            final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) deleteFile(item2);
                    }
                    break;
                default:
                    // Unknown groups go to the superclass instead of returning true.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
        final int[] grantResults) {
        // Codes 1 to 3 set the sound type for the stored index only when the first permission was
        // granted; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED status reloads the file with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio548989_PlaylistManager.getStatus(this);
    
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    private void startRefreshAnimation() {
        // Without a menu item the animation is deferred through startProgressWhenReady until
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.a(refreshItem);
        // The deferral flag is cleared either way, so a stopped refresh is not started later by
        // onCreateOptionsMenu.
        startProgressWhenReady = false;
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) { }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback does not change these controls.
            final String action = intent.getAction();
            
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                    intent.getStringExtra("com.prisalix.extra.STATE");
                
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                
                final AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(state);
                
                switch (playbackState) {
                    case Stopped:
                        // seekBar is dropped in onStop, so it is looked up again before resetting
                        // the progress.
                        if (seekBar == null)
                            seekBar =
                                (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        // In the Stopped and Playing states the blinking stops and the time shows.
                        // A pause starts the timer, so the time blinks while paused.
                        stopBlink();
                        
                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Only a pause starts the time blinking.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Preparing:
                        // A track being prepared shows the service's text, the pause button and a
                        // reset time.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
       
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are dropped while the seek bar has not been found.
                if (seekBar != null) {
                    final int position =
                        intent.getIntExtra(
                            "com.prisalix.extra.SEEK_POSITION", 0
                        );
                        
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = 
                    intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped, non-empty text is
                // replaced by an empty title unless the current title is the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    final boolean stopped = 
                        (audioService != null) ?
                            (audioService.getState() == AudioService.PlaybackState.Stopped) :
                                false;

                    if (stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.prisalix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prisalix.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing one leaves the title as it
                // is.
                final String errorText =
                    intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prisalix.SetRingtoneService.ERROR".equals(action)) { }
        }
    }

    // Hand a reloaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist =
                audioService.getPlaylist();

            if (servicePlaylist != null) {
                // ensureInitialized is called before the comparison, for whatever static Playlist state
                // it clears.
                Playlist.ensureInitialized();

                // When the service no longer matches the old local playlist, only a reload of the
                // same playlist is handed over; a different playlist returns without touching the
                // service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // The service's index is kept when it still points at its current item;
                    // otherwise the current item is looked up in the new playlist, first as an
                    // item and then by uri. If the playing item is found at position 5 of the new
                    // list, 5 becomes its current index.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem item =
                            audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // -1 or any other invalid index leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's player state whether or not its index was
                // changed.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, matches the old one, or holds a reload of
            // the same playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
        
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String status;
            
            boolean isCurrentPlaylist;

            if ("com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before `playlist` is replaced: true without a service, when the
                // service has no playlist, or when the service's playlist is the same as the old
                // local one.
                isCurrentPlaylist =
                    !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio548989_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist takes the stored modes rather than any it was saved
                    // with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again through the manager.
                    savePlaylist();
                    
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the blinking stopped by
                    // updateSeekBar is started again.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist =
                    !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio548989_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prisalix.Audio548989.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name or valueOf throws.
                status = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistStatus s =
                        PlaylistStatus.valueOf(status);

                    switch (s) {
                        // Only an expansion error stops the spinner; other errors leave it
                        // running.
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

    /**
     * primaryColor comes from the swatch, or from the toolbar theme's primary text color when the
     * swatch is -1; with no toolbar theme it keeps its previous value, which starts as
     * DEFAULT_CONTROL_COLOR. secondaryColor is then derived from it and both tint the controls.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                final Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                primaryColor = ThemeUtils.getPrimaryTextColor(themeContext);
            }
        } else {
            primaryColor = swatchColor;
        }

        // Without a toolbar theme the secondary color stays equal to the primary one.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            final Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(primaryColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(primaryColor);
    }

    /**
     * True when a service is bound and holds the same playlist as this activity; it does not look
     * at the playback state, so a paused or stopped service on this playlist also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (
            audioService != null &&
            playlist     != null &&
            playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * manager has it when the intent is handled.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.prisalix.Audio548989.PlaylistManager.action.SAVE",
            null,
            this,
            Audio548989_PlaylistManager.class
        );

        intent.putExtra(
            "com.prisalix.PlaylistManager.extra.FILENAME", "Audio548989_playlist.json"
        );
        
        Audio548989_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * maxAge goes to the manager with the LOAD intent; the result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent(
            "com.prisalix.Audio548989.PlaylistManager.action.LOAD",
            null,
            this,
            Audio548989_PlaylistManager.class
        );

        intent.putExtra(
            "com.prisalix.PlaylistManager.extra.FILENAME", "Audio548989_playlist.json"
        );
        
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        
        startService(intent);
    }

    /**
     * Get preferences for this activity
     * @return A SharedPreferences instance
     */
    private SharedPreferences getPrefs() {
        // A named preference file for the modes, separate from the activity's own getPreferences
        // file that holds the list position.
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        
        if (prefs != null) {                        
            // Without a saved position the list scrolls to row 0.
            final int index =
                prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 from the layout manager, such as when no row is fully visible, is stored as 0.
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) index = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {    
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state name and current index are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Needs both an adapter item at the position and a bound service; otherwise only the local
     * current index changes. The service gets this playlist, a reset retry count, auto-play off
     * and a PLAY intent naming the index.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        
        // recyclerView is used without a null check, so this must run after onCreate has found it.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem audioItem =
            (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            final Intent intent =
                new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
            
            intent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
            
            startService(intent);
            
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // When not bound, the same intent is used to bind; bindPending keeps onStart from
            // binding a second time.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The player type is read from the podcast preferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Binds both services once per start; bindPending stays set until onStop, so repeated
        // onStart calls before a connection do not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            final Intent intent =
                new Intent(
                    "com.prisalix.audio.action.START", null, this, AudioService.class
                );

            intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the audio service.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter(
                    "com.prisalix.broadcast.STATE_CHANGED"
                );

            intentFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter(
                    "com.prisalix.SetRingtoneService.RINGTONE_SET"
                );
        
            intentFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        
        if (playlistReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter(
                    "com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );
        
            intentFilter.addAction("com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prisalix.Audio548989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prisalix.Audio548989.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        
        // Brings the controls in line with the service; before the connection exists they show the
        // idle state.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio548989_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
                
        // Cancelling the sync task here keeps it from reporting to a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // bindPending is reset so the next onStart binds again.
            bindPending = false;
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
        
        // Views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause so restoreListPosition has it after recreation.
        saveListPosition();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        
        // Each key here must match the one read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the stored field is written as it is.
        if (showingTrackInfo && trackInfoView != null) {
            final View sv =
                trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    private void expandPlaylist() {
        // Places in the manager a playlist built with name, source, modes and owner but no tracks
        // added here, then sends EXPAND with the four resource array ids and the file name.
        // SAVE_AFTER_EXPANDING asks the manager to write the result to that file.
        Intent intent = new Intent(
            "com.prisalix.Audio548989.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio548989_PlaylistManager.class
        );

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        expander.name = "Audio548989/playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio548989_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.prisalix.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio548989_track_files
        );
        
        intent.putExtra(
            "com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio548989_track_titles
        );

        intent.putExtra(
            "com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio548989_track_descriptions
        );

        intent.putExtra(
            "com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio548989_track_types
        );
        
        intent.putExtra(
            "com.prisalix.PlaylistManager.extra.FILENAME", "Audio548989_playlist.json"
        );
        
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean hasCellRadio() {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a cell radio.
        if (telephonyManager == null) return true;
        final int phoneType = telephonyManager.getPhoneType();
        return !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Checks in turn for mounted external storage, a playlist, a valid index and a non-live track,
     * and refuses a ringtone on devices without a cell radio. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem =
                    (playlist.isValidIndex(index)) ?
                        playlist.getItem(index) :
                            null;
                
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        final Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG);

                        toast.show();
                    } else {
                        // Only the ringtone type needs a cell radio; notification and alarm sounds
                        // are still set.
                        if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent =
                                new Intent(
                                    this,
                                    SetRingtoneService.class
                                );

                            intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both buttons, so its switch on whichButton tells them apart.
     */
    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
            b(message).
                a(listener).
                    b(listener).
                        setOnCancelListener(cancelListener).
                            create().show();
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Show a short toast, reusing a single Toast instance
    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(final String title) {
        // statusText keeps the title even when the view is missing, and is saved and restored with
        // the instance state.
        statusText = title;
        
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The timer stops only once the time view has been found. The view is made visible so the
     * time shows, whatever the last tick left.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access comes with the install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Runnable that periodically updates the seek bar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service is playing and stops once
            // playback stops or the seek bar has been dropped in onStop.
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(
                        TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void updatePlayPauseButtons(final boolean playing) {
        boolean updatedPlaying = playing;
        
        // Playing counts only when the service holds this playlist, so the pause button never
        // shows for another screen's playback.
        if (updatedPlaying) updatedPlaying = isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
            
        if (playButton != null) {
            if (updatedPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
            
        if (pauseButton != null) {
            if (updatedPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Update seek bar and current time
     */
    private void updateSeekBar() {
        // The seek bar is always looked up again because onStop drops it.
        seekBar =
            (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service on this playlist the controls are reset to the idle state and the
            // method returns before touching the service.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            } else {
                seekBar.setEnabled(true);
            }

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when there is none or it is the
                // placeholder, so an error text shown earlier is kept.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int currentPosition = audioService.getCurrentPosition();
                String timeText;
                
                // -1 from the service shows as "0:00"; a position of 65000 shows as the formatted
                // time from TimeFormatter.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                final int duration = audioService.getDuration();

                // An unknown duration of -1 also shows as "0:00".
                if (duration != -1)
                    timeText =
                        TimeFormatter.format(duration);
                else
                    timeText = "0:00";

                setTotalTimeText(timeText);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call; a user drag seeks only while the service
            // holds this playlist, but the shown time follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    /**
                     * Handle seek bar changes
                     */
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
            
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) { }
            
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) { }
                }
            );

            // audioService is non-null here because the early return above handles the null case.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
                // The binder must be a ServiceBinder whose serviceRef holds the cache service.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // selectFile must come before mergeFile so the merge lands in the shared
                // cache file.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeFile("Audio548989_cache.dat");
                // A new sync task runs on every connection to bring the entries up to date with
                // the disk and the player.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio548989.this;
                cacheTask.execute();
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName arg0) {
                // cacheService keeps its last value after a disconnect.
                cacheBound = false;
                cacheTarget = null;
            }
        };
    
    /**
     * Handle playlist long-press by showing context menu
     */    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The item id is the position and the group id the action, which is how
        // onContextItemSelected finds both. A track without an item still gets a generic header
        // but no info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem =
                playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cell radio, matching the check in setRingtone.
            if (ringtoneAllowed && hasCellRadio()) {
                menu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }

            if (notificationAllowed) {
                menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmAllowed) {
                menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareAllowed) {
                menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Handle playlist item clicks by playing the file
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) { return; }


        final int id = v.getId();

        // Play hands the local playlist to the service and plays its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                final Intent startIntent =
                    new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                final int currentIndex =
                    (playlist != null) ? playlist.getCurrentIndex() : 0;

                startIntent.putExtra("com.prisalix.extra.TRACK_INDEX", currentIndex);
                startIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist it moves the track; otherwise only the local
            // current index moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                final Intent prevIntent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // If the playlist is playing, use the service to go to the next track
            if (isCurrentPlaylistPlaying()) {
                final Intent nextIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; the toast names the new state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final boolean sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);

            setShuffleMode(
                (sequential) ?
                    Playlist.ShuffleMode.SHUFFLE :
                    Playlist.ShuffleMode.SEQUENTIAL,

                (sequential) ?
                    getString(R.string.audio_shuffle_is_on) :
                    getString(R.string.audio_shuffle_is_off)
            );
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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
    
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the icon and uses
        // the primary tint.
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
        // apart by the secondary and primary tints.
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (indicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // This filter is applied last, so it sets the final tint for each listed mode.
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing value reads as OFF; a stored string that is not a RepeatMode name makes
            // valueOf throw.
            final String modeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }

        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // The fallbacks apply only when loadRepeatMode returns null, which happens only when no
        // preferences object was returned.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing value reads as SEQUENTIAL, the same default as getShuffleMode's last
            // fallback.
            return Playlist.ShuffleMode.valueOf(modeName);
        }

        return null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void downloadFile(final AudioItem item, final boolean autoplay) {
        // Without a bound cache service a DOWNLOAD intent is sent carrying the uri and the
        // auto-play flag; with one, the download is requested directly by uri.
        if (cacheService == null) {
            final Intent intent = new Intent(
                "com.prisalix.AudioCache.action.DOWNLOAD",
                null,
                getApplicationContext(),
                AudioCacheService.class
            );

            intent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
            intent.putExtra("com.prisalix.extra.AUTOPLAY", autoplay);
            startService(intent);
        } else {
            cacheService.downloadFile(item.uri);
        }
    }

    private void deleteFile(final AudioItem item) {
        // Without a bound cache service a DELETE intent is sent; with one, the cached file is
        // deleted directly.
        if (cacheService == null) {
            final Intent intent = new Intent(
                "com.prisalix.AudioCache.action.DELETE",
                null,
                getApplicationContext(),
                AudioCacheService.class
            );

            intent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
            startService(intent);
        } else {
            cacheService.deleteCachedFile(item.uri);
        }
    }

    private ServiceConnection serviceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
                // The binder must be a ServiceBinder whose serviceRef holds the audio service.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                
                updateSeekBar();
                
                // A service already paused on this playlist restarts the blinking that
                // updateSeekBar stopped.
                if (audioService != null && isCurrentPlaylistPlaying()) {
                    if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist =
                        audioService.getPlaylist();

                    // A null or zero-size service playlist means nothing is loaded there. Ours is
                    // handed over, but auto-play is turned off so that nothing starts by
                    // itself.
                    if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // On the same playlist, the activity adopts the service's instance so both
                        // share one object, and the adapter is pointed at it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    
                    // A pending auto-play index wins over a pending refresh start, and both flags
                    // are cleared once one of them plays.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                
                // The indicators are refreshed after the service is known, since getShuffleMode
                // and getRepeatMode may fall back to it.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
        
            @Override
            public void onServiceDisconnected(final ComponentName arg0) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
    };

}
