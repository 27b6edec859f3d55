/*
 * Drives an audio playlist screen: it builds or loads a track list, shows it in a RecyclerView and
 * plays it through a bound AudioService, while a panel of seek bar, times, title and buttons
 * mirrors the service's state. onStart binds the player and cache services and registers local
 * receivers; onStop saves, unbinds and unregisters, so every service field may be null in between.
 * Service events apply only while isSamePlaylist says the activity's playlist matches the
 * service's. Shuffle and repeat modes are kept in shared preferences and read back before any
 * playlist field.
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
import android.os.Parcelable;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalix.AudioService.PlaybackState;
import com.prisalix.CacheItem.CacheState;
import com.prisalix.Playlist.AdvanceReason;
import com.prisalix.Playlist.PlaylistExpander;
import com.prisalix.Playlist.PlaylistSource;
import com.prisalix.Playlist.RepeatMode;
import com.prisalix.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control panel buttons and, through PlaylistAdapter, for row taps and
 * row context menus; each routes into playTrack, the service intents or the ringtone and share
 * flows below.
 */
public class Audio549007 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//region Constants and Parent Checker
	private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
	/**
	 * Read from the starting intent only on a fresh start; the -1 default leaves autoPlayTrack at
	 * its "no track" value.
	 */
	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
	private static final String UNIQUE_PREFIX = "Audio549007";
	/**
	 * These three keys go to getPreferences, the per-activity file, not to the getPrefs file that
	 * holds the shuffle and repeat modes.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Passed to the playlist manager for load, save and expand; the download-and-play branch
	 * spells the same name as a literal, so both must change together.
	 */
	private static final String PLAYLIST_FILE = UNIQUE_PREFIX + "_playlist.json";
	private static final String CACHE_FILE = UNIQUE_PREFIX + "_cache.dat";
	private static boolean sFirstLaunch = true;

	/**
	 * Set from the toolbar swatch callback and painted onto the music controls panel.
	 */
	private int toolbarColor;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created anew on each cache service connection and cancelled in onStop, so at most the latest
	 * sync task is tracked here.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * Track info dialog contents; they are written to and read from the saved-state bundle so the
	 * dialog can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null means a fetch is pending, and it is saved
	 * under GETTING_TRACK_INFO so onCreate can mark track info as pending again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set back to null once showTrackInfo runs.
	 */
	TrackInfoTask infoLoader;
	/**
	 * Compared in hasNewHtml to decide whether live-stream metadata must be fetched; volatile
	 * makes a write on one thread visible to reads on another.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource track lists need expanding by the playlist manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList or the service connection plays track 0 once; onCreate clears it, and
	 * each consumer clears it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, kept only while needsRefresh is true; null means
	 * startRefreshAnimation must defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
	 * and it is saved in the bundle.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh action stays in the options menu; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needsRefresh;

	/**
	 * True while the track info dialog is open; onCreate uses it to choose a zero max age when
	 * loading the playlist.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheApi pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Mirrors the title text last set; comparisons with the no_track string decide whether the
	 * title must be refreshed or blanked.
	 */
	private String statusText;
	private TextView titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Shared by every instance so the reachability check in isParentReachable keeps its state
	 * across activity instances.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Keys for the saved-state bundle, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String START_TRACKING_TIMER = "StartProgressWhenActionReady";
	private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * -1 means not set yet; onCreate fills it from AppUtils.getAppNameId and the share text passes
	 * it to AppUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it must
	 * differ from the MenuID values that are also used as request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * pendingRequestCode holds the MenuID type (ringtone, notification or alarm) and
	 * pendingRequestType holds the list position; -1 in both means no ringtone request is in
	 * progress.
	 */
	private int pendingRequestCode = -1, pendingRequestType = -1;
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast is made on first use and its text replaced for each later message.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls; applyThemeColors recomputes both, with the inactive one taken from
	 * the theme's secondary colour.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	//endregion

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549007_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
	setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gates the share entry in the row context menu and its handling.
	 */
	private boolean shareAllowed = true;
	private boolean blinkVisible;

	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread, where
	 * the dialogs and views must be touched.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * A statusBar of -1 leaves the panel colour alone; pallette is passed on to applyThemeColors,
	 * where -1 falls back to the toolbar theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBar, int pallette) {
		// Change the play/pause/etc. panel background color to match the toolbar background
		if (statusBar != -1) {
			toolbarColor = statusBar;

			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(pallette);
	}

	/**
	 * Runs each time the player service connects: it refreshes the seek bar, resumes the paused
	 * blink, reconciles the two playlists and then fires any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() may yield null, which is why each later step checks audioService
			// again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			// Called before the playlists are reconciled, so it reflects whatever playlist the
			// service already holds.
			updateSeekBar();

			// A paused track that belongs to this playlist makes the current time blink, as the
			// Paused broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
				if (uiBlinker != null) {
					uiBlinker.start();
				}
			}

			// Sync service's playlist with activity's playlist
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist(); // service's playlist
				// A service playlist with the same content replaces the activity's own object, so
				// both share one current index and state; a non-empty playlist with other content
				// is left alone and the service keeps it.
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						// Contents match, replace the activity's playlist with the service's playlist
						playlist = p;
						// Each time a playlist is handed to the service, the retry count is zeroed
						// and auto-play turned off so old retries or auto-play don't carry over.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						// Reset the playlist adapter to reflect the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// The service has no playlist initialized so set it now
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Check if we need to play a specific track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are refreshed after the service is known, since getShuffleMode and
			// getRepeatMode may fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * On connect the cache service gets a cache file selected and CACHE_FILE merged, and only then
	 * is the sync task started, so the task works on the service after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile(CACHE_FILE);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio549007.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and the player's state on
	 * a background thread; activity must be set before execute, since doInBackground reads its
	 * fields directly.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio549007 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// The playlist reference is read once, so a swap on the main thread during the loop
			// doesn't change which list is walked.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				// Network and cache availability are sampled once per run, not per item.
				boolean cacheAvailable = NetworkUtils.canUseCache();
				boolean networkAvailable = NetworkUtils.canDownload();
				boolean contentMatched = false;
				AudioItem clientItem = null;

				// clientItem is the service's current item only when both playlists hold the same
				// content; otherwise it is null or AudioItem.empty(), so no item matches.
				if (activity.audioService != null) {
					contentMatched = playlist.isSamePlaylist(activity.audioService.getPlaylist()); // service's playlist
					clientItem = (contentMatched) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				} else {
					contentMatched = false;
				}

				int itemCount = playlist.size();

				for (int i = 0; i < itemCount && !isCancelled(); ++i) {
					AudioItem item = playlist.getItem(i);

					if (item != null) {
						String url = item.uri;
						// itemMatched marks the one item the player is on; contentMatched is
						// tested as well.
						boolean itemMatched = contentMatched && item.matches(clientItem);
						boolean cached = activity.cacheService.hasEntry(url);

						if (cached) {
							CacheItem cache = activity.cacheService.getItem(url);

							// An entry marked cached counts only if the cache is usable and its
							// file exists; a missing file clears the downloaded flag. Example:
							// fileName set but the file deleted, so setDownloaded(url, false) and
							// the list redraws.
							if (cache.cached) {
								cached = cacheAvailable &&
									activity.cacheService != null && cache.fileName != null &&
									cache.fileName.length() > 0 &&
									(new File(activity.cacheService.getFilePath(cache.fileName)).exists());

								if (!cached) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cache.state == CacheState.DOWNLOADED) {
								// An entry in DOWNLOADED state without the cached flag is checked
								// the same way: a present file marks it downloaded, a missing one
								// sets it back to NONE; either way the list is redrawn.
								cached = cacheAvailable &&
									activity.cacheService != null && cache.fileName != null &&
									cache.fileName.length() > 0 &&
									(new File(activity.cacheService.getFilePath(cache.fileName)).exists());

								if (cached) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheState.NONE);
								}

								changed = true;
							}

							// The state comes from the CacheItem fetched above, and the steps that
							// follow run only while the player service is bound.
							CacheState state = cache.state;

							if (activity.audioService != null) {
								// Re-queue a queued download when the network is available
								if (networkAvailable && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
									// Is a not playing item in a playing/streaming state?
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
									(!contentMatched || !itemMatched)) {
									// Set the item to "stopped"
									activity.cacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Update the state of the current item
						if (contentMatched && itemMatched) {
							// For the player's current item the entry takes STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the continue
							// skips the update and leaves changed as it was.
							CacheState service;
							if (activity.audioService.isPlaying()) {
								service = (activity.audioService.isStreaming())
									? CacheState.STREAMING : CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								service = CacheState.PAUSED;
							} else {
								// Neither playing nor paused
								continue;
							}

							activity.cacheService.setStatus(url, service);
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// True when any entry was changed, which tells onPostExecute to redraw.
			return changed;
		}

		/**
		 * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
		 * is.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter ad = activity.recyclerView.getAdapter();

					if (ad != null) {
						ad.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Stores the MenuID type and position, then asks for storage access; the request code is the
	 * type, so onRequestPermissionsResult can map the answer back and read the position from
	 * pendingRequestType.
	 */
	private void requestRingtonePermission(int type, int posn) {
		pendingRequestCode = type;
		pendingRequestType = posn;

		// Check for storage permission (needed to write ringtone audio files)
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, the dialog explains first and requests only on
			// the positive button; otherwise the system request is made at once with type as its
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// If an explanation is needed, display a dialog with the reason and then request the permission
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // Allow
								// Uses pendingRequestCode rather than type because the callback
								// runs later, from the dialog.
								ActivityCompat.requestPermissions(Audio549007.this,
									new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default: // Cancel
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Don't request the permission after all
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// MenuID types map to RingtoneManager types: RINGTONE to TYPE_RINGTONE,
				// NOTIFICATION to TYPE_NOTIFICATION, ALARM to TYPE_ALARM; any other type sets
				// nothing.
				case MenuID.RINGTONE:
					setAsRingtone(posn, RingtoneManager.TYPE_RINGTONE);
					break;

				case MenuID.NOTIFICATION:
					setAsRingtone(posn, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MenuID.ALARM:
					setAsRingtone(posn, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished on this path, so the pending pair is reset.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	@Override
	public final void onItemClick(final int posn) {
		// Negative positions are ignored before touching the playlist.
		if (posn < 0) return;
		playTrack(posn);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILE with the given maximum age; the
	 * result arrives later as a broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent i = new Intent("com.prisalix.Audio549007.PlaylistManager.action.LOAD",
			null, this, Audio549007_PlaylistManager.class);

		i.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		i.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(i);
	}

	/**
	 * Returns the Activity's designated event name.
	 * @return A String containing the name of AudioPlayer's Activity event.
	 */
	private static String getEventName() {
		// Format the event name by converting the base class name into all lower-case, and appending "_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the name corresponding to the specified ringtone media type.
	 * @param type The media type to get the name for. Must be RingtoneManager.TYPE_RINGTONE,
	 * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 * @return The localized name corresponding to the media type.
	 */
	private String getRingtoneTypeName(int type) {
	int stringID;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringID = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringID = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types have names; setAsRingtone calls this only
				// for its error toasts.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(stringID);
	}

	/**
	 * May be called off the main thread, so the dialog work is posted to mainHandler; the loader
	 * and pending item are let go at once so a cancel can't act on a finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
		infoLoader = null;

		this.pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// are never open together.
					removeDialog(DialogID.GETTING_TRACK_INFO);

					// Missing metadata, or the very object TrackMetadata.empty() returns, shows
					// only the item title and hides the stream section.
					if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Get the list separator string
						String separator = System.getProperty("line.separator");
						// A song title is appended after a blank line: item "Evening Mix" with
						// song "Blue" gives "Evening Mix", separator, separator, "Blue"; an empty
						// song title leaves just the item title.
						trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
						// A status other than 0 counts as online.
						trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Artist, album and year are emptied so onPrepareDialog hides their sections;
					// only the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Each new dialog starts at the top; a saved offset applies only when the
					// dialog is rebuilt from the bundle.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogID.TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// The steps of the track-info helpers: the loader and the pending item are let go, and dialog
	// 2 opens scrolled to the top.
	void clearTrackInfoStrings() {
		infoLoader = null;
	}

	void buildTrackInfoText() {
		trackInfoScrollY = 0;
	}

	void removeTimers() {
		this.pendingItem = null;
	}

	// The track-info helpers are made here, so that a screen built on this one can hand its own.
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audio549007MetadataListener(this, item);
	}

	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio549007TrackInfoCallback(this, item);
	}

	Runnable newTrackInfoRunnable(AudioItem item) {
		return new Audio549007ShowInfoRunnable(this, item);
	}

	Runnable newTrackInfoErrorRunnable() {
		return new Audio549007ErrorRunnable(this);
	}

	/**
	 * The activity's playlist takes the mode and is reshuffled for SHUFFLE; the service's playlist
	 * takes it too and is shuffled only when there is no activity playlist or its order differs
	 * from the activity's.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = (audioService != null) ? audioService.getPlaylist() : null; // service's playlist

		if (p != null) {
			p.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE && ((playlist != null) ? (!p.hasSameOrder(playlist)) : true)) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Saved under PLAYLIST_MODE; getShuffleMode reads this value first, so it outranks the
		// playlist's field after a reload.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(Keys.PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and change silently; the shuffle and repeat buttons pass a
		// message to confirm.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
	 * the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			int color;

			switch (mode) {
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon tinted active, ALL_TRACKS the repeat icon tinted active,
	 * OFF and any other value the repeat icon tinted inactive.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			int color;

			switch (mode) {
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The colorPrimary filter set here is replaced by the activeColor filter
					// applied after the switch.
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first so a running track follows it at once; then the playlist
	 * field, the indicator and the REPEAT_MODE preference are updated.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(Keys.REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Each caller passes a listener that switches on which: BUTTON_POSITIVE goes on, anything else
	 * clears the pending request; the cancel listener clears it as well.
	 */
	private void showPermissionDialog(String message,
	DialogInterface.OnClickListener okListener,
	DialogInterface.OnCancelListener cancelListener) {
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.b(message)
			.a(okListener)
			.b(okListener)
			.setOnCancelListener(cancelListener).create()
			.show();
	}

	/**
	 * Pause shows only when playing and the service is on this playlist; play and pause are kept
	 * mutually exclusive by visibility.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null url different from the last one; while lastHtml is null any non-null url
	 * counts as new, and a null url never does.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Stores the pending pair, explains the need, then opens the write-settings screen;
	 * onActivityResult continues into requestRingtonePermission with the stored pair, so it must
	 * stay set until then.
	 */
	private void requestWriteSettingsPermission(int type, int posn) {
		pendingRequestCode = type;
		pendingRequestType = posn;

		// Explain why the permission is needed, then open the write settings screen
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.prisalix"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					// No write settings permission
					@Override
					public void onCancel(DialogInterface dialog) {
						// Don't set the ringtone after all
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	/**
	 * Null or empty messages are ignored.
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

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A bgColor of -1 takes the primary text colour of the toolbar theme; with no theme attribute,
	 * activeColor keeps its previous value. The inactive colour is the theme's secondary colour,
	 * or equals activeColor without a theme.
	 */
	private void applyThemeColors(int bgColor) {
		if (bgColor == -1) {
			int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (tt != 0) {
				bgColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, tt));
				activeColor = bgColor;
			}
		} else {
			activeColor = bgColor;
		}

		inactiveColor = activeColor;

		int tt = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (tt != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tt), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint here; the update indicator methods
		// retint them for the current modes.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and phone service for ringtones; only then is SetRingtoneService started with
	 * the item, folder and type.
	 */
	private void setAsRingtone(int posn, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(posn)) {
				item = playlist.getItem(posn);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
					intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and kept until onStop, which doesn't clear it.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Each run flips the current time's visibility; blinkVisible starts false, so the first tick
	 * hides the time and the next shows it again.
	 */
	private Blinker uiBlinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Stops blinking and forces the time visible; if the time view was never looked up, the
	 * blinker is left as it is.
	 */
	private void showCurrentTime() {
		if (uiBlinker != null && currentTimeView != null) {
			uiBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends its play action with the
	 * index. Without a bound service nothing is sent, since the intent needs the service's play
	 * action and class.
	 */
	private void playTrack(int posn) {
		if (playlist != null) {
			playlist.setCurrentIndex(posn);
		}

		// The item comes from the adapter at posn, so a stale adapter or an out-of-range posn
		// leaves item null and nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(posn) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.prisalix.extra.TRACK_INDEX", posn);
			startService(intent);

			// Clearing titleView makes updateSeekBar refresh the title from the service on its
			// next run.
			titleView = null;

			// If the binding was lost, the same intent rebinds and returns; onServiceConnected
			// then refreshes the seek bar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop drops the cached view.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				// With a track loaded, the max is the duration and the title is refreshed when the
				// view was dropped, no title is set, or it still reads no_track.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getCurrentPosition();
					String time;

					// A position of -1 counts as no position: progress 0 and "0:00".
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						time = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}

					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// While playing, progressUpdater is posted to run one second later and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags reach seekTo, so the progress set by progressUpdater and
						// broadcasts doesn't feed back into the player.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// When the service is absent or on another playlist, the controls reset to an idle
			// state and the list is redrawn to clear any playing marks.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTime();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Context menu group ids; the item id carries the row position. RINGTONE, NOTIFICATION and
	 * ALARM double as permission request codes.
	 */
	private class MenuID {
		public static final int RINGTONE = 1;
		public static final int NOTIFICATION = 2;
		public static final int ALARM = 3;
		public static final int SHARE_ITEM = 4;
		public static final int TRACK_INFO = 6;

		public static final int DOWNLOAD_AND_PLAY = 11;
		public static final int DOWNLOAD_FILE = 12;
		public static final int CANCEL_DOWNLOAD = 13;
		public static final int PLAY_TRACK = 14;
		public static final int START_TRACK = 15;
		public static final int PAUSE_TRACK = 16;
		public static final int STOP_TRACK = 17;
		public static final int RESET_TRACK = 18;
		public static final int DELETE_FILE = 19;
	}

	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private class DialogID {
		public static final int TRACK_INFO = 2;
		public static final int GETTING_TRACK_INFO = 3;
	}

	/**
	 * Keys in the getPrefs file for the shuffle and repeat modes, stored as enum names.
	 */
	private static class Keys {
		private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
		private static final String REPEAT_MODE = "REPEAT_MODE";
	}

	/**
	 * Registered in onStart for the ringtone service's result and error actions.
	 */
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
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's own and is handed to the service; a missing saved playlist starts expansion; an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;

			if ("com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is worked out before the playlist field is replaced, so it
				// compares the service's playlist with the old activity playlist.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the result through a static holder, so it is read here, not
				// from the intent.
				Playlist loaded = Audio549007_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight away; expansion already saves through
					// SAVE_AFTER_EXPANDING, so that branch doesn't save.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == PlaybackState.Paused) {
						if (uiBlinker != null) {
							uiBlinker.start();
						}
					}
				}
			} else if ("com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist is available, so the resource tracks are expanded instead; the
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio549007_PlaylistManager.getLoadedPlaylist();

				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when no expanded playlist was available.
				stopRefreshAnimation();
			} else if (!"com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.prisalix.Audio549007.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws for a status name it doesn't know; only ERROR_EXPANDING stops
					// the spinner.
					if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track and player
	 * state when the service already holds a playlist with the same content.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist(); // service's playlist

			if (current != null) {
				// Runs before the playlists are compared with matches.
				Playlist.ensureInitialized();

				// Callers set the playlist field to newPlaylist first, so this compares the
				// service's list with the new one; only when matches fails and isSamePlaylist
				// holds is the index carried over.
				if (!current.matches(playlist)) {
					// A service playlist with other content is left in place, and newPlaylist is
					// not handed over.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Carry the current track over to the new playlist
					int index = current.getCurrentIndex();

					// If the service's index is -1 or points at another item than the one playing,
					// the playing item is found in newPlaylist, first as an item, then by its uri.
					// Example: index 3 holds A but B is playing; B sits at 5 in newPlaylist, so 5
					// is used.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();

						if (nowPlaying != null) {
							index = newPlaylist.indexOf(nowPlaying);

							if (index == -1) {
								index = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The state is copied even when contents matched, so newPlaylist reports the
				// service's current playback state.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached also when the service had no playlist, so a first playlist is always handed
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Mirrors the service's broadcasts in the controls; each is ignored unless the service is on
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.prisalix.extra.STATE");
				intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the pause button and resets time and progress so the old
					// track's values don't linger.
					case Preparing:
						if (audioService != null) {
							// set the track title immediately to avoid flashing a previous title
							Audio549007.this.setTrackTitle(audioService.getNowPlayingText());
						}

						Audio549007.this.updatePlayPauseButtons(true);
						Audio549007.this.showCurrentTime();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// Stopped resets the seek bar and time; a real title is blanked, a no_track
					// title is kept.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showCurrentTime();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Playing goes through updateSeekBar, which also restarts the once-per-second
					// progress updates.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;

					// Paused makes the current time blink until showCurrentTime stops it.
					case Paused:
						updatePlayPauseButtons(false);

						if (uiBlinker != null) {
							uiBlinker.start();
						}

						break;
				}

				// The list is redrawn after any state change so row icons follow the service.
				RecyclerView.Adapter ad = recyclerView.getAdapter();

				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; text arriving while stopped is blanked unless the
				// title already reads no_track, matching the Stopped case.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = Audio549007.this.getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);
			} else if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action)
					&& "com.prisalix.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// was.
				String error = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even without a view, so it is still saved and restored.
		statusText = title;

		if (titleView == null) {
			titleView = ((TextView)findViewById(R.id.track_title));
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with a built playlist carrying name, source, modes and owner, then asks it
	 * to fill that playlist from the resource arrays and save it; the spinner runs until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.prisalix.Audio549007.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio549007_PlaylistManager.class);

		// The name must match the one used when onCreate builds the playlist directly.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.name = "Audio549007/playlist_25";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The seed goes through the manager's static holder before startService, so the service
		// finds it when it handles the intent.
		Audio549007_PlaylistManager.setLoadedPlaylist(expander.build());

		expand.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549007_track_files);
		expand.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549007_track_titles);
		expand.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549007_track_descriptions);
		expand.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549007_track_types);
		expand.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expand.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView == null) return;

		// Set adapter
		if (recyclerView.getAdapter() == null) {
			// The adapter is made once; later calls swap its playlist so the list view isn't
			// rebuilt.
			recyclerView.setAdapter(new PlaylistAdapter(this, Audio549007.this, this, playlist, R.layout.audio_list_row_audio549007));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied each time the list contents change.
		restoreListPosition();

		// Play the requested track if AutoPlayTrack was supplied or autoplay is pending
		if (playlist != null && audioService != null) {
			// A requested track or pending auto-play starts only if the service is stopped, or
			// paused on another playlist; a running or paused track of this playlist isn't
			// interrupted. Example: autoPlayTrack 2 with the service paused on this playlist does
			// nothing and clears the request.
			if (autoPlayTrack >= 0) {
				boolean contentMatched = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !contentMatched)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean contentMatched = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !contentMatched)) {
					playTrack(0);
				}
			} else {
				return;
			}

			// Reached after either auto-play branch, whether or not a track started.
			autoPlayPending = false;
		}
	}

	/**
	 * The modes live in this named file, apart from the per-activity file that getPreferences
	 * gives for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.prisalix.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode comes first. Because the preference read defaults to OFF, the playlist and
	 * service fallbacks are reached only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = getSavedShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// An unknown stored name makes valueOf throw.
		RepeatMode mode = (prefs != null)
			? RepeatMode.valueOf(prefs.getString(Keys.REPEAT_MODE, RepeatMode.OFF.name()))
			: null;

		return mode;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = (prefs != null)
			? ShuffleMode.valueOf(prefs.getString(Keys.PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()))
			: null;

		return mode;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// With nothing saved the list scrolls to position 0.
			int index = prefs.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, as with an empty list, is saved
			// as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);

					// The player state and current index are written only when a playlist exists.
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist has the same content as this one, even when it is
	 * stopped or paused; it decides whether service events and controls concern this screen.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean contentMatched = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		return contentMatched;
	}

	/**
	 * Below Android M there is no separate write-settings grant, so it always counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Updates progress and time every second while playing; the loop ends once playback stops, the
	 * service is gone, or onStop has dropped seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getCurrentPosition();

					if (currentPos != -1) {
						int position = currentPos;

						seekBar.setProgress(position);
						Audio549007.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						// A position of -1 is passed to the seek bar as is, and the time reads
						// "0:00".
						seekBar.setProgress(currentPos);
						Audio549007.this.setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the MenuID type used in requestRingtonePermission, and the position
		// comes from pendingRequestType; a denial does nothing but clear the pending pair.
		switch (requestCode) {
			case MenuID.RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MenuID.NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MenuID.ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// With write access now granted, the flow goes on to the storage permission step;
				// without it, or with no pending pair, the request is dropped.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The ringtone, notification and alarm context entries and their selections all require these
	 * flags.
	 */
	private boolean alarmAllowed = false;

	private boolean notificationAllowed = false;

	private boolean ringtoneAllowed = false;

	private boolean shareMenuEnabled = true;

	/**
	 * Share is pinned to the bar while shareMenuEnabled; refresh stays only when needsRefresh is
	 * set, and a refresh requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater and menu with false as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes; any shuffle mode other than
	 * SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null) {
				ShuffleMode mode = getShuffleMode();
				shuffleMenuItem = shuffleSubMenu.findItem(
					(mode == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;

				switch (mode) {
					case OFF:
						itemID = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				repeatMenuItem = repeatSubMenu.findItem(itemID);

				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The list position is saved before expanding, since the reloaded list restores it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist(); // starts playlist expansion in the playlist manager service
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// handled stays false for the shuffle choices, so they are passed to the base class as
			// well.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			// Without a playlist the repeat choices change nothing and fall through to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			// Stop works through the service even when it plays another playlist.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			// The service's track gives "listening to" with its title, plus the uri for remote
			// items; without one, the playlist's current item is used; empty text falls back to
			// the app name. Example: title "Blue" on remote uri U gives the listening_to text for
			// Blue, a space, then U.
			case R.id.share: {
				String content = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote()) {
						if (content.length() > 0) {
							content += " ";
						}

						content += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					content = buildNowPlayingText(audioItem);
				}

				if (content.length() == 0) {
					content = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(intent);
				handled = true;
				break;
			}

			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * A present menu item is handed to MenuItemCompat at once and the deferred flag cleared;
	 * otherwise refreshSpinning records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// Start the animation once the menu item exists
			refreshSpinning = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a deferred start is dropped too.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Wires the controls and list, restores dialog and refresh state, takes auto-play from a fresh
	 * intent, then picks the playlist source: a load from the manager for expandable lists, a
	 * direct build from resources for the rest, or neither while the manager is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio549007_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedControlsView = musicControls.inflate();

			if (inflatedControlsView == null) {
				musicControls.setVisibility(View.GONE);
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

		// Filled only once; later calls in this instance keep the first value.
		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameId(this);
		}

		boolean trackInfoPending;

		// pendingItem being set marks track info as pending, even if the info dialog itself was
		// not open.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (pendingItem != null) {
				trackInfoPending = true;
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

			// The refresh spinner and refresh action are restored so the menu shows them the same
			// as before recreation.
			refreshSpinning = savedInstanceState.getBoolean(START_TRACKING_TIMER, false);
			needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE, false);
		} else {
			trackInfoPending = false;
		}

		Intent startingIntent = getIntent();

		// Auto-play is read only on a fresh start so a recreated activity doesn't play the track
		// again.
		if (startingIntent != null && savedInstanceState == null) {
			autoPlayTrack = startingIntent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
			startingIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}

		autoPlayPending = false;

		// When the manager is busy loading or expanding, no new request is made; the broadcast it
		// sends later delivers the playlist.
		if (!Audio549007_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549007_track_types, R.array.Audio549007_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				// The maximum age is 86400000 ms, 24 × 60 × 60 × 1000, one day; it drops to 0
				// while track info is shown or pending.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			} else {
				// Resource tracks that need no expansion are built here on the main thread and
				// shown at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.name = "Audio549007/playlist_25";
				expander = expander.addTracks(this,
					R.array.Audio549007_track_files,
					R.array.Audio549007_track_titles,
					R.array.Audio549007_track_descriptions,
					R.array.Audio549007_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Playlist is busy loading or expanding
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; a recreated activity keeps the values
				// restored from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549007_track_types, R.array.Audio549007_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio549007_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Check rotation state
		{
			// The rotation is recorded once, at creation.
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (display != null) {
				displayRotation = display.getRotation();
			}
		}

		// Starts from the theme colours; onToolbarSwatchReady may recolour later.
		applyThemeColors(-1);
	}

	private int displayRotation = -1;

	private int autoPlayTrack = -1;

	/**
	 * Saving on each pause keeps the list position when the activity is left or recreated.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Stops the blinker, cancels a running info fetch and drops the service reference before the
	 * base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (uiBlinker != null) {
			uiBlinker.stop();
		}
		if (this.infoLoader != null) {
			this.infoLoader.cancel(true);
			this.infoLoader = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Each entry uses a MenuID as its group and the row position as its item id, which
	 * onContextItemSelected reads back; invalid positions get no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int posn) {
		if (playlist != null && playlist.isValidIndex(posn)) {
			AudioItem item = playlist.getItem(posn);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MenuID.TRACK_INFO, posn, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone service, the same rule setAsRingtone enforces.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MenuID.RINGTONE, posn, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(MenuID.NOTIFICATION, posn, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(MenuID.ALARM, posn, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(MenuID.SHARE_ITEM, posn, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id holds the row position; INVALID_POSITION goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position != AdapterView.INVALID_POSITION) {
			switch (item.getGroupId()) {
				case MenuID.RINGTONE:
					// Ringtone types need write-settings access first, then storage access; each
					// step calls into the next once granted.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(MenuID.RINGTONE, position);
						} else {
							requestWriteSettingsPermission(MenuID.RINGTONE, position);
						}
					}
					break;

				case MenuID.NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(MenuID.NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(MenuID.NOTIFICATION, position);
						}
					}
					break;

				case MenuID.ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(MenuID.ALARM, position);
						} else {
							requestWriteSettingsPermission(MenuID.ALARM, position);
						}
					}

					break;

				case MenuID.SHARE_ITEM:
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem clientItem = playlist.getItem(position);

							if (clientItem != null) {
								String content = buildNowPlayingText(clientItem);

								// An item that yields no text falls back to the app name, as the
								// options menu share does.
								if (content.length() == 0) {
									content = getString(R.string.listening_to, AppUtils.getAppName(
											this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, content);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;

				case MenuID.TRACK_INFO:
					if (playlist != null) {
						AudioItem clientItem = playlist.getItem(position);

						if (clientItem != null) {
							// The item is stored before showDialog because onPrepareDialog reads
							// it to start the fetch.
							pendingItem = clientItem;
							showDialog(DialogID.GETTING_TRACK_INFO);
						}
					}

					break;

				// Builds a play intent for the row and wraps it in a PendingIntent, then asks the
				// cache service to download the file and fire that intent when done, through the
				// bound service or a start intent.
				case MenuID.DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem clientItem = playlist.getItem(position);

						if (clientItem != null && clientItem.isDownloadable() && !clientItem.type.isLiveStream()) {
							// IdGenerator gives each PendingIntent its own request code; intents
							// differing only in extras would otherwise match and replace one
							// another.
							int requestCode = IdGenerator.next();
							String title = clientItem.title;

							// Intent that starts playback once the download is complete
							Intent playIntent = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
									Audio549007_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.prisalix.extra.TITLE", title);
							}

							// The literal equals PLAYLIST_FILE, so the play intent reloads the
							// same saved playlist.
							Intent loadIntent = Audio549007_PlaylistManager.createLoadIntent(this, "Audio549007_playlist.json");
							playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent carrying the autoplay
								// PendingIntent.
								if (cacheService != null) {
									cacheService.download(clientItem.uri, false, true, autoplayIntent);
								} else {
									Intent download = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.prisalix.extra.FROM_URI", clientItem.uri);
									download.putExtra("com.prisalix.extra.AUTOPLAY", true);
									download.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(download);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case MenuID.DOWNLOAD_FILE: {
					if (playlist != null) {
						AudioItem clientItem = playlist.getItem(position);

						// Live streams and items that can't be downloaded are skipped without a
						// message.
						if (clientItem != null && clientItem.isDownloadable() && !clientItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent download = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.prisalix.extra.FROM_URI", clientItem.uri);
								download.putExtra("com.prisalix.extra.AUTOPLAY", false);
								startService(download);
							} else {
								cacheService.downloadFile(clientItem.uri);
							}
						}
					}

					break;
				}

				case MenuID.CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem clientItem = playlist.getItem(position);

						if (clientItem != null) {
							cacheService.cancelDownload(clientItem.uri);
						}
					}

					break;
				}

				case MenuID.PLAY_TRACK:
				case MenuID.START_TRACK:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case MenuID.PAUSE_TRACK:
					// Pause and stop act only when the service is on this playlist and the row is
					// its current track.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case MenuID.STOP_TRACK:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;

				case MenuID.RESET_TRACK: {
					if (audioService != null && playlist != null) {
						boolean changed = false;

						// For the current track the player seeks to 0 and the stored progress is
						// reset; for any other row only the stored progress is reset, which needs
						// the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress2(playlist.getItemUri(position), 0);
							}

							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getItemUri(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case MenuID.DELETE_FILE: {
					if (playlist != null) {
						AudioItem clientItem = playlist.getItem(position);

						if (clientItem != null) {
							if (cacheService == null) {
								Intent delete = new Intent("com.prisalix.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.prisalix.extra.FROM_URI", clientItem.uri);
								startService(delete);
							} else {
								cacheService.deleteCachedFile(clientItem.uri);
							}
						}
					}

					break;
				}

				// Groups this screen doesn't know go to the base class; known ones report handled
				// even if no action ran.
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * TRACK_INFO inflates the view kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
	 * stops a running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DialogID.TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.a()
					.a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog clears showingTrackInfo so it isn't restored
							// after recreation.
							Audio549007.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio549007.this.showingTrackInfo = false;
						}
					})
					.create();

				break;

			case DialogID.GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The dialog is removed only when a fetch was running; otherwise the
						// cancelled dialog is left as the platform handles it.
						if (Audio549007.this.infoLoader != null) {
							Audio549007.this.infoLoader.cancel(true);
							Audio549007.this.infoLoader = null;
							Audio549007.this.pendingItem = null;
							Audio549007.this.removeDialog(DialogID.GETTING_TRACK_INFO);
						}
					}
				});

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Fills the info dialog from the stored strings, or starts the fetch for the progress dialog;
	 * both run each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DialogID.TRACK_INFO) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;

			TextView textView = ((TextView)trackInfoView.findViewById(R.id.title_text));

			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
					? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = ((TextView)trackInfoView.findViewById(R.id.artist_text));

			// Each section shows its heading, rule and text only when its string is non-empty;
			// otherwise all three are hidden.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = ((TextView)trackInfoView.findViewById(R.id.album_text));

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = ((TextView)trackInfoView.findViewById(R.id.year_text));

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = ((TextView)trackInfoView.findViewById(R.id.description_text));

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is restored only when a description is shown, and it is posted so
					// it runs after the text has been laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DialogID.GETTING_TRACK_INFO) {
			final AudioItem item = this.pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream's metadata is fetched only when its url differs from lastHtml;
					// otherwise the dialog opens with empty metadata.
					if (this.hasNewHtml(item.uri)) {
						this.pendingItem = item;
						MetadataFetchTask.Listener cb = newMetadataListener(item);
						MetadataFetchTask mft = new MetadataFetchTask(cb);
						this.infoLoader = mft;
						mft.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = item;
					TrackInfoCallback cb = newTrackInfoCallback(item);

					// Bundled assets are read from a descriptor, with the playlist folder
					// prefixed: folder "audio" and uri "a.mp3" open "audio/a.mp3"; other items are
					// read from their uri.
					if (item.isAsset()) {
						AssetInfoTask ait = new AssetInfoTask(cb);
						this.infoLoader = ait;

						try {
							String path = item.uri;
							String folder = (this.playlist != null) ? this.playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor fd = getAssets().openFd(path);
							ait.execute(fd);
						} catch (IOException ioe) {
							// If the asset can't be opened, the fetch is dropped and the fallback
							// runnable is posted so the progress dialog doesn't stay up.
							ioe.printStackTrace();
							this.infoLoader = null;
							this.pendingItem = null;

							if (mainHandler != null) {
								mainHandler.post(newTrackInfoRunnable(item));
							}
						}
					} else {
						StreamInfoTask sit = new StreamInfoTask(cb);
						this.infoLoader = sit;
						sit.execute(item.uri);
					}
				}
			} else {
				// No pending item, as after a cancel, posts the error runnable.
				if (mainHandler != null) {
					mainHandler.post(newTrackInfoErrorRunnable());
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.prisalix.Audio549007.PlaylistManager.action.SAVE", null,
			this, Audio549007_PlaylistManager.class);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist goes through the manager's static holder before startService, so the
		// service finds it when it handles SAVE.
		Audio549007_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For expandable playlists, a manager status of EXPANDED expands again and SAVED reloads with
	 * a one-day maximum age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio549007_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * The flag is set while the activity is retained across a configuration change; onPause clears
	 * it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved so onCreate can mark track info as pending again.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD7_HTML, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog view, and only while it is showing;
		// otherwise the last stored offset isn't saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
		outState.putBoolean(START_TRACKING_TIMER, refreshSpinning);
		outState.putBoolean(NEEDS_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind before the first connects; the cache service is bound
		// under the same guard.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is made and registered once per start; onStop unregisters it and sets it
		// back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
			filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
			filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
			filter.addAction("com.prisalix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prisalix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prisalix.Audio549007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prisalix.Audio549007.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the idle state until the service connects and onServiceConnected updates the seek
		// bar again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only when expandable and the manager isn't already saving or
		// expanding.
		if (playlistExpandable && !Audio549007_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Views are dropped so the next start looks them up again; a null seekBar also ends the
		// progressUpdater loop.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			// Play hands over the playlist and starts its current index, or 0 without a playlist,
			// even when the service held another playlist.
			if (audioService != null) {
				// Update playlist for the current service
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.prisalix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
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
			// When the service is on this playlist it moves tracks itself; otherwise only the
			// local index moves and the list is redrawn.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter ad = recyclerView.getAdapter();

				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter ad = recyclerView.getAdapter();

				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Only SEQUENTIAL turns shuffle on; any other mode turns it off.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (mode) {
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	/**
	 * Builds the "listening to" text for the specified item.
	 * @return The resulting text as a String.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the title from the item's title with its artist, album and year in parentheses,
		// held in the variables location, city and state. Example: "Track A" with artist "B" and
		// album "C" gives "Track A (B, C)".
		String title = "";

		if (item != null) {
			String station = item.title;

			// A missing title falls back to the uri alone; with neither, the text is built from an
			// empty string.
			if (station != null && station.length() > 0) {
				String location = item.artist;
				String city = item.album;
				String state = item.year;
				boolean hasLocation = location != null && location.length() > 0;
				boolean hasCity = city != null && city.length() > 0;
				boolean hasState = state != null && state.length() > 0;

				title = station;

				if (hasLocation || hasCity || hasState) {
					title += " (";

					if (hasLocation) {
						title += location;

						if (hasCity) {
							title += ", " + city;
						}

						if (hasState) {
							title += ", " + state;
						}
					} else if (hasCity) {
						title += city;

						if (hasState) {
							title += ", " + state;
						}
					} else if (hasState) {
						title += state;
					}

					title += ")";
				}

				// Remote items also get their uri after a space, so the shared text can point to
				// the stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}
			} else {
				// No title, fall back to the URI
				String url = item.uri;

				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when the title is empty.
		return getString(R.string.listening_to, title);
	}
}
