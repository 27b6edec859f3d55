/*
 * Shows one audio playlist screen: it gets the track list, shows it in a RecyclerView and controls
 * playback through a bound AudioService, with downloads and cache states handled by a bound
 * AudioCacheService. Loading, expanding and saving the list are requested from
 * Audio549005_PlaylistManager by intent; playlists pass through that class's static
 * current-playlist slot, and results come back as local broadcasts. onStart binds both services
 * and registers three receivers; onStop saves the list, unbinds and unregisters. Shuffle and
 * repeat modes are stored in shared preferences, which win over the playlist's own fields. Track
 * details come from background tasks that end in managed dialogs.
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
import android.content.SharedPreferences.Editor;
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

import com.prisalix.Playlist.AdvanceReason;
import com.prisalix.Playlist.PlaylistSource;
import com.prisalix.Playlist.RepeatMode;
import com.prisalix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the row click and row context-menu listener of PlaylistAdapter and as the single click
 * listener for every control-bar button, telling them apart by view id in onClick.
 */
public class Audio549005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean showStartupHint = true;
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Request code (1 ringtone, 2 notification sound, 3 alarm) and track position, kept while a
   * permission dialog or the system write-settings screen is open. A value of -1 in either means
   * nothing is pending; the dialog, permission and result handlers reset both to -1 when they
   * finish.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int toolbarColor;
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Toast toast = null;
  /**
   * Tint colors for the controls. applyColors, run at the end of onCreate and again from
   * onToolbarSwatchReady, overwrites both values.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * serviceBound is set once playerConnection is connected; bindRequested marks a bind in flight,
   * so onStart does not issue a second bindService before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean retainingInstance;
  /**
   * Per-track context-menu options: onCreateItemContextMenu adds an entry only when its flag is
   * on, and onContextItemSelected checks the same flag again before acting.
   */
  private boolean allowRingtone = false;
  private boolean allowNotificationSound = false;
  private boolean allowAlarmSound = false;
  private boolean allowShare = true;
  private boolean showShareOption = true;
  /**
   * Phase of the pause blink: the blinker's runnable shows the time label when this is true, hides
   * it when false, and flips it on each run.
   */
  private boolean titleVisible = false;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  /**
   * Last text given to setTrackTitle, kept even when no title view exists, so it can be saved
   * across recreation and compared with the no_track string.
   */
  private String statusText;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Created in a field initializer, so it posts to the thread that constructs the activity;
   * showTrackInfo and onPrepareDialog post their dialog work through it.
   */
  private final Handler mainHandler = new Handler();
  private Audio549005.CacheSyncTask cacheSyncTask;
  private MenuItem refreshMenuItem;
  /**
   * refreshAnimating means the refresh spinner should run, and stays true while the menu item does
   * not exist yet. needRefreshAction keeps the refresh menu item. playlistExpandable means the
   * list goes through the playlist manager instead of being built directly.
   */
  private boolean refreshAnimating;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts once both a playlist and a service are present; it is cleared after
   * that start is considered.
   */
  private boolean refreshPending;
  private int displayRotation = -1;
  /**
   * Track position from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
   * means none. Whichever of refreshPlaylistView or onServiceConnected first sees both a playlist
   * and a service consumes it.
   */
  private int autoPlayTrackIndex = -1;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Track-info dialog state. fillTrackInfo fills the strings, onPrepareDialog(2) shows them and
   * onSaveInstanceState stores them, so a shown dialog survives recreation; pendingTrackInfoItem
   * is the item whose info is being fetched.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a stream's uri by isNewHtml; a live stream whose uri equals it opens the info
   * dialog without fetching metadata.
   */
  volatile String lastBadHtml;
  int trackInfoScrollY;
  /**
   * String resource id of the app name, looked up once in onCreate and used for the fallback share
   * text; -1 means not looked up yet.
   */
  int appNameId = -1;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioCacheApi loadTask;
  private AudioService audioService;
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Takes the service from the binder, refreshes the controls and restarts the blink when this
    // playlist is paused there. If the service already holds the same playlist with tracks, the
    // screen adopts the service's instance, so both share one current index and order; if the
    // service holds none or an empty one, it gets this screen's playlist. A pending auto-play
    // index then starts playing; otherwise a pending refresh starts track 0.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio549005.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio549005.this.serviceBound = true;
      Audio549005.this.refreshPlaybackUi();
      if(Audio549005.this.audioService != null && Audio549005.this.isPlayingThisPlaylist() && Audio549005.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio549005.this.blinker != null) {
        Audio549005.this.blinker.start();
      }

      if(Audio549005.this.playlist != null && Audio549005.this.audioService != null) {
        Playlist servicePlaylist = Audio549005.this.audioService.getPlaylist();
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          // After this assignment both sides hold one Playlist object, so later index and shuffle
          // changes made on either side are seen by the other.
          if(Audio549005.this.playlist.isSamePlaylist(servicePlaylist)) {
            Audio549005.this.playlist = servicePlaylist;
            Audio549005.this.audioService.retryCount = 0;
            Audio549005.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio549005.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio549005.this.audioService.setPlaylist(Audio549005.this.playlist);
          Audio549005.this.audioService.retryCount = 0;
          Audio549005.this.audioService.setAutoPlay(false);
        }

        // An auto-play request wins over a pending refresh, and both flags are cleared so
        // refreshPlaylistView does not start a track a second time.
        if(Audio549005.this.autoPlayTrackIndex >= 0) {
          Audio549005.this.playTrack(Audio549005.this.autoPlayTrackIndex);
          Audio549005.this.autoPlayTrackIndex = -1;
          Audio549005.this.refreshPending = false;
        } else if(Audio549005.this.refreshPending) {
          Audio549005.this.playTrack(0);
          Audio549005.this.refreshPending = false;
        }
      }

      Audio549005.this.updateShuffleIcon(Audio549005.this.getShuffleMode());
      Audio549005.this.updateRepeatIcon(Audio549005.this.getRepeatMode());
    }

    // Only the flag is cleared here; audioService keeps its reference, which onDestroy drops.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio549005.this.serviceBound = false;
    }
  };
  /**
   * Binds the download cache; once connected it starts a CacheSyncTask that brings the list's
   * cache states in line.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio549005.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio549005.this.cacheBound = true;
      // Selects the shared cache file, then merges in the entries of this activity's own cache
      // file, which is deleted afterwards.
      Audio549005.this.audioCacheService.selectFile("audio_cache.dat");
      Audio549005.this.audioCacheService.mergeFile("Audio549005_cache.dat");
      // The task reads the playlist and both services through its activity field, so that field is
      // set before execute.
      Audio549005.this.cacheSyncTask = new CacheSyncTask();
      Audio549005.this.cacheSyncTask.activity = Audio549005.this;
      Audio549005.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio549005.this.cacheBound = false;
      Audio549005.this.loadTask = null;
    }
  };
  // Toggles the current time label while playback is paused
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until setCurrentTime has looked up the label. Visibility 0 is View.VISIBLE
      // and 4 is View.INVISIBLE, so the hidden label keeps its space and the layout does not jump.
      if(Audio549005.this.timeCurrentView != null) {
        TextView view;
        int visibility;
        if(Audio549005.this.titleVisible) {
          view = Audio549005.this.timeCurrentView;
          visibility = 0;
        } else {
          view = Audio549005.this.timeCurrentView;
          visibility = 4;
        }

        view.setVisibility(visibility);
        Audio549005.this.titleVisible = !Audio549005.this.titleVisible;
      }

    }
  });
  /**
   * Copies the service position to the seek bar and elapsed time, then reposts itself after 1000
   * ms for as long as the service reports playing; once paused or stopped the loop ends, and
   * refreshPlaybackUi starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(Audio549005.this.audioService != null) {
        if(Audio549005.this.seekBar != null) {
          int position = Audio549005.this.audioService.getCurrentPosition();
          // A position of -1 means the service has none, and the elapsed time then reads 0:00.
          if(position != -1) {
            Audio549005.this.seekBar.setProgress(position);
            Audio549005.this.setCurrentTime(TimeFormatter.format(position));
          } else {
            Audio549005.this.seekBar.setProgress(position);
            Audio549005.this.setCurrentTime("0:00");
          }

          if(Audio549005.this.audioService.isPlaying()) {
            Audio549005.this.seekBar.postDelayed(Audio549005.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text: the title, then whichever of artist, album and year are set inside
   * parentheses, then the uri for remote items. Example: title Song, artist A and year Y give
   * "Song (A, Y)"; album B alone gives "Song (B)"; a remote item adds a space and its uri. With no
   * title the text is just the uri, or empty. The result is placed into the listening_to format
   * string.
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist;
        if(artist != null && artist.length() > 0) {
          hasArtist = true;
        } else {
          hasArtist = false;
        }

        boolean hasAlbum;
        if(album != null && album.length() > 0) {
          hasAlbum = true;
        } else {
          hasAlbum = false;
        }

        boolean hasYear;
        if(year != null && year.length() > 0) {
          hasYear = true;
        } else {
          hasYear = false;
        }

        if(hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          StringBuilder builder;
          if(hasArtist) {
            title = title + artist;
            if(hasAlbum) {
              title = title + ", " + album;
            }

            if(hasYear) {
              builder = new StringBuilder();
              title = builder.append(title).append(", ").append(year).toString();
            }
          } else if(hasAlbum) {
            title = title + album;
            if(hasYear) {
              builder = new StringBuilder();
              title = builder.append(title).append(", ").append(year).toString();
            }
          } else if(hasYear) {
            builder = new StringBuilder();
            title = builder.append(title).append(year).toString();
          }

          title = title + ")";
        }

        // The title is non-empty on this path, so a remote item's uri always follows it after one
        // space.
        if(item.isRemote()) {
          String prefix = title;
          if(title.length() > 0) {
            prefix = title + " ";
          }

          text = prefix + item.uri;
        } else {
          text = title;
        }
      } else {
        String url = item.uri;
        if(url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }

    return this.getString(com.prisalix.R.string.listening_to, text);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
   * Without it, the system request is made at once, or after an explanation dialog when the
   * platform says a rationale should be shown; the answer comes back to onRequestPermissionsResult
   * under the same request code. With it, request codes 1, 2 and 3 become sound types 1, 2 and 4
   * for setAsRingtone, and any other code just clears the pending state.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Any value other than PackageManager.PERMISSION_GRANTED (0) means the permission is missing.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -2 is the negative button and -1 the positive one; only the positive button goes on
            // to the system request, using the saved request code.
            switch(which) {
              case -2:
                Audio549005.this.pendingRequestCode = -1;
                Audio549005.this.pendingTrackIndex = -1;
                return;
              case -1:
                ActivityCompat.requestPermissions(Audio549005.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio549005.this.pendingRequestCode);
                return;
              default:
                Audio549005.this.pendingRequestCode = -1;
                Audio549005.this.pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio549005.this.pendingRequestCode = -1;
            Audio549005.this.pendingTrackIndex = -1;
          }
        };
        this.showPermissionDialog(this.getString(com.prisalix.R.string.file_save_permission_request), clickListener, cancelListener);
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    int soundType;
    switch(requestCode) {
      case 1:
        soundType = 1;
        break;
      case 2:
        soundType = 2;
        break;
      case 3:
        soundType = 4;
        break;
      default:
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        return;
    }

    this.setAsRingtone(trackIndex, soundType);
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager to load the list saved as Audio549005_playlist.json, passing the max
   * age in milliseconds (86400000 is 24 hours). The answer arrives as PLAYLIST_LOADED, or
   * PLAYLIST_NOT_LOADED, which makes the receiver expand the list from resources.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.prisalix.Audio549005.PlaylistManager.action.LOAD", (Uri)null, this, Audio549005_PlaylistManager.class);
    intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549005_playlist.json");
    intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Fills the track-info strings for dialog 2. Metadata counts only when it is not the shared
   * empty instance, compared by reference: then the stream's song title goes under the item title
   * after two line breaks, and status, listeners, peak, maximum and bitrate form the stream
   * section, one per line. Artist, album and year are blanked in this method, so onPrepareDialog
   * hides those rows after it runs.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastInfo;
    if(metadata != null && metadata != TrackMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      shoutcastInfo = new StringBuilder()
          .append(this.getString(metadata.status != 0 ? com.prisalix.R.string.metadata_status_online : com.prisalix.R.string.metadata_status_offline)).append(separator)
          .append(this.getString(com.prisalix.R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(this.getString(com.prisalix.R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(this.getString(com.prisalix.R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(this.getString(com.prisalix.R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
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
   * Called when track info is ready: it clears the task and pending item, then on the handler
   * removes progress dialog 3, fills the strings, resets the scroll offset and shows dialog 2,
   * whose views onPrepareDialog fills.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if(this.mainHandler != null) {
      this.mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          Audio549005.this.removeDialog(3);
          Audio549005.this.fillTrackInfo(item, metadata);
          Audio549005.this.trackInfoScrollY = 0;
          Audio549005.this.showingTrackInfo = true;
          Audio549005.this.showDialog(2);
          Audio549005.this.isNewHtml(item.uri);
        }
      });
    }
  }

  void clearTrackInfoTask() {
    this.trackInfoTask = null;
  }

  void resetTrackInfoScroll() {
    this.trackInfoScrollY = 0;
  }

  void clearTrackInfoItem() {
    this.pendingTrackInfoItem = null;
  }

  // The track-info helpers are made here, so that a screen built on this one can hand its own.
  MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
    return new Audio549005MetadataListener(this, item);
  }

  TrackInfoCallback newTrackInfoCallback(AudioItem item) {
    return new Audio549005TrackInfoCallback(this, item);
  }

  Runnable newTrackInfoRunnable(AudioItem item) {
    return new Audio549005ShowInfoRunnable(this, item);
  }

  Runnable newTrackInfoErrorRunnable() {
    return new Audio549005ErrorRunnable(this);
  }

  /**
   * Selects position in the local playlist. Then, if the adapter has an item there and a service
   * is connected, it pushes the playlist, resets retries, turns off autoplay and starts the
   * service's play action for that index. trackTitleView is cleared because refreshPlaybackUi
   * refills the title when that view is null. When the connection flag is down, it binds with the
   * same intent and leaves the refresh to onServiceConnected.
   */
  private void playTrack(int position) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // With no row at position or no service, nothing is sent, but the local selection has still
    // moved.
    if((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
      intent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
      this.startService(intent);
      this.trackTitleView = null;
      if(!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(intent, this.playerConnection, 1);
        return;
      }

      this.refreshPlaybackUi();
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist, repaints the icon,
   * stores the mode under PLAYLIST_MODE and shows the message when it is non-empty.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if(mode == ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service list is shuffled again only when hasSameOrder reports an order different from
      // the local list, or when there is no local list; a list the same as the local one is left
      // as the shuffle above made it.
      if(mode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    this.updateShuffleIcon(mode);
    SharedPreferences preferences = this.getPrefs();
    if(preferences != null) {
      Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously; getShuffleMode reads this key first, so the stored value
        // decides the mode from here on.
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * SEQUENTIAL shows the plain shuffle icon in the secondary color; SHUFFLE keeps the current
   * drawable and tints it with the accent color. Any other value falls back to the plain icon in
   * the secondary color.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    ImageButton button = (ImageButton)this.findViewById(com.prisalix.R.id.indicator_shuffle);
    if(button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(this.getResources().getDrawable(com.prisalix.R.drawable.ic_shuffle_black_24dp));
          color = this.secondaryColor;
          break;
        case SHUFFLE:
          color = this.accentColor;
          break;
        default:
          button.setImageDrawable(this.getResources().getDrawable(com.prisalix.R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Same steps as setShuffleMode for repeat: service, local playlist, icon, the REPEAT_MODE
   * preference and an optional toast.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIcon(mode);
    SharedPreferences preferences = this.getPrefs();
    if(preferences != null) {
      Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * OFF shows the plain repeat icon; ONE_TRACK switches to the repeat-one icon. After the switch,
   * OFF is tinted with the secondary color, while ONE_TRACK and ALL_TRACKS end up with the accent
   * color from the final filter.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    ImageView view = (ImageView)this.findViewById(com.prisalix.R.id.indicator_repeat);
    if(view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(this.getResources().getDrawable(com.prisalix.R.drawable.ic_repeat_black_24dp));
          color = this.secondaryColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(this.getResources().getDrawable(com.prisalix.R.drawable.ic_repeat_one_black_24dp));
          color = this.accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(this.getResources().getDrawable(com.prisalix.R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, com.prisalix.R.attr.colorPrimary));
          color = this.accentColor;
          break;
        default:
          view.setImageDrawable(this.getResources().getDrawable(com.prisalix.R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Shows the message in an alert dialog wired to the given click and cancel listeners; the click
   * listeners passed in tell the buttons apart by their which value.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog dialog = (new AlertDialog.Builder(this)).b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).create();
    dialog.show();
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing is true and the service
   * plays this playlist. The buttons are looked up on first use and kept; 8 is View.GONE.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause;
    if(playing && this.isPlayingThisPlaylist()) {
      showPause = true;
    } else {
      showPause = false;
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(com.prisalix.R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(com.prisalix.R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(0);
        return;
      }

      this.pauseButton.setVisibility(8);
    }
  }

  /**
   * True only with a bound cache service, a non-empty name, and a file at the path the service
   * builds for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null url counts as not new, just like the last bad one.
   */
  private boolean isNewHtml(String url) {
    boolean isNew;
    if(url == null || url.equals(this.lastBadHtml)) {
      isNew = false;
    } else {
      isNew = true;
    }

    return isNew;
  }

  /**
   * Shows the write_settings_permission_request message; the positive button opens the platform's
   * write-settings screen for this package with request code 50, which onActivityResult handles.
   * The other buttons and cancel drop the pending request.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -2:
            Audio549005.this.pendingRequestCode = -1;
            Audio549005.this.pendingTrackIndex = -1;
            return;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.prisalix"));
            Audio549005.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio549005.this.pendingRequestCode = -1;
            Audio549005.this.pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio549005.this.pendingRequestCode = -1;
        Audio549005.this.pendingTrackIndex = -1;
      }
    };
    this.showPermissionDialog(this.getString(com.prisalix.R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.ensureInitialized();
        // If the service's list does not match the local one, only a different copy of the same
        // playlist gets its current track carried over; a foreign playlist returns here, and the
        // service keeps it untouched.
        if(!servicePlaylist.matches((Object)this.playlist)) {
          if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          // The service list's own index is kept when its entry there is the item being played;
          // otherwise the playing item is searched in the new list, first as an item and then by
          // uri, and -1 is used when nothing plays.
          int index = servicePlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index the new list lacks, such as -1, leaves the new list's selection as it was.
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes over the service's playback state before the service receives it.
        newPlaylist.playerState = this.audioService.getState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * Reuses one Toast, so a quick run of messages replaces the text instead of queueing; 0 is
   * Toast.LENGTH_SHORT.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", 0);
      }

      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }

    }
  }

  /**
   * Tints the control bar. A color of -1 means none was given: the accent then comes from the
   * primary text color of the toolbar theme, and if that theme attribute is missing the old accent
   * stays. The secondary color starts as the accent and is derived from the toolbar theme when
   * there is one. Play, pause, previous, next, the title and both times get the accent; the
   * shuffle and repeat indicators get the secondary color.
   */
  private void applyColors(int newAccentColor) {
    if (newAccentColor == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, com.prisalix.R.attr.toolbar_theme);
      if(theme != 0) {
        newAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
        this.accentColor = newAccentColor;
      }
    } else {
      this.accentColor = newAccentColor;
    }

    this.secondaryColor = this.accentColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.prisalix.R.attr.toolbar_theme);
    if(toolbarTheme != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
    }

    ImageView playView = (ImageView)this.findViewById(com.prisalix.R.id.play);
    if(playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView)this.findViewById(com.prisalix.R.id.pause);
    if(pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)this.findViewById(com.prisalix.R.id.track_title);
    if(titleView != null) {
      titleView.setTextColor(this.accentColor);
    }

    TextView currentView = (TextView)this.findViewById(com.prisalix.R.id.time_current);
    if(currentView != null) {
      currentView.setTextColor(this.accentColor);
    }

    ImageView prevView = (ImageView)this.findViewById(com.prisalix.R.id.prev);
    if(prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView)this.findViewById(com.prisalix.R.id.next);
    if(nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView)this.findViewById(com.prisalix.R.id.indicator_shuffle);
    if(shuffleView != null) {
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView)this.findViewById(com.prisalix.R.id.indicator_repeat);
    if(repeatView != null) {
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalView = (TextView)this.findViewById(com.prisalix.R.id.time_total);
    if(totalView != null) {
      totalView.setTextColor(this.accentColor);
    }

  }

  /**
   * Checks, in order, mounted external storage, a loaded playlist and an item at position; live
   * streams are refused, and a ringtone (type 1) needs a phone radio. Each failure shows a long
   * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type;
   * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
   */
  private void setAsRingtone(int position, int soundType) {
    if(isStorageMounted()) {
      if(this.playlist != null) {
        AudioItem item;
        if(this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        } else {
          item = null;
        }

        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(com.prisalix.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), 1).show();
            return;
          }

          if(!this.hasTelephony() && soundType == 1) {
            Toast.makeText(this, com.prisalix.R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", soundType);
          this.startService(intent);
          return;
        }

        Toast.makeText(this, com.prisalix.R.string.error_could_not_get_selected_item, 1).show();
        return;
      }

      Toast.makeText(this, com.prisalix.R.string.error_no_playlist, 1).show();
      return;
    }

    Toast.makeText(this, this.getString(com.prisalix.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), 1).show();
  }

  /**
   * Looks the view up on first use and keeps it; with no such view in the layout the call does
   * nothing.
   */
  private void setTotalTime(String time) {
    if(this.timeTotalView == null) {
      this.timeTotalView = (TextView)this.findViewById(com.prisalix.R.id.time_total);
    }

    if(this.timeTotalView != null) {
      this.timeTotalView.setText(time);
    }

  }

  private void setCurrentTime(String time) {
    if(this.timeCurrentView == null) {
      this.timeCurrentView = (TextView)this.findViewById(com.prisalix.R.id.time_current);
    }

    if(this.timeCurrentView != null) {
      this.timeCurrentView.setText(time);
    }

  }

  /**
   * Always yields "audio_event".
   */
  private static String getEventKey() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types 1, 2 and 4 to display names for toasts. The callers shown pass only those
   * values; any other throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch(soundType) {
      case 1:
        resId = com.prisalix.R.string.ringtone;
        break;
      case 2:
        resId = com.prisalix.R.string.notification_sound;
        break;
      case 4:
        resId = com.prisalix.R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return this.getString(resId);
  }

  /**
   * The text is recorded before the view lookup, so statusText changes even when no title view
   * exists.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(com.prisalix.R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }

  }

  /**
   * Rebuilds the list from the resource arrays. A playlist built from an expander with no tracks
   * added, carrying the name, current modes and owner class, goes into the manager's static slot;
   * the EXPAND intent names the arrays of files, titles, descriptions and types and asks the
   * manager to save after expanding. The spinner starts now and stops on PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.prisalix.Audio549005.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio549005_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio549005/playlist_30";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio549005_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", com.prisalix.R.array.Audio549005_track_files);
    intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", com.prisalix.R.array.Audio549005_track_titles);
    intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.prisalix.R.array.Audio549005_track_descriptions);
    intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.prisalix.R.array.Audio549005_track_types);
    intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549005_playlist.json");
    intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist; the saved scroll
   * position is restored either way. With both a playlist and a service it then handles start
   * requests: an auto-play index first, otherwise a pending refresh that plays track 0. Either
   * plays only if the service is stopped, or paused on another playlist. Without a service both
   * requests wait for onServiceConnected.
   */
  private void refreshPlaylistView() {
    if(this.recyclerView == null) {
      return;
    }

    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.prisalix.R.layout.audio_list_row_audio549005));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreListPosition();
    if(this.playlist != null && this.audioService != null) {
      if(this.autoPlayTrackIndex >= 0) {
        boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
          this.playTrack(this.autoPlayTrackIndex);
        }

        // The auto-play index is used up even when nothing was started, so it never fires later.
        this.autoPlayTrackIndex = -1;
      } else {
        if(!this.refreshPending) {
          return;
        }

        boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
          this.playTrack(0);
        }
      }

      this.refreshPending = false;
    }

  }

  /**
   * Shuffle and repeat modes live in this named preferences file, separate from the activity's own
   * preferences that hold the scroll position.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.prisalix.AudioActivity", 0);
  }

  /**
   * loadRepeatMode returns OFF when nothing is stored and null only when there is no preferences
   * object, so the playlist and service fallbacks apply only then.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = this.loadRepeatMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = this.loadShuffleMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * An unknown stored name makes valueOf throw IllegalArgumentException.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences preferences = this.getPrefs();
    if(preferences != null) {
      mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    return mode;
  }

  private ShuffleMode loadShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences preferences = this.getPrefs();
    if(preferences != null) {
      mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    return mode;
  }

  /**
   * Reads this activity's private preferences (getPreferences), written by saveListPosition; the
   * default is the first row.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = this.getPreferences(0);
    if(preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
   * playlist's player state by name and its current index.
   */
  private void saveListPosition() {
    if(this.layoutManager != null) {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      int listIndex = firstVisible;
      if(firstVisible == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
        Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", listIndex);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * True only when a service is present and holds the same playlist; the seek bar, play and pause
   * buttons, previous and next, and the service broadcasts all depend on this.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playing;
    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
      playing = true;
    } else {
      playing = false;
    }

    return playing;
  }

  /**
   * Only API 23 and later gate this behind Settings.System.canWrite; earlier versions count as
   * allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite;
    if(Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }

    return canWrite;
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having a phone.
   */
  private boolean hasTelephony() {
    boolean hasPhone = true;
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
      hasPhone = false;
    }

    return hasPhone;
  }

  private static boolean isStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * When the refresh menu item does not exist yet, the flag stays set so onCreateOptionsMenu
   * starts the animation once it has the item; the flag is also saved across recreation.
   */
  private void startRefreshAnimation() {
    boolean animateWhenReady;
    if(this.refreshMenuItem != null) {
      MenuItemCompat.b(this.refreshMenuItem);
      animateWhenReady = false;
    } else {
      animateWhenReady = true;
    }

    this.refreshAnimating = animateWhenReady;
  }

  private void stopRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.a(this.refreshMenuItem);
    }

    this.refreshAnimating = false;
  }

  /**
   * Looks up the seek bar again each time, because onStop clears it. For this playlist it sets max
   * and progress from the service, fills the title when needed, sets both times, starts the
   * progress loop while playing and installs the seek listener. Otherwise everything returns to
   * idle: disabled bar, 0:00 times, the no_track title, the play button and no blink.
   */
  private void refreshPlaybackUi() {
    this.seekBar = (SeekBar)this.findViewById(com.prisalix.R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // A null trackTitleView, as playTrack leaves it, or a missing or no_track status forces
          // the now-playing text in.
          if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.prisalix.R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getCurrentPosition();
          String time;
          if(position != -1) {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }

          this.setCurrentTime(time);
          int duration = this.audioService.getDuration();
          // A duration of -1 shows as 0:00.
          this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service plays this list; the elapsed time
        // follows the thumb in both cases.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if(fromUser && Audio549005.this.audioService != null) {
              if(Audio549005.this.isPlayingThisPlaylist()) {
                Audio549005.this.audioService.seekTo(progress);
              }

              Audio549005.this.setCurrentTime(TimeFormatter.format(progress));
            }

          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }

      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      this.updatePlayPauseButtons(false);
      this.setCurrentTime("0:00");
      this.setTotalTime("0:00");
      this.setTrackTitle(this.getString(com.prisalix.R.string.no_track));
      this.stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

  }

  /**
   * The playlist itself goes through the manager's static slot; the intent carries only the file
   * name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.prisalix.Audio549005.PlaylistManager.action.SAVE", (Uri)null, this, Audio549005_PlaylistManager.class);
    intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549005_playlist.json");
    Audio549005_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * The label is set visible again, since the blinker may have left it hidden.
   */
  private void stopBlinking() {
    if(this.blinker != null && this.timeCurrentView != null) {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(0);
    }

  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if(position < 0) {
      return;
    }

    this.playTrack(position);
    getEventKey();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id picks the action in onContextItemSelected, and its item id carries the
   * track position. Track info (group 6) is offered only when the item exists; the ringtone entry
   * needs both its flag and a phone radio.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, com.prisalix.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.prisalix.R.string.audio_context_menu_title);
      }

      if(this.allowRingtone && this.hasTelephony()) {
        menu.add(1, position, 0, com.prisalix.R.string.audio_context_menu_ringtone);
      }

      if(this.allowNotificationSound) {
        menu.add(2, position, 0, com.prisalix.R.string.audio_context_menu_notification_sound);
      }

      if(this.allowAlarmSound) {
        menu.add(3, position, 0, com.prisalix.R.string.audio_context_menu_alarm_sound);
      }

      if(this.allowShare) {
        menu.add(4, position, 0, com.prisalix.R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(com.prisalix.R.string.Audio549005_activity_title);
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
    return this.getResources().getStringArray(com.prisalix.R.array.activity_000_classes);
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
   * Request 50 returns from the write-settings screen: if the permission is now held, the pending
   * sound request goes on to the storage check; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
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
   * Control-bar buttons. Play pushes the playlist and starts the service's play action at the
   * current index; pause and stop send their actions. Shuffle toggles between SEQUENTIAL and
   * SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      String message;
      Intent intent;
      if(id == com.prisalix.R.id.play) {
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
          // With no playlist the index falls back to 0.
          int trackIndex;
          if(this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          } else {
            trackIndex = 0;
          }

          intent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getEventKey();
          this.getActivityTitleForAnalytics();
        }
      } else if(id == com.prisalix.R.id.pause) {
        if(this.audioService != null) {
          intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == com.prisalix.R.id.stop) {
        if(this.audioService != null) {
          intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == com.prisalix.R.id.prev) {
        // Only when the service plays this list do previous and next go to it; otherwise just the
        // local selection moves and the rows are redrawn, with no playback.
        if(this.isPlayingThisPlaylist()) {
          intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.prisalix.R.string.error_no_playlist, 1).show();
        }
      } else if(id == com.prisalix.R.id.next) {
        if(this.isPlayingThisPlaylist()) {
          intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          this.playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.prisalix.R.string.error_no_playlist, 1).show();
        }
      } else if(id == com.prisalix.R.id.indicator_shuffle) {
        if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          message = this.getString(com.prisalix.R.string.audio_shuffle_is_on);
          this.setShuffleMode(ShuffleMode.SHUFFLE, message);
        } else {
          message = this.getString(com.prisalix.R.string.audio_shuffle_is_off);
          this.setShuffleMode(ShuffleMode.SEQUENTIAL, message);
        }
      } else if(id == com.prisalix.R.id.indicator_repeat) {
        RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
          case OFF: {
            String repeatCurrentSong = this.getString(com.prisalix.R.string.repeating_current_song);
            this.setRepeatMode(RepeatMode.ONE_TRACK, repeatCurrentSong);
            break;
          }
          case ONE_TRACK: {
            String repeatingAllSongs = this.getString(com.prisalix.R.string.repeating_all_songs);
            this.setRepeatMode(RepeatMode.ALL_TRACKS, repeatingAllSongs);
            break;
          }
          case ALL_TRACKS: {
            String repeatIsOff = this.getString(com.prisalix.R.string.repeat_is_off);
            this.setRepeatMode(RepeatMode.OFF, repeatIsOff);
            break;
          }
          default:
            break;
        }

      }
    }
  }

  /**
   * Handles a context-menu choice: the item id is the track position and the group id the action.
   * Group 6 starts the track-info flow, groups 1 to 3 set sounds, 4 shares, and 11 to 19 cover
   * downloading, playback and cache actions. Handled choices return true; an id of -1 or an
   * unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if(position != -1) {
      int groupId = menuItem.getGroupId();
      if(groupId != 6) {
        Intent shareIntent = null;
        boolean changed = false;
        switch(groupId) {
          case 1:
            // The write-settings permission is checked first; only once it is held does
            // setSoundWithPermission check storage.
            if(this.allowRingtone) {
              if(this.canWriteSettings()) {
                this.setSoundWithPermission(1, position);
              } else {
                this.requestWriteSettings(1, position);
              }
            }
            break;
          case 2:
            if(this.allowNotificationSound) {
              if(this.canWriteSettings()) {
                this.setSoundWithPermission(2, position);
              } else {
                this.requestWriteSettings(2, position);
              }
            }
            break;
          case 3:
            if(this.allowAlarmSound) {
              if(this.canWriteSettings()) {
                this.setSoundWithPermission(3, position);
              } else {
                this.requestWriteSettings(3, position);
              }
            }
            break;
          case 4:
            if(this.allowShare) {
              if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if(item != null) {
                  String text = this.describeTrack(item);
                  String shareText = text.length() == 0 ? this.getString(com.prisalix.R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : text;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, com.prisalix.R.string.error_could_not_get_selected_item, 1).show();
                }
              } else {
                Toast.makeText(this, com.prisalix.R.string.error_no_playlist, 1).show();
              }

              if(shareIntent != null) {
                this.startActivity(shareIntent);
              }
            }
            break;
          case 11:
            // Download the track, then start playing it
            if(this.playlist != null) {
              AudioItem item = this.playlist.getItem(position);
              if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // IdGenerator gives each PendingIntent its own request code, so the play and load
                // intents do not match and replace each other or earlier ones.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = item.title;
                // The play intent carries the index, playlist id, manager action prefix, title and
                // a PendingIntent that loads the saved playlist. It goes to the download as the
                // autoplay intent, directly to the bound cache service or inside a DOWNLOAD intent
                // when none is bound.
                Intent playIntent = new Intent("com.prisalix.audio.action.PLAY", (Uri)null, this, AudioService.class);
                playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
                if(currentPlaylist != null) {
                  playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio549005_PlaylistManager.getActionPrefix());
                if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.prisalix.extra.TITLE", title);
                }

                Intent loadIntent = Audio549005_PlaylistManager.createLoadIntent(this, "Audio549005_playlist.json");
                playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if(autoPlayIntent != null) {
                  if(this.audioCacheService != null) {
                    this.audioCacheService.download(item.uri, false, true, autoPlayIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    this.startService(downloadIntent);
                  }

                  getEventKey();
                  this.getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, com.prisalix.R.string.error_unable_to_start_audio_service, 1).show();
                }
              }
            }
            break;
          case 12:
            if(this.playlist != null) {
              AudioItem item = this.playlist.getItem(position);
              if(item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if(this.audioCacheService != null) {
                  this.audioCacheService.downloadFile(item.uri);
                } else {
                  // Without a bound cache service, the download is requested by intent with
                  // autoplay off.
                  Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
                }
              }
            }
            break;
          case 13:
            // Cancelling needs the bound cache service; there is no intent path for it.
            if(this.playlist != null && this.audioCacheService != null) {
              AudioItem item = this.playlist.getItem(position);
              if(item != null) {
                this.audioCacheService.cancelDownload(item.uri);
              }
            }
            break;
          case 14:
          case 15:
            // Groups 14 and 15 both play the chosen track.
            this.playTrack(position);
            getEventKey();
            this.getActivityTitleForAnalytics();
            break;
          case 16:
            // Pause acts only when this position is the current track of the playlist the service
            // plays; retries and autoplay are reset first.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
              this.audioService.retryCount = 0;
              this.audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
              this.startService(pauseIntent);
            }
            break;
          case 17:
            // Stop follows the same rule as pause.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
              this.audioService.retryCount = 0;
              this.audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
              this.startService(stopIntent);
            }
            break;
          case 18:
            // Restarts from the beginning: the playing track is sought to 0 and its stored
            // progress cleared; any other track only has its stored progress cleared, which needs
            // the cache service. Rows are redrawn only if something was reset.
            if(this.audioService != null && this.playlist != null) {
              if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                this.audioService.seekTo(0);
                if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
                }

                changed = true;
              } else if(this.audioCacheService != null) {
                this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
                changed = true;
              }

              if(changed) {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            if(this.playlist != null) {
              AudioItem item = this.playlist.getItem(position);
              if(item != null) {
                // With the cache service bound, deletion is a direct call; otherwise a DELETE
                // intent starts the service.
                if(this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(item.uri);
                  break;
                }

                Intent deleteIntent = new Intent("com.prisalix.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.prisalix.extra.FROM_URI", item.uri);
                this.startService(deleteIntent);
              }
            }
            break;
          default:
            return super.onContextItemSelected(menuItem);
        }
      } else if(this.playlist != null) {
        AudioItem item = this.playlist.getItem(position);
        if(item != null) {
          this.pendingTrackInfoItem = item;
          this.showDialog(3);
        }
      }

      return true;
    }

    return super.onContextItemSelected(menuItem);
  }

  /**
   * Sets up the controls and list, restores the track-info and refresh state, then gets the
   * playlist. With the playlist manager idle, an expandable list is loaded from its saved file,
   * while a plain one is built here from the resource arrays and shown at once. With the manager
   * busy, its broadcast will deliver the list, and only the spinner is restarted while it expands.
   * Colors are applied last, once all views exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(com.prisalix.R.string.Audio549005_activity_title);
    // The control bar is a ViewStub filled with music_controls; setInflatedId(-1) leaves the
    // inflated view with its own id.
    ViewStub stub = (ViewStub) this.findViewById(com.prisalix.R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(com.prisalix.R.layout.music_controls);
      stub.setInflatedId(-1);
      if(stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(com.prisalix.R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(com.prisalix.R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton) this.findViewById(com.prisalix.R.id.prev);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(com.prisalix.R.id.next);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(com.prisalix.R.id.indicator_shuffle);
    if(button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) this.findViewById(com.prisalix.R.id.indicator_repeat);
    if(button != null) {
      button.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(com.prisalix.R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1) {
      this.appNameId = AppUtils.getAppNameId(this);
    }

    boolean trackInfoPending;
    if(savedInstanceState != null) {
      // A pending fetch counts like a shown dialog when choosing the load age below.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingTrackInfoItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = this.getIntent();
    // The auto-play index is read only on a fresh start, so recreating the activity does not start
    // the track again.
    if(intent != null && savedInstanceState == null) {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.refreshPending = false;
    // When the manager is busy, no new load is sent; the running request's result arrives through
    // PlaylistManagerReceiver.
    if(!Audio549005_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, com.prisalix.R.array.Audio549005_track_types, com.prisalix.R.array.Audio549005_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours; while track info is shown or being fetched, 0 is passed
        // instead.
        this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A plain list is built at once from the four resource arrays with the stored modes, with
        // no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio549005/playlist_30";
        Playlist.PlaylistExpander withTracks = expander.addTracks(this, com.prisalix.R.array.Audio549005_track_files, com.prisalix.R.array.Audio549005_track_titles, com.prisalix.R.array.Audio549005_track_descriptions, com.prisalix.R.array.Audio549005_track_types);
        withTracks.source = PlaylistSource.AUTOMATIC;
        withTracks.shuffleMode = this.getShuffleMode();
        withTracks.repeatMode = this.getRepeatMode();
        withTracks.ownerClassName = this.getClass().getName();
        this.playlist = withTracks.build();
        this.refreshPlaylistView();
      }
    } else {
      // After recreation these flags come from the saved state; only a fresh start recomputes
      // them.
      if(savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this, com.prisalix.R.array.Audio549005_track_types, com.prisalix.R.array.Audio549005_track_files);
        this.playlistExpandable = expandable;
        this.needRefreshAction = expandable;
      }

      if(Audio549005_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    this.setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.prisalix.R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    this.applyColors(-1);
  }

  /**
   * Dialog 2 is the track-info alert built on audio_track_info; both its click and cancel
   * listeners clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it
   * stops a running info task and removes the dialog, so a new one is built next time. Other ids
   * go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(com.prisalix.R.layout.audio_track_info, null);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int which) {
            Audio549005.this.showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            Audio549005.this.showingTrackInfo = false;
          }
        };
        dialog = (new AlertDialog.Builder(this)).a().a(this.trackInfoView).a(clickListener).setOnCancelListener(cancelListener).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(com.prisalix.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            if(Audio549005.this.trackInfoTask != null) {
              Audio549005.this.trackInfoTask.cancel(true);
              Audio549005.this.trackInfoTask = null;
              Audio549005.this.pendingTrackInfoItem = null;
              Audio549005.this.removeDialog(3);
            }

          }
        };
        progressDialog.setOnCancelListener(progressCancelListener);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * When showShareOption is on, the share item is shown on the bar (2 is
   * MenuItem.SHOW_AS_ACTION_ALWAYS); otherwise it is removed. The refresh item exists only when
   * needRefreshAction is set; its reference is kept for the spinner, and a deferred spinner start
   * happens here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(com.prisalix.R.menu.audio_list_options_menu, menu);
    if(this.showShareOption) {
      MenuItem shareItem = menu.findItem(com.prisalix.R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(2);
        if(shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(com.prisalix.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.prisalix.R.id.share);
    }

    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(com.prisalix.R.id.refresh);
      if(this.refreshAnimating) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(com.prisalix.R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.prisalix.R.id.contentAdLayout));
  }

  /**
   * Stops the blink and cancels a running track-info fetch; the service reference is dropped as
   * well.
   */
  @Override
  public void onDestroy() {
    if(this.blinker != null) {
      this.blinker.stop();
    }
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.pendingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * The refresh item saves the scroll position before expanding again, so restoreListPosition can
   * return to it when the new list arrives. Share builds its text from the service's now-playing
   * text plus the uri of a remote track, or from the local current track when no track is loaded,
   * falling back to the app name when the text is empty.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      case com.prisalix.R.id.goto_current_track:
        // This item only shows the no_current_track toast.
        Toast.makeText(this, com.prisalix.R.string.no_current_track, 1).show();
        handled = true;
        break;
      case com.prisalix.R.id.refresh:
        this.saveListPosition();
        this.expandPlaylist();
        getEventKey();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case com.prisalix.R.id.repeat_mode_all:
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.prisalix.R.id.repeat_mode_off:
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.prisalix.R.id.repeat_mode_single:
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.prisalix.R.id.share: {
        String text = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
          String trackTitle = this.audioService.getNowPlayingText();
          // The no_track text is never shared as a title.
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(com.prisalix.R.string.no_track))) {
            text = this.getString(com.prisalix.R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.isRemote()) {
            if(text.length() > 0) {
              text = text + " ";
            }

            text = text + currentItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = this.describeTrack(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0 ? this.getString(com.prisalix.R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(intent);
        handled = true;
        break;
      }
      // handled stays false for both shuffle items, so the superclass is asked about them too.
      case com.prisalix.R.id.shuffle_mode_off:
        this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case com.prisalix.R.id.shuffle_mode_on:
        this.setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case com.prisalix.R.id.stop:
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The scroll position is saved each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2: sets the title, using track_has_no_title when blank, then shows artist, album, year,
   * stream info and description each with its heading and line views only when its text is
   * non-empty, and hides all three views otherwise (8 is View.GONE).
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView)this.trackInfoView.findViewById(com.prisalix.R.id.title_text);
        if(titleView != null) {
          String title;
          if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            title = this.trackInfoTitle;
          } else {
            title = this.getString(com.prisalix.R.string.track_has_no_title);
          }

          titleView.setText(title);
        }

        View artistHeading = this.trackInfoView.findViewById(com.prisalix.R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(com.prisalix.R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(com.prisalix.R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(artistHeading != null) {
            artistHeading.setVisibility(0);
          }

          if(artistLine != null) {
            artistLine.setVisibility(0);
          }

          if(artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if(artistHeading != null) {
            artistHeading.setVisibility(8);
          }

          if(artistLine != null) {
            artistLine.setVisibility(8);
          }

          if(artistText != null) {
            artistText.setVisibility(8);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(com.prisalix.R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(com.prisalix.R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(com.prisalix.R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(albumHeading != null) {
            albumHeading.setVisibility(0);
          }

          if(albumLine != null) {
            albumLine.setVisibility(0);
          }

          if(albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if(albumHeading != null) {
            albumHeading.setVisibility(8);
          }

          if(albumLine != null) {
            albumLine.setVisibility(8);
          }

          if(albumText != null) {
            albumText.setVisibility(8);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(com.prisalix.R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(com.prisalix.R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(com.prisalix.R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(yearHeading != null) {
            yearHeading.setVisibility(0);
          }

          if(yearLine != null) {
            yearLine.setVisibility(0);
          }

          if(yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if(yearHeading != null) {
            yearHeading.setVisibility(8);
          }

          if(yearLine != null) {
            yearLine.setVisibility(8);
          }

          if(yearText != null) {
            yearText.setVisibility(8);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(com.prisalix.R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(com.prisalix.R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.prisalix.R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }

          if(shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }

          if(shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(com.prisalix.R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(com.prisalix.R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.prisalix.R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }

          if(descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.prisalix.R.id.scrollview);
            if(scrollView != null) {
              // Posted so the saved scroll offset is applied after the dialog has laid out its
              // text.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio549005.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }

          if(descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    } else if(id == 3) {
      // Dialog 3 starts the info task that fits the item: stream metadata, asset file data, or
      // remote file data. All of them end in dialog 2.
      final AudioItem item = this.pendingTrackInfoItem;
      if(item != null) {
        if(item.type.isLiveStream()) {
          // A stream fetches metadata unless its uri equals lastBadHtml; in that case dialog 2
          // opens at once with empty metadata.
          if(this.isNewHtml(item.uri)) {
            this.pendingTrackInfoItem = item;
            MetadataFetchTask.Listener streamCallback = newMetadataListener(item);
            MetadataFetchTask metadataTask = new MetadataFetchTask(streamCallback);
            this.trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
          }

          this.showTrackInfo(item, TrackMetadata.empty());
          return;
        }

        this.pendingTrackInfoItem = item;
        TrackInfoCallback fileCallback = newTrackInfoCallback(item);
        if(item.isAsset()) {
          // Bundled assets are read through an AssetFileDescriptor by AssetInfoTask; other items
          // go to StreamInfoTask with their uri.
          AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
          this.trackInfoTask = assetTask;

          try {
            String url = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // The playlist folder is joined with the uri, e.g. folder sounds and uri a.mp3 give
            // sounds/a.mp3; a missing or empty folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // When the asset cannot be opened, the task is dropped and the runnable from
            // newTrackInfoRunnable is posted for the item instead.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if(this.mainHandler != null) {
              this.mainHandler.post(newTrackInfoRunnable(item));
            }
            return;
          }
        }

        StreamInfoTask streamTask = new StreamInfoTask(fileCallback);
        this.trackInfoTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }

      // With no pending item, the error runnable is posted instead of starting any task.
      if(this.mainHandler != null) {
        this.mainHandler.post(newTrackInfoErrorRunnable());
      }
    }

  }

  /**
   * Each time the menu opens, ticks the shuffle and repeat submenu entries that match the stored
   * modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(com.prisalix.R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if(shuffleMenu != null) {
        // Any shuffle mode other than SEQUENTIAL ticks the on entry.
        MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.prisalix.R.id.shuffle_mode_off : com.prisalix.R.id.shuffle_mode_on);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(com.prisalix.R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if(repeatMenu != null) {
        RepeatMode repeatMode = this.getRepeatMode();
        int checkedId = com.prisalix.R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = com.prisalix.R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = com.prisalix.R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem checkedItem = repeatMenu.findItem(checkedId);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Storage-permission answers for codes 1, 2 and 3 set the pending track as ringtone,
   * notification or alarm sound (types 1, 2 and 4) when the first result is granted (0). An empty
   * result array, which the platform gives for an interrupted request, does nothing. Other codes
   * go to the superclass, and the pending state is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if(requestCode != 1) {
      if(requestCode != 2) {
        if(requestCode != 3) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setAsRingtone(this.pendingTrackIndex, 4);
        }
      } else if(grantResults.length > 0 && grantResults[0] == 0) {
        this.setAsRingtone(this.pendingTrackIndex, 2);
      }
    } else if(grantResults.length > 0 && grantResults[0] == 0) {
      this.setAsRingtone(this.pendingTrackIndex, 1);
    }

    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On return to the screen, an expandable list is refreshed by the manager's stored status:
   * EXPANDED expands from resources again, and SAVED reloads the file with the 24-hour max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio549005_PlaylistManager.loadStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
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
   * retainingInstance turns true when a retained instance is requested and false again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track-info strings, dialog flags, refresh flags and title under the keys onCreate
   * reads back. The dialog's scroll offset is taken from its scroll view only while the dialog is
   * shown.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(com.prisalix.R.id.scrollview);
      if(scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player and cache services once per start; bindRequested blocks a second bind while
   * one is pending, and flag 1 is Context.BIND_AUTO_CREATE. It then registers the local receivers
   * for player state, ringtone results and playlist-manager results, and repaints the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.prisalix.audio.action.START", (Uri)null, this, AudioService.class);
      intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playerConnection, 1);
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    }

    // Each receiver is created and registered only when absent; onStop unregisters and nulls it,
    // so each start registers it once.
    if(this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
      filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
      filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
      filter.addAction("com.prisalix.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if(this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.prisalix.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if(this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.prisalix.Audio549005.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    this.refreshPlaybackUi();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds, unregisters the receivers and drops the seek bar and title views, so they are
   * looked up again on the next start.
   */
  @Override
  public void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Audio549005_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    // Once cancelled, the sync task's onPostExecute skips the list refresh.
    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // bindRequested is reset together with the unbind, so the next onStart binds again.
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

    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  /**
   * A vibrant color of -1 means the swatch has none, and the control bar keeps its background.
   * darkVibrantColor goes to applyColors, where -1 again means the color comes from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
    if (vibrantColor != -1) {
      this.toolbarColor = vibrantColor;
      LinearLayout controls = (LinearLayout) this.findViewById(com.prisalix.R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyColors(darkVibrantColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.prisalix.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  /**
   * Handles playlist-manager results. LOADED and EXPANDED adopt the manager's current playlist,
   * reapply the stored modes, sync it into the service and refresh the list and icons; LOADED also
   * saves it and restarts the pause blink. NOT_LOADED falls back to expanding from resources.
   * EXPANDED and an ERROR with status ERROR_EXPANDING stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean replaceInService = true;
      if("com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the local playlist is replaced: the service gets the new list only when
        // it is present and holds no playlist, or the same one as the old local list.
        if(Audio549005.this.audioService == null || Audio549005.this.audioService.getPlaylist() != null && !Audio549005.this.audioService.getPlaylist().isSamePlaylist(Audio549005.this.playlist)) {
          replaceInService = false;
        }

        // The loaded file's own modes are overridden by the stored preferences.
        RepeatMode repeatMode = Audio549005.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio549005.this.getShuffleMode();
        Playlist loadedPlaylist = Audio549005_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          Audio549005.this.playlist = loadedPlaylist;
          Audio549005.this.playlist.repeatMode = repeatMode;
          Audio549005.this.playlist.shuffleMode = shuffleMode;
          Audio549005.this.syncServicePlaylist(Audio549005.this.playlist);
          Audio549005.this.refreshPlaylistView();
          Audio549005.this.updateShuffleIcon(Audio549005.this.getShuffleMode());
          Audio549005.this.updateRepeatIcon(Audio549005.this.getRepeatMode());
          Audio549005.this.savePlaylist();
          if(replaceInService) {
            Audio549005.this.audioService.setPlaylist(Audio549005.this.playlist);
            Audio549005.this.audioService.retryCount = 0;
          }

          Audio549005.this.refreshPlaybackUi();
          if(Audio549005.this.audioService != null && Audio549005.this.isPlayingThisPlaylist() && Audio549005.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio549005.this.blinker != null) {
            Audio549005.this.blinker.start();
          }
        }
        return;
      }

      if("com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio549005.this.expandPlaylist();
        return;
      }

      if("com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same rule as for LOADED, checked against the list before expansion.
        if(Audio549005.this.audioService == null || Audio549005.this.audioService.getPlaylist() != null && !Audio549005.this.audioService.getPlaylist().isSamePlaylist(Audio549005.this.playlist)) {
          replaceInService = false;
        }

        RepeatMode repeatMode = Audio549005.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio549005.this.getShuffleMode();
        Playlist expandedPlaylist = Audio549005_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null) {
          Audio549005.this.playlist = expandedPlaylist;
          Audio549005.this.playlist.repeatMode = repeatMode;
          Audio549005.this.playlist.shuffleMode = shuffleMode;
          Audio549005.this.syncServicePlaylist(Audio549005.this.playlist);
          Audio549005.this.refreshPlaylistView();
          Audio549005.this.updateShuffleIcon(Audio549005.this.getShuffleMode());
          Audio549005.this.updateRepeatIcon(Audio549005.this.getRepeatMode());
          if(replaceInService) {
            Audio549005.this.audioService.setPlaylist(Audio549005.this.playlist);
            Audio549005.this.audioService.retryCount = 0;
          }
        }

        // The spinner stops even when the manager had no playlist to give.
        Audio549005.this.stopRefreshAnimation();
        return;
      }

      // PLAYLIST_SAVED needs nothing; ERROR reads its status extra by enum name.
      if(!"com.prisalix.Audio549005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.prisalix.Audio549005.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
        if(statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              Audio549005.this.stopRefreshAnimation();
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

  /**
   * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates title,
   * buttons, seek bar and blink for each state and redraws the rows; POSITION_CHANGED moves the
   * seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
   * title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!Audio549005.this.isPlayingThisPlaylist()) {
        return;
      }

      if("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.prisalix.extra.STATE");
        intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
        // valueOf throws when the STATE extra is null or not a state name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if(Audio549005.this.audioService != null) {
              Audio549005.this.setTrackTitle(Audio549005.this.audioService.getNowPlayingText());
            }

            Audio549005.this.updatePlayPauseButtons(true);
            Audio549005.this.stopBlinking();
            if(Audio549005.this.seekBar != null) {
              Audio549005.this.seekBar.setProgress(0);
            }

            Audio549005.this.setCurrentTime("0:00");
            break;
          case Stopped:
            if(Audio549005.this.seekBar == null) {
              Audio549005.this.seekBar = (SeekBar)Audio549005.this.findViewById(com.prisalix.R.id.seekbar);
            }

            if(Audio549005.this.seekBar != null) {
              Audio549005.this.seekBar.setProgress(0);
            }

            Audio549005.this.setCurrentTime("0:00");
            Audio549005.this.updatePlayPauseButtons(false);
            Audio549005.this.stopBlinking();
            // A stopped player blanks the title unless it already shows no_track.
            if(Audio549005.this.statusText != null && !Audio549005.this.statusText.equals(Audio549005.this.getString(com.prisalix.R.string.no_track))) {
              Audio549005.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio549005.this.refreshPlaybackUi();
            Audio549005.this.updatePlayPauseButtons(true);
            Audio549005.this.stopBlinking();
            break;
          case Paused:
            Audio549005.this.updatePlayPauseButtons(false);
            if(Audio549005.this.blinker != null) {
              Audio549005.this.blinker.start();
            }
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = Audio549005.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      // Position updates take effect only once the seek bar has been looked up.
      if("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
        if(Audio549005.this.seekBar != null) {
          int position = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
          Audio549005.this.seekBar.setProgress(position);
          Audio549005.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }

      if("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; real text is blanked while the player is stopped and the
        // title shows something other than no_track.
        if(text == null || text.length() == 0) {
          text = Audio549005.this.getString(com.prisalix.R.string.no_track);
        } else if(Audio549005.this.audioService != null && Audio549005.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio549005.this.statusText != null && !Audio549005.this.statusText.equals(Audio549005.this.getString(com.prisalix.R.string.no_track))) {
          text = "";
        }

        Audio549005.this.setTrackTitle(text);
        return;
      }

      if(!"com.prisalix.broadcast.TRACK_CHANGED".equals(action) && "com.prisalix.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          Audio549005.this.setTrackTitle(errorMessage);
        }
      }

    }
  }

  // Brings the cache states of the playlist's tracks in line with the files on disk and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; the task reaches the playlist and both services
     * through it.
     */
    Audio549005 activity;

    /**
     * For each track with a cache entry, the cached flag is made to agree with the file on disk:
     * cached without a usable file becomes not downloaded, and DOWNLOADED without the flag gains
     * it when the file exists or drops to NONE. With the player present, QUEUED entries resume
     * downloading when allowed, stale PLAYING or STREAMING marks become STOPPED, and the track
     * playing this list gets STREAMING, PLAYING or PAUSED. Loops stop early when cancelled; the
     * result says whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if(playlist != null && this.activity.audioCacheService != null) {
        boolean storageAvailable = NetworkUtils.canUseCache();
        boolean canDownload = NetworkUtils.canDownload();
        if(this.activity.audioService != null) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When another playlist plays, isCurrent is checked against AudioItem.empty(); both uses
          // below also require playingThisPlaylist.
          AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if(item != null) {
              String url = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if(this.activity.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                if(cacheItem.cached) {
                  // Storage that cannot be used counts the same as a missing file.
                  if(!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState status = cacheItem.state;
                // Queued downloads resume only when NetworkUtils.canDownload allows it, and never
                // for live streams.
                if(canDownload && status == CacheItem.CacheState.QUEUED) {
                  if(item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              if(playingThisPlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    service = this.activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    service = this.activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A stopped player leaves the current track's state as it is.
                  if(!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service = this.activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }

                service.setStatus(url, newStatus);
                changed = true;
              }
            }
          }
        } else {
          int count = playlist.size();
          changed = false;
          for(int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if(item != null) {
              String url = item.uri;
              if(this.activity.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                // Without the player only the file check runs; entries that already agree are
                // skipped without marking a change.
                if(cacheItem.cached) {
                  if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCacheService.setDownloaded(url, false);
                } else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if(playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only after an uncancelled run that changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
