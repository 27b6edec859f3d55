/*
 * An activity that lists the tracks of one playlist with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound audio service and downloads through a bound
 * audio cache service. When the track list is expandable, the playlist comes from a playlist
 * manager service: it loads a saved JSON file or expands the resource arrays, and reports back by
 * local broadcasts that PlaylistManagerReceiver handles. Otherwise the playlist is built directly
 * from those arrays. Commands go to the audio service as intents, and AudioServiceReceiver and a
 * once-a-second progress poll feed state back into the controls. Repeat and shuffle modes live in
 * shared preferences and are copied into both this screen's playlist and the service's. Both
 * services are bound and the receivers registered in onStart, and all of it is undone in onStop.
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
import android.content.res.TypedArray;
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
 * The activity is the click listener for the control buttons and also the row-click and
 * context-menu listener of the playlist adapter, which is why setupRecycler passes this for each
 * of those roles.
 */
public class Audio548971 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group alone while the item id
     * carries the row position, so every value in this set has to stay distinct; the fourteen
     * values here are all different.
     */
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_SELECT = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_SEEK_TO_BEGINNING = 18;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_REMOVE_FROM_CACHE = 19;
    private static final int CONTEXT_GROUP_CACHE_NOW = 11;
    private static final int CONTEXT_GROUP_CACHE_LATER = 12;
    private static final int CONTEXT_GROUP_STOP_CACHING = 13;
    /**
     * Permission request codes, one per sound type. The same value is kept in
     * pendingPermissionRequest and handed to requestPermissions, so onRequestPermissionsResult and
     * requestAndApplySound can map it back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static boolean firstLaunch = true;
    /**
     * One checker is shared by every instance of this screen and is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548971_activity_title);
    }

    /**
     * A value of -1 means it has not been computed yet. onCreate fills it from
     * AppUtils.getAppNameId, and the share paths pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * Both fields hold a sound request while the user is in a confirm dialog, the permission
     * prompt or the system write-settings screen. A value of -1 means nothing is pending, and
     * every path that finishes or abandons the request sets both fields back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The stored preference wins. loadRepeatPref returns null only when the preferences object
     * itself is null, because a missing key already defaults to OFF. Only in that case does the
     * mode come from the playlist, then from the service, and finally falls back to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode. A present preference file always decides, with SEQUENTIAL as its
     * default, and the playlist, the service and SEQUENTIAL are consulted in that order only when
     * no preference file is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex", or to row 0 when nothing was saved. Nothing
     * happens before the layout manager exists.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (the layout manager
     * reports -1 then). While a playlist exists, the player state name and the current index are
     * saved too. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int i;
            if ((i = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service is playing a playlist
     * that isSamePlaylist accepts as this one. The play/pause buttons, the seek bar and the
     * broadcast receiver are all gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes. From API
     * 23 on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as having no phone service; a missing
     * TelephonyManager counts as having one. A false result hides the ringtone menu entry and
     * blocks setting a ringtone, while notification and alarm sounds stay allowed.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts. A read-only or removed card returns false, and
     * startSetRingtoneService then shows a toast instead of starting the service.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventKey() {
        // The result is "audio_event", because the lower-cased literal is joined with the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings for toasts. Any other type
     * throws IllegalArgumentException, and every caller in this class passes one of the three
     * types.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found yet, so onSaveInstanceState
        // still keeps the latest title. The view is looked up lazily because playTrackAt and
        // onStop clear the cached reference.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and cached. If the lookup fails, the text is dropped
        // silently and the next call tries again.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Same lazy lookup as the current-time view. A missing view just skips the update.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back
     * asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000
     * (one day) in normal use and 0 when track info is being restored.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.prisalix.Audio548971.PlaylistManager.action.LOAD",
                null,
                this,
                Audio548971_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548971_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file the cache
     * service maps it to exists on disk. It touches the file system, and TrackCacheSyncTask calls
     * it from its background thread.
     */
    private static boolean isCached(Audio548971 activity, String filePath) {
        return activity.audioCacheService != null
                && filePath != null && !filePath.isEmpty()
                && new File(activity.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Reconciles every cache entry of the playlist with the files on disk and with the player, off
     * the main thread. activity has to be set before execute, as cacheConnection does. The
     * returned flag tells onPostExecute whether the list needs redrawing.
     */
    final class TrackCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio548971 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both network rules are read once per run, so a setting that changes mid-run only
                // takes effect on the next sync.
                boolean cachingEnabled = NetworkUtils.canUseCache();
                boolean autoDownloadEnabled
                        = NetworkUtils.canDownload();
                // With the audio service bound, the loop also syncs the playing and streaming
                // markers. Without it, only the file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean samePlaylist
                            = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays some other playlist, AudioItem.empty() is compared
                    // instead of the service's item, so no row of this playlist is treated as the
                    // current one.
                    AudioItem currentItem = (samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // The loop checks for cancellation on each item, so the cancel(true) in
                        // onStop ends a long walk at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean currentAudioItem = audioItem.matches(currentItem);
                        // Two repairs happen here. An entry flagged cached whose file is gone, or
                        // whose cache use is disabled, loses the flag. An entry in the DOWNLOADED
                        // state without the flag becomes cached if its file exists, and goes back
                        // to NONE if it does not. For example, a DOWNLOADED entry with no file on
                        // disk ends up as NONE with changed set.
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean cached = (cachingEnabled && isCached(activity, cacheItem.fileName));
                                if (!cached) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = (cachingEnabled && isCached(activity, cacheItem.fileName));
                                if (cached) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when automatic downloads are
                            // allowed, and never for items that are not downloadable or are live
                            // streams.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !currentAudioItem)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes its marker from the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. In any
                        // other state continue skips the update and leaves the entry as it is.
                        if (samePlaylist && currentAudioItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = (activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(url, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a playback service, only the file-versus-flag repairs run, with the
                    // same rules as the branch above.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean cached = (cachingEnabled && isCached(activity, cacheItem.fileName));
                                if (!cached) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = (cachingEnabled && isCached(activity, cacheItem.fileName));
                                if (cached) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // True when at least one entry's state or downloaded flag was written during the run.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread. The whole list is redrawn only when the task was not
            // cancelled, something changed and the list view still exists.
            if (!isCancelled() && result
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private boolean isNewStatus(String newStatus) {
        // True for any non-null string that differs from lastBadHtml. onPrepareDialog uses it to
        // decide whether a live stream's address still needs a metadata fetch.
        return newStatus != null && !newStatus.equals(lastBadHtml);
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so another
     * screen's playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.prisalix.extra.STATE");
                intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state;
                // PlaybackState.valueOf throws on a missing or unknown name, so the STATE extra
                // has to carry an exact constant name.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button, stops the blink and resets the seek bar and time to zero before
                        // the new track reports a position.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset. The title is blanked unless it already reads as the
                        // no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi sets the seek range and restarts the once-a-second
                        // progress poll for the playing track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // While paused, the current-time text blinks; stopTitleBlink in the other
                        // states makes it steady again.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so the list is redrawn after every state change.
                // recyclerView is assigned in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and drives both the seek bar and the time text.
                // It is dropped while the seek bar is unknown.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text is blanked when the service
                // is stopped and the title already shows something else. For example, a stopped
                // player with the title "Song" gets an empty title rather than new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.prisalix.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A broadcast without a message leaves
                // the title alone.
                String errorText = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Polls the service position and reposts itself through the seek bar every 1000 ms while the
     * service is playing. It stops on its own once playback stops or the service or seek bar goes
     * away. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int p = audioService.getCurrentPosition();
                if (p != -1) {
                    seekBar.setProgress(p);
                    setCurrentTimeText(TimeFormatter.format(p));
                } else {
                    seekBar.setProgress(p);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Created when the activity is constructed on the main thread, so runnables posted through it
     * run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share line for an item. With a title, any artist, album and year are added in
     * brackets, comma-separated and in that order. For example, title "Song", artist "A" and year
     * "1999" with no album give "Song (A, 1999)". Remote items get a space and their URI appended,
     * and an item without a title uses its URI alone. The text always ends up inside the
     * listening_to string, so a null item yields that string with an empty argument.
     */
    private String describeTrack(AudioItem item) {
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
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += (", " + album);
                            if (haveYear) {
                                text += (", " + year);
                            }
                        } else {
                            if (haveYear) {
                                text += (", " + year);
                            }
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += (", " + year);
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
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
     * Builds an empty playlist shell carrying the name, source, current modes and owner class, and
     * stores it as the manager's current playlist before the EXPAND intent is sent. The manager
     * fills it from the four resource arrays and saves it to the JSON file. The outcome arrives as
     * a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prisalix.Audio548971.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548971_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio548971/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio548971_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548971_track_files);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548971_track_titles);
        intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548971_track_descriptions);
        intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548971_track_types);

        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548971_playlist.json");
        intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The index is applied to the local playlist even when nothing plays. Playback starts only if
     * the adapter returns an item and the service reference exists. The playlist is then handed to
     * the service with retries reset and auto-play off, and the index travels in the play intent.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;

            // If the service is not bound, a bind is started and bindPending is set, so onStart
            // does not bind a second time. onServiceConnected then refreshes the controls. If it
            // is bound, they refresh right away.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // With a loaded track, the seek range is the track duration and the title is
                // replaced only when it is missing or still shows the no-track text. Position and
                // duration values of -1 both show as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final String durationString;
                    int p = audioService.getCurrentPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        durationString = TimeFormatter.format(p);
                    } else {
                        seekBar.setProgress(0);
                        durationString = "0:00";
                    }
                    setCurrentTimeText(durationString);
                    p = audioService.getDuration();
                    setTotalTimeText((p != -1 ? TimeFormatter.format(p) : "0:00"));

                    // The progress poll starts only while playing. A paused track keeps its last
                    // position on screen without polling.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only drags by the user count, not progress set by code. The service
                        // seeks only when it is playing this playlist, but the time text follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
            } else {
                // When nothing from this playlist is playing, the controls go back to their idle
                // state: seek bar disabled at zero, both times 0:00, the no-track title and a
                // steady time display.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * The last title text shown. It is saved and restored across recreation, and compared with the
     * no-track string to decide when a title may be overwritten.
     */
    private String statusText;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is in progress. It
     * survives recreation through the instance state, and onCreate then treats track info as
     * pending.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Written into the instance state under "LastBad7Html" and read back in onCreate. isNewStatus
     * compares stream addresses against it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist the manager must expand. It gates loading,
     * refreshing and saving the playlist file.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu item exists. onCreateOptionsMenu
     * replays the request once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists and
     * persisted across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Both ways of dismissing it clear the flag, and
     * onSaveInstanceState records the scroll position only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheSession;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private TrackCacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These values are the contents of the track-info dialog. onPrepareDialog reads them,
     * fillStreamTrackInfo or the info callbacks write them, and all of them are saved and restored
     * with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    /**
     * Receives the playlist manager's broadcasts and installs the resulting playlist in the list,
     * the indicators and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced, so the check is made
                // against the playlist this screen had before the load. It is also true when the
                // service holds no playlist yet.
                boolean samePlaylist
                        = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The preferred modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromFile = Audio548971_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the list is rebuilt, so the service's current
                    // track and state are already copied into the new playlist when the rows bind.
                    applyPlaylist(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The file is saved again so that it carries the modes that were just applied.
                    savePlaylistFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();

                    // When the restored playlist is paused, the blinking is started so the paused
                    // time flashes.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as the loaded case, except that no save is sent from here,
                // because the EXPAND request already asked the manager to save after expanding.
                // The refresh progress is hidden in every case, even when no playlist came back.
                boolean samePlaylist
                        = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromMemory = Audio548971_PlaylistManager.getCurrentPlaylist();
                if (playlistFromMemory != null) {
                    playlist = playlistFromMemory;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshMenu();
            } else if (!"com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.prisalix.Audio548971.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING causes a
                // change here: it hides the refresh progress.
                String value = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void showRefreshMenu() {
        // If the refresh menu item exists, it is passed to MenuItemCompat.b and nothing is
        // deferred. Otherwise progressWhenReady stays set, so onCreateOptionsMenu repeats the call
        // once the item exists.
        boolean doProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            doProgress = false;
        }
        progressWhenReady = doProgress;
    }

    private void hideRefreshMenu() {
        // The item is passed to MenuItemCompat.a when it exists, and any deferred progress request
        // is dropped either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndApply. If
        // the permission is now granted, the saved request continues to the storage-permission
        // step. Otherwise it is abandoned.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestAndApplySound(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A named preference file, unlike the per-activity getPreferences file that holds the list
     * scroll. The repeat and shuffle modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prisalix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value is whatever setRepeatMode wrote with name(), with OFF as the default.
     * valueOf throws if the file holds a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(modeName);
    }

    /**
     * Stored under "PLAYLIST_MODE" by setShuffleMode, with SEQUENTIAL as the default. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return null;
        }
        String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(modeName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548971_activity_title);
        // The controls bar is inflated from its stub. NO_ID as the inflated id means the inflated
        // layout keeps its own id. A null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        // The list view must be present in the layout: it is used without a null check here and in
        // several later calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAppNameId(this);
        }
        boolean trackInfoPending;
        // When restoring, track info counts as pending if the dialog was open or a fetch was
        // running. That decides the file age passed to loadPlaylistFile below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a recreated screen does not
        // restart playback. A value of -1 means no auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its file, and any other
        // playlist is built from the resource arrays directly and shown at once.
        if (!Audio548971_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548971_track_types,
                    R.array.Audio548971_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a day-old playlist file is accepted unless track info is being restored
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio548971/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio548971_track_files,
                        R.array.Audio548971_track_titles,
                        R.array.Audio548971_track_descriptions,
                        R.array.Audio548971_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupRecycler();
            }
        } else {
            // While the manager is still busy, the playlist arrives later by broadcast. On a fresh
            // launch only the expandable and refresh flags are computed, and refresh progress
            // shows if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548971_track_types, R.array.Audio548971_track_files);
            }
            if (Audio548971_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // A value of -1 makes applyToolbarColors take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuAllowed) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed here. Otherwise the item is removed and the cached
        // reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes: SEQUENTIAL checks "off" and any
        // other shuffle mode checks "on". For repeat, ONE_TRACK checks the single entry,
        // ALL_TRACKS the all entry, and anything else the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // The share text is chosen in priority order. First comes the service's
                // now-playing text, unless it is the no-track string, with a remote URI appended.
                // Next comes a description of the local current track. Last comes a line naming
                // the app.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.stop: {
                // The stop request goes to the service class as an intent. Playback state then
                // comes back through AudioServiceReceiver.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; setRepeatMode also updates
                // the service, the indicator and the stored preference.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to the same
                // row.
                saveListScroll();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
                // every showing. Both the button and a cancel clear showingTrackInfo, so the
                // dialog is not reopened after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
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
            case DIALOG_PROGRESS: {
                // An indeterminate progress dialog. Cancelling it stops the running info task,
                // clears the request and removes the dialog, so the next showDialog builds a fresh
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the saved fields. The title falls back to the no-title
        // string, and each of the five sections (artist, album, year, stream status, description)
        // shows its heading, divider and text only when its text is non-empty; otherwise all three
        // are hidden.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                String huh;
                String t = trackInfoTitle;
                if (t != null && t.length() > 0) {
                    huh = t;
                } else {
                    huh = getString(R.string.track_has_no_title);
                }

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(huh);
                }
                t = trackInfoArtist;
                View infoArtistHeading, infoArtistLine;
                TextView infoArtistText;
                infoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                infoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                infoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (t != null && t.length() > 0) {
                    if (infoArtistHeading != null) {
                        infoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoArtistLine != null) {
                        infoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (infoArtistText != null) {
                        infoArtistText.setText(t);
                        infoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoArtistHeading != null) {
                        infoArtistHeading.setVisibility(View.GONE);
                    }
                    if (infoArtistLine != null) {
                        infoArtistLine.setVisibility(View.GONE);
                    }
                    if (infoArtistText != null) {
                        infoArtistText.setVisibility(View.GONE);
                    }
                }
                t = trackInfoAlbum;
                View infoAlbumHeading, infoAlbumLine;
                TextView infoAlbumText;
                infoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                infoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                infoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (t != null && t.length() > 0) {
                    if (infoAlbumHeading != null) {
                        infoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbumLine != null) {
                        infoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbumText != null) {
                        infoAlbumText.setText(t);
                        infoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoAlbumHeading != null) {
                        infoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (infoAlbumLine != null) {
                        infoAlbumLine.setVisibility(View.GONE);
                    }
                    if (infoAlbumText != null) {
                        infoAlbumText.setVisibility(View.GONE);
                    }
                }
                t = trackInfoYear;
                View infoYearHeading, infoYearLine;
                TextView infoYearText;
                infoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                infoYearLine = trackInfoView.findViewById(R.id.year_line);
                infoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (t != null && t.length() > 0) {
                    if (infoYearHeading != null) {
                        infoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoYearLine != null) {
                        infoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (infoYearText != null) {
                        infoYearText.setText(t);
                        infoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoYearHeading != null) {
                        infoYearHeading.setVisibility(View.GONE);
                    }
                    if (infoYearLine != null) {
                        infoYearLine.setVisibility(View.GONE);
                    }
                    if (infoYearText != null) {
                        infoYearText.setVisibility(View.GONE);
                    }
                }
                t = trackInfoShoutcast;
                View infoShoutcastHeading, infoShoutcastLine;
                TextView infoShoutcastText;
                infoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (t != null && t.length() > 0) {
                    if (infoShoutcastHeading != null) {
                        infoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcastLine != null) {
                        infoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcastText != null) {
                        infoShoutcastText.setText(t);
                        infoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoShoutcastHeading != null) {
                        infoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (infoShoutcastLine != null) {
                        infoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (infoShoutcastText != null) {
                        infoShoutcastText.setVisibility(View.GONE);
                    }
                }

                t = trackInfoDescription;
                View infoDescriptionHeading, infoDescriptionLine;
                TextView infoDescriptionText;
                infoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                infoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                infoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (t != null && t.length() > 0) {
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionText != null) {
                        infoDescriptionText.setText(t);
                        infoDescriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its text, so the description reopens at the same
                        // place after rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (infoDescriptionText != null) {
                        infoDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Starting the progress dialog is what launches the info fetch: live streams use
            // MetadataFetchTask, assets use AssetInfoTask, and anything else uses StreamInfoTask.
            final AudioItem gettingTrack = gettingTrackInfo;
            if (gettingTrack != null) {
                if (gettingTrack.type.isLiveStream()) {
                    // A live stream whose address equals lastBadHtml skips the network fetch and
                    // shows the info with empty metadata.
                    if (!isNewStatus(gettingTrack.uri)) {
                        showTrackInfo(gettingTrack, TrackMetadata.empty());
                        return;
                    }
                    gettingTrackInfo = gettingTrack;
                    MetadataFetchTask shoutcastTask = new MetadataFetchTask(newMetadataListener(gettingTrack));
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{gettingTrack.uri});
                    return;
                }
                gettingTrackInfo = gettingTrack;
                TrackInfoCallback callback = newTrackInfoCallback(gettingTrack);
                // For an asset, the playlist folder is prefixed when it is set. For example,
                // folder "music" and URI "a.mp3" open "music/a.mp3". If opening fails, the request
                // is cleared and the fallback runnable is posted instead of a task.
                if (gettingTrack.isAsset()) {
                    AssetInfoTask infoTask = new AssetInfoTask(callback);
                    trackInfoTask = infoTask;
                    try {
                        AssetFileDescriptor assetFileDescriptor;
                        String uri = gettingTrack.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        assetFileDescriptor = getAssets().openFd(uri);
                        infoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(newTrackInfoFallback(gettingTrack));
                        }
                    }
                    return;
                }
                // Any other track type is read by a stream task from its URI. Each branch returns,
                // so the failure runnable below runs only when no track was requested.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{gettingTrack.uri});
                return;
            }
            // With no track requested, the progress dialog removes itself and the failure shows.
            if (handler != null) {
                handler.post(newTrackInfoFailure());
            }
        }
    }

    /**
     * Fills the info fields for a stream. With real metadata (anything other than the shared empty
     * object), the song title is added under the item title after two line separators. The status
     * text then gets five lines: online or offline from status, current and unique listeners, peak
     * listeners, maximum listeners and bitrate. Artist, album and year are always cleared.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            // Build the metadata status text
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track-info helpers. A screen that extends this one hands its own helpers here.

    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548971MetadataListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548971TrackInfoCallback(this, item);
    }

    /**
     * Posted when an asset cannot be opened, so the user still sees the info that is available.
     */
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio548971ShowInfoRunnable(this, item);
    }

    /**
     * Posted when the progress dialog is prepared without a requested track.
     */
    Runnable newTrackInfoFailure() {
        return new Audio548971ErrorRunnable(this);
    }

    /** The track-info task is done with. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The item whose info was fetched is done with. */
    void clearTrackInfoItem() {
        gettingTrackInfo = null;
    }

    /** New track info shows from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The task and the request are cleared at once on the calling thread. The dialog work is
     * posted to the handler, so it runs on the main thread: it removes the progress dialog, fills
     * the fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The check goes through the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public void onRequestPermissionsResult(final int requestCode,
            String[] permissions,
            int[] grantResults) {
        // A granted result starts the ringtone service for the saved row, with the type matching
        // the code. Whatever the outcome or code, both pending fields are cleared afterwards.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. If the manager last expanded the
        // list, it is expanded again; if it last saved one, the file is reloaded, accepting copies
        // up to a day old. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio548971_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when a configuration change keeps this instance, and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause keeps the row and the player state even if the process is killed
        // before the activity stops.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // The blinker and any info fetch are stopped here, and the service reference is dropped.
        // Unbinding already happened in onStop.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved only while a fetch runs, so onCreate can tell a pending
        // fetch from none.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Records the request first so dialogs and permission callbacks can finish it later. Without
     * storage permission, a rationale confirm dialog comes first when the system asks for one, and
     * its positive button requests the permission with the saved code. Otherwise the permission is
     * requested at once and the result continues in onRequestPermissionsResult. With the
     * permission already granted, the service starts immediately and the pending fields are
     * cleared.
     */
    private void requestAndApplySound(int requestCode, int trackPosition) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = trackPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio548971.this, new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM:
                    startSetRingtoneService(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Explains the write-settings requirement, and on confirmation opens the system screen for
     * this package with request code 50. onActivityResult then continues with
     * requestAndApplySound, so a sound request passes the settings grant, then the storage grant,
     * then the service. Declining or cancelling clears the request.
     */
    private void requestWriteSettingsAndApply(int requestCode, int trackPosition) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.prisalix"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * The checks run in this order: storage mounted, a playlist, a valid row with an item, not a
     * live stream, and phone service for ringtones only. For example, a device whose phone type is
     * NONE can still set a notification or alarm sound but gets a toast for a ringtone. Each
     * failed check shows its own toast.
     */
    private void startSetRingtoneService(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackPosition)
                        ? playlist.getItem(trackPosition)
                        : null);
                if ((item != null)) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder for resolving asset
                        // paths, and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound once per start. bindPending stops a second bind while the first
        // is still in flight, and onStop resets both flags so the next start binds again.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent audioIntent = new Intent("com.prisalix.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager, so only in-process broadcasts
        // reach them. The null checks keep a receiver from being registered twice, and onStop
        // clears the references after unregistering.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.prisalix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prisalix.Audio548971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prisalix.Audio548971.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held now; onServiceConnected
        // refreshes them again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist file is saved only when the list is expandable and the manager is not busy,
        // so a running load or expansion is not overwritten.
        if (playlistExpandable && !Audio548971_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both bind flags so that onStart binds again. The service reference
        // itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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

        // Cached view references are dropped, so the lazy lookups find the views again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means the swatch gave no colour; the controls keep their background
        // then. The foreground colour goes to applyToolbarColors, where -1 again means the theme
        // colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Toggled on every blink tick; it starts as false, so the first tick hides the time and the
     * next one shows it again.
     */
    private boolean titleVisible = false;

    /**
     * The runnable alternates the current-time view between visible and invisible and does nothing
     * before that view has been looked up. The tick interval belongs to Blinker.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                final int vis;
                if (titleVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                currentTimeView.setVisibility(vis);

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Blinking stops with the time visible; if the time view has not been looked up yet, nothing
     * stops.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int toolbarColor;
    /**
     * Both tints start from the same constant and stay there until applyToolbarColors replaces
     * them.
     */
    private int primaryTint = -536870913, secondaryTint = -536870913;

    /**
     * A colour of -1 takes the primary text colour of the toolbar theme. When no toolbar theme is
     * set, primaryTint keeps its previous value.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                Context colors = ThemeUtils.getThemedContext(this, toolbarStyle);
                primaryColor = ThemeUtils.getPrimaryTextColor(colors);
                primaryTint = primaryColor;
            }
        } else {
            primaryTint = primaryColor;
        }
        // The secondary tint equals the primary one unless a toolbar theme can derive a secondary
        // colour from it.
        secondaryTint = primaryTint;
        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            Context colors = ThemeUtils.getThemedContext(this, toolbarStyle);
            secondaryTint = ThemeUtils.getSecondaryColor(colors, primaryTint);
        }
        ImageView icon;
        // Play, pause, previous, next, the title and both times get the primary tint. The shuffle
        // and repeat indicators get the secondary one, which updateShuffleIndicator and
        // updateRepeatIndicator later set again per mode.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryTint);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryTint);
        }
    }

    /**
     * serviceBound is true between a completed bind and the unbind in onStop. bindPending is true
     * from the bind request until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder; the service object comes from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A playlist restored while paused starts blinking the time right away.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service has no playlist or an empty one, it receives this screen's playlist.
            // If it holds the same playlist, this screen adopts the service's instance and the
            // adapter switches to it, so the index and state match playback. A different,
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                }
                // A requested row from the launch intent wins over autoPlayFirst; both are
                // consumed after playing, so playback starts only once.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the last service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void applyPlaylist(final Playlist newPlaylist) {
        // If the service has no playlist yet, the new one is simply handed over. If the service's
        // playlist differs from this screen's and is not the same playlist as the new one, nothing
        // is handed over at all.
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.ensureInitialized();
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the current item is searched in the new playlist, first as an item
                    // and then by URI, and -1 results if neither search finds it. For example, a
                    // current track that moved from row 3 to row 5 in the reloaded file is found
                    // at 5.
                    int index = playlistFromService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlistFromService.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service state is copied into the new playlist, so the rows show the right
                // marker before any broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
        // The adapter is created once, with this activity as both the click and the context-menu
        // listener; later calls only swap its playlist.
        if (playlistAdapter == null) {
            playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio548971);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // The requested row is consumed whether or not playback starts. For example, while the
            // service is playing another playlist, nothing starts and the index is dropped.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play here starts only while the service is stopped, or while it is paused
                // on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Stores the current playlist as the manager's current one before sending SAVE, so the service
     * saves this screen's list to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.prisalix.Audio548971.PlaylistManager.action.SAVE",
                null,
                this,
                Audio548971_PlaylistManager.class);
        intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548971_playlist.json");
        Audio548971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cached view references, looked up lazily and cleared in onStop.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * A single Toast is reused, so a new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int displayRotation = -1;

    /**
     * Ringtone, notification and alarm entries start disabled and sharing starts enabled. The
     * context menu and its handlers both check these flags.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    private void showToast(String message) {
        // Null or empty messages are ignored; menu-driven mode changes pass null and so show no
        // toast.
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
     * The same click handler is registered through both builder calls and receives the button id
     * in which, so each caller switches on BUTTON_POSITIVE and BUTTON_NEGATIVE. The cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(buttonHandler)
                .b(buttonHandler)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
     * Refreshes the user interface for the play/pause buttons, based on the
     * specified playback state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service's playlist is this one. When
        // both buttons are found, exactly one of them is visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this screen's playlist to the service and starts its current
                    // index, or index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra(
                                "com.prisalix.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev: {
                    // If the service is playing this playlist, the service moves to the previous
                    // track. Otherwise only the local cursor moves and the rows are redrawn,
                    // without starting playback. Next works the same way.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and names the new state in a toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                    // toast at each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        }
                        return;
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Sequential mode resets the icon and uses the secondary tint. Shuffle keeps the icon and
        // uses the primary tint. Any other mode gets the plain icon with the secondary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastText) {
        // Switching to SHUFFLE reorders the local playlist right away.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistFromService = (audioService != null
                ? audioService.getPlaylist() : null);
        // The service's playlist is shuffled only when there is no local playlist or its order
        // differs from the local one, so a shared playlist is not shuffled twice.
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !playlistFromService.hasSameOrder(playlist)) {
                    playlistFromService.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Persisted with name() so loadShufflePref can read the mode back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon
        // with the primary tint, and ALL_TRACKS ends with the repeat icon in the primary tint. Any
        // other mode falls back to the plain icon with the secondary tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF: {
                    Drawable repeatIcon
                            = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    color = secondaryTint;
                }
                break;
                case ONE_TRACK: {
                    Drawable repeatIcon
                            = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    color = primaryTint;
                }
                break;
                case ALL_TRACKS: {
                    Drawable repeatIcon
                            = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = primaryTint;
                }
                break;
                default: {
                    Drawable repeatIcon
                            = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service, the local playlist, the indicator and the stored preference are all
        // updated, so every later getRepeatMode call agrees with this choice.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has a valid adapter position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Invalid rows get no menu. Each entry carries the row position as its item id, which is
        // how onContextItemSelected recovers the row.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone service; notification and alarm entries depend only
        // on their flags.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the item id. An id of -1 means the item did not come from
        // this row menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_TRACK_INFO: {
                AudioItem selectedItem = (playlist != null
                        ? playlist.getItem(position)
                        : null);

                if (selectedItem != null) {
                    // The item is stored first, because showing the progress dialog is what starts
                    // the fetch in onPrepareDialog.
                    gettingTrackInfo = selectedItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;
            case CONTEXT_GROUP_CACHE_NOW: {
                AudioItem selectedItem = (playlist != null
                        ? playlist.getItem(position)
                        : null);
                if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                    // Two separate request codes from IdGenerator keep the play and load
                    // PendingIntents from matching each other, or an earlier intent, and so
                    // replacing one another.
                    int pendingIntentId = IdGenerator.next();
                    Playlist p = playlist;
                    String t = selectedItem.title;

                    Intent intent = new Intent("com.prisalix.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
                    intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

                    if (p != null) {
                        intent.putExtra("com.prisalix.extra.PLAYLIST_ID", p.id);
                    }

                    intent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio548971_PlaylistManager.getActionPrefix());
                    if (t != null && !t.isEmpty()) {
                        intent.putExtra("com.prisalix.extra.TITLE", t);
                    }
                    // The load intent goes along with the play request, so the played track can be
                    // matched to this screen's saved playlist file.
                    Intent loadPlaylistIntent = Audio548971_PlaylistManager.createLoadIntent
                            (this, "Audio548971_playlist.json");
                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadPlaylistIntent, 0);

                    intent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                    if (playPendingIntent != null) {
                        // With the cache service bound, the download starts directly with the play
                        // PendingIntent. Otherwise a DOWNLOAD intent starts the cache service with
                        // auto-play on and the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.prisalix.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            case CONTEXT_GROUP_CACHE_LATER: {
                AudioItem selectedItem = (playlist != null
                        ? playlist.getItem(position)
                        : null);
                if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                    // Cache-later downloads the file without auto-play, either through the bound
                    // service or by starting it with a DOWNLOAD intent.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(selectedItem.uri);
                    } else {
                        Intent cacheIntent =
                                new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.prisalix.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_STOP_CACHING: {
                // Stopping a download needs the bound cache service; without it the request is
                // dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Removal goes through the bound service, or starts the cache service with
                        // a DELETE intent for the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("com.prisalix.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.prisalix.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            case CONTEXT_GROUP_RINGTONE: {
                // The write-settings grant is requested first when it is missing;
                // requestAndApplySound then handles the storage grant and starts the service.
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndApply(PERMISSION_REQUEST_CODE_RINGTONE,
                                position);
                    } else {
                        requestAndApplySound(PERMISSION_REQUEST_CODE_RINGTONE, position);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndApply(PERMISSION_REQUEST_CODE_NOTIFICATION,
                                position);
                    } else {
                        requestAndApplySound(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsAndApply(PERMISSION_REQUEST_CODE_ALARM,
                                position);
                    } else {
                        requestAndApplySound(PERMISSION_REQUEST_CODE_ALARM, position);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_SHARE: {
                if (shareAllowed) {
                    // The share intent is built only when the row has an item; a missing playlist
                    // or item shows a toast and nothing is started.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                shareText =
                                        getString(R.string.listening_to,
                                                AppUtils.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_SELECT:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_PAUSE: {
                // Pause and stop act only on the row that is the current track of the service's
                // playlist; any other row is ignored.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case CONTEXT_GROUP_STOP: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case CONTEXT_GROUP_SEEK_TO_BEGINNING: {
                boolean didSomething = false;
                if (audioService != null
                        && playlist != null) {
                    // For the playing row, the service seeks to 0 and the cached progress is
                    // reset. For any other row only the cached progress is reset, which needs the
                    // cache service. The rows redraw only when one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        }
                        didSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        didSomething = true;
                    }
                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * A row index requested by the launch intent, or -1 for none. setupRecycler or
     * onServiceConnected consumes it.
     */
    private int autoPlayIndex = -1;
    /**
     * Starts as STREAM and is replaced from the preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's cache file is merged into
            // it. Each connection then starts a new sync task, which onStop cancels.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio548971_cache.dat");
            // The cache states are brought in line with the files and the player once connected.
            cacheTask = new TrackCacheSyncTask();
            cacheTask.activity = Audio548971.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };
}
