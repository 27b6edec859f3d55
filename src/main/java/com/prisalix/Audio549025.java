/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, while playback itself runs in AudioService, which this screen binds in onStart and
 * unbinds in onStop. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by the playlist manager service. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver and are then shared with the playback service. Commands go
 * to the service as intents, and its state, position and title broadcasts drive the seek bar,
 * buttons, status text and a blinking time label. The row context menu adds track info dialogs,
 * setting sounds behind permission steps, sharing and cache downloads through a bound
 * AudioCacheService, and the shuffle and repeat choices persist in shared preferences.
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
 * The PlaylistAdapter built in updatePlaylistView receives this activity as its listeners, so row
 * taps and row long-presses land in onItemClick and onCreateItemContextMenu.
 */
public class Audio549025 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed dialog ids: showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the fetch,
	 * and showShoutcastTrackInfo swaps it for DIALOG_TRACK_INFO, which is filled from the info
	 * fields below.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Cache file selected in AudioCacheService as soon as it connects, before the packaged cache
	 * file of this screen is merged into it.
	 */
	private static final String CACHE_DEFAULT_FILENAME = "audio_cache.dat";

	/**
	 * Placeholder shown in the time labels whenever the service reports -1 for a position or
	 * duration, or there is no track at all.
	 */
	private static final String ZERO_TIME_TEXT = "0:00";

	private static boolean isFirstRun = true;

	/**
	 * One checker is shared by every instance of this screen and is only consulted in
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Mirror of the track title label's text, kept even while the view is missing;
	 * refreshPlaybackUi and the broadcast handlers compare it with the no_track string, and it
	 * survives recreation through the saved bundle.
	 */
	private String statusText;

	// Current background color of the music controls
	private int toolbarSwatchColor;

	// Services
	private AudioService audioService;
	/**
	 * Non-null exactly while registered with localBroadcastManager: onStart registers only when it
	 * is null, and onStop unregisters and clears it, so repeated starts never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheConnection on connect and cleared on disconnect or in onStop, where it guards
	 * unbindService.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new sync task is started on every cache service connection and cancelled in onStop; it
	 * reads this activity's playlist and service fields from a background thread.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info dialog members
	View trackInfoView;
	/**
	 * Vertical scroll of the track info text; read from the live ScrollView when saving state,
	 * restored after layout in onPrepareDialog, and reset to 0 whenever a new result is shown.
	 */
	int trackInfoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * A non-null value is saved in the bundle, and after recreation it counts as pending track
	 * info, which makes onCreate load the playlist with a maximum age of 0.
	 */
	AudioItem pendingInfoItem; // Item whose track info is being fetched
	TrackInfoTask infoTask;
	/**
	 * Compared against a live stream's uri in onPrepareDialog, where an equal uri skips the
	 * metadata fetch; volatile makes writes from other threads visible to the main thread. It is
	 * kept across recreation in the bundle.
	 */
	volatile String lastBadHtml;

	// UI elements
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both a playlist and the service exist; the service
	 * connection or updatePlaylistView clears it after trying. onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu; null until onCreateOptionsMenu runs, and null again when
	 * that menu is built without a refresh action.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it later; it is saved in the bundle.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the options menu; set whenever the playlist can be expanded from
	 * its resource arrays.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; both its button and its cancel listener clear it,
	 * and onSaveInstanceState uses it to decide whether to read the scroll position.
	 */
	boolean showingTrackInfo;
	// The playlist
	private Playlist playlist;
	// The cache loader
	private AudioCacheApi cacheLoader;
	// The seekbar
	private SeekBar seekBar;
	// Playback position info
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resolved once in onCreate and used to name the app in the fallback share text.
	 */
	int appNameIndex = -1;
	// Pending "set ringtone" request info
	private int pendingRingtoneType = -1;
	/**
	 * Together with pendingRingtoneType, holds a sound request across the permission dialogs and
	 * system screens; -1 in either means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Toasts
	private Toast toast = null;
	// Theme colors of the controls
	private int primaryColor = -536870913;
	/**
	 * Tints for the controls; replaced by applyControlColors in onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int secondaryColor = -536870913;
	// Service binding
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and reset in onStop once bound; onStart binds only when neither
	 * this nor serviceBound is set.
	 */
	private boolean serviceBinding = false;
	// Which sound types may be set from the context menu
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	// Is sharing supported/allowed?
	private boolean shareAllowed = true;
	// Show the share action in the toolbar
	private boolean shareActionEnabled = true;
	// Blink state of the current time text
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	// Screen rotation tracking
	private int lastRotation = -1;
	// Track to play once the playlist and service are ready
	private int autoPlayTrack = -1;
	// Service connection
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Invoked when service connects
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder wraps a reference to the service object itself, so the calls below go
			// straight to it instead of through intents.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist hand-over below, so it reflects whatever playlist the
			// service held when binding.
			refreshPlaybackUi();
			// A paused service on this list makes the time label blink, matching the Paused branch
			// of AudioServiceReceiver.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service that already holds tracks keeps them; only when it holds the same
				// playlist does this screen switch to the service's instance, so both share one
				// current index and order.
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					// The service has no playlist yet, hand it ours
					audioService.setPlaylist(playlist);
					// A fresh hand-over resets the retry count and turns off auto-play.
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				// A requested track wins over startPlaybackPending; both are cleared so
				// updatePlaylistView does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			// Mode icons are recolored after binding, since the effective modes can fall back to
			// the service's values.
			updateModeIndicators();
		}

		// Invoked when service finally disconnects
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioService is left set here; only onDestroy clears it.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// As with the audio service, the binder gives direct access to the cache service
			// object.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			// Select our cache file and merge the preloaded one into it
			audioCacheService.selectFile(CACHE_DEFAULT_FILENAME);
			// Merges the cache file named after this screen into the selected default cache, then
			// starts the background sync that reconciles each playlist item with the files on
			// disk.
			audioCacheService.mergeFile("Audio549025_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio549025.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	// Handles blinking
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {

			// Each blinker tick flips the label's visibility; blinkVisible only changes while the
			// view exists, and stopBlinking forces the label back to visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	// Updates progress
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			// Reschedules itself every second only while the service is playing, so a pause ends
			// the chain; refreshPlaybackUi posts it again when a Playing broadcast arrives.
			if (audioService != null) {
				int progress;
				if (seekBar != null) {
					progress = audioService.getCurrentPosition();
					// -1 means the service has no position yet, so the label shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText(ZERO_TIME_TEXT);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for a track: the title with any of artist, album and year in
	 * parentheses, then the uri for remote items, or the bare uri when there is no title. For
	 * title Song, artist A, an empty album and year 1999 the inner text is Song (A, 1999); the
	 * result is always passed through the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist;
				String album;
				String year;
				boolean artistValid = false;
				boolean albumValid = false;
				boolean yearValid = false;
				artist = item.artist;
				album = item.album;
				year = item.year;
				if (artist != null && artist.length() > 0) {
					artistValid = true;
				}
				if (album != null && album.length() > 0) {
					albumValid = true;
				}
				if (year != null && year.length() > 0) {
					yearValid = true;
				}
				// Parentheses appear only when at least one of the three is non-empty; the later
				// fields follow the first present one after a comma.
				if (artistValid || albumValid || yearValid) {
					title += " (";
					if (artistValid) {
						title += artist;
						if (albumValid) {
							title += ", " + album;
						}
						if (yearValid) {
							title += ", " + year;
						}
					} else if (albumValid) {
						title += album;
						if (yearValid) {
							title += ", " + year;
						}
					} else {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				// Without a title the uri alone is used, and it is not added twice for remote
				// items; if the uri is also empty the inner text stays empty.
				title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request first, because when permission must be asked the work finishes later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. The request code is the context
	 * menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
	 */
	private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
		// Set up to save the pending request info
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		// Do we need permission?

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Prompt for permission, and (if needed) show rationale why we need it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android says a rationale is due, the request is sent only after the user
				// agrees in the confirm dialog; declining or cancelling drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface d, int which) {
								// Button pressed
								switch (which) {
									// The positive button reuses the stored group as the request
									// code, so onRequestPermissionsResult maps it to a sound type
									// the same way as the switch below.
									case DialogInterface.BUTTON_POSITIVE:
										// Do permission request
										ActivityCompat.requestPermissions(Audio549025.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Clear pending request info
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Clear pending request info
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
				return;
			}
			// No rationale, fire off the request now
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// We can just do it
		switch (requestCode) {
			case 1:
				startSetRingtoneService(trackIndex, 1);
				break;
			case 2:
				startSetRingtoneService(trackIndex, 2);
				break;
			case 3:
				startSetRingtoneService(trackIndex, 4);
				break;
			default:
				break;
		}
		// Clear pending request info
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist if it is no older than
	 * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.prisalix.Audio549025.PlaylistManager.action.LOAD", null, this,
				Audio549025_PlaylistManager.class);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549025_playlist.json");
		intent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream from fetched metadata. With a song title X the title
	 * becomes the item title, two line breaks, then X; the status block lists online or offline,
	 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are cleared so
	 * onPrepareDialog hides those sections.
	 */
	private void fillShoutcastTrackInfo(AudioItem item, TrackMetadata status) {
		String shoutcast;
		// Null, or the very object returned by TrackMetadata.empty() compared by reference, counts
		// as no metadata and leaves only the item title.
		if (status != null && status != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			infoTitle = status.getSongTitle().length() > 0
					? item.title + newline + newline + status.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(status.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(status.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(status.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		} else {
			infoTitle = item.title;
			shoutcast = "";
		}
		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Ends the running request at once, then posts the dialog work to the main-thread handler: the
	 * progress dialog is removed and the result dialog shown from the top of its text.
	 */
	void showShoutcastTrackInfo(final AudioItem item, final TrackMetadata status) {
		// Clearing these first means a later cancel of the progress dialog finds no task and does
		// nothing, and a state save no longer stores the item.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillShoutcastTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	// The track-info helpers of dialog 3; a screen that extends this one hands its own.
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audio549025MetadataListener(this, item);
	}

	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio549025TrackInfoCallback(this, item);
	}

	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audio549025ShowInfoRunnable(this, item);
	}

	Runnable newTrackInfoErrorRunnable() {
		return new Audio549025ErrorRunnable(this);
	}

	// The helpers' steps: the request is over (no task to cancel, no pending item), and the
	// description starts at its top.
	static void clearTrackInfo(Audio549025 activity) {
		activity.infoTask = null;
	}

	static void prepareTrackInfo(Audio549025 activity) {
		activity.pendingInfoItem = null;
	}

	static void updateInfoViews(Audio549025 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Only SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and
	 * any other value show the plain shuffle icon in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and the service's copy, then updates the icon,
	 * stores the mode name under PLAYLIST_MODE and shows the optional message. Turning shuffle on
	 * reshuffles the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from the local one, so
			// a list already shuffled through the same object is not shuffled twice; with no local
			// playlist it is always reshuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the primary color; the last setColorFilter call decides
	 * the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local list, so both agree even when they are
	 * different objects; the name is stored under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener is handed to two builder calls, so each caller's listener tells the
	 * buttons apart by its which value, and anything but the positive button drops the pending
	 * request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * The pause button is shown only while the service plays this screen's playlist; in every
	 * other case the play button is shown instead, so exactly one of the two is visible when both
	 * exist. Both views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks on disk
	 * the path the service gives for the name. Called from CacheSyncTask's background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri counts as not different, so such a stream skips the fetch and shows empty
	 * metadata at once.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings: the request is stored, and a yes opens the
	 * system write-settings screen for this app with request code 50, which onActivityResult
	 * handles by retrying through setRingtoneOrRequestPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface d, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.prisalix"));
								startActivityForResult(intent, 50);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service's
	 * list neither matches the local one nor is the same playlist as newPlaylist, nothing is
	 * handed over. Otherwise the old index is kept when it still points at the service's current
	 * item, else that item is found in newPlaylist by item and then by uri; a current item with
	 * uri b found at index 2 of a reordered list makes index 2 current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// With no playlist in the service yet, newPlaylist is handed over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast object is reused, so a new message replaces the visible text instead of queueing
	 * another toast.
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
	 * A color of -1 means none was given: the primary color then comes from the toolbar theme's
	 * primary text color and stays as it was if the theme attribute is missing. The secondary
	 * color is derived from the theme and the primary one, or equals the primary. Buttons, title
	 * and times take the primary tint; the shuffle and repeat icons take the secondary one
	 * whatever their mode until the indicator methods run again.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, external storage, a playlist, a valid index, a non-live item and, for
	 * ringtones, a phone radio, showing a toast and stopping at the first failure; only then is
	 * SetRingtoneService started with the item, playlist folder and type. Its RINGTONE_SET and
	 * ERROR broadcasts go to SetRingtoneReceiver.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot be set as sounds; getRingtoneTypeName, used here and at
					// the end, throws for types other than 1, 2 and 4, which the callers keep to.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// are allowed on any device.
					if (!isPhoneDevice() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes index current in the local list even when nothing else happens. Playback starts only
	 * when the adapter has an item at index and the service object exists: the list is handed
	 * over, then a play intent with the index goes to the service.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.prisalix.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view makes the next refreshPlaybackUi take the service's
			// now-playing text, so the previous title is not kept.
			trackTitleView = null;
			// Flag 1 is Context.BIND_AUTO_CREATE; when not yet bound, the connection callback
			// refreshes the UI, otherwise the refresh happens now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, 1);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Yields audio_event: the lower-cased type name plus the suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a service sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm
	 * sound; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			case 4:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameId);
	}

	/**
	 * The text is stored before the view lookup, so it is kept and saved even when the title view
	 * is not found.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * save it. A track-less playlist carrying name, source, the effective modes and this class as
	 * owner is set as the manager's loaded playlist first. The outcome arrives as
	 * PLAYLIST_EXPANDED, or as an ERROR with status ERROR_EXPANDING, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.prisalix.Audio549025.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio549025_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio549025/playlist_22";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio549025_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio549025_track_files);
		intent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio549025_track_titles);
		intent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio549025_track_descriptions);
		intent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio549025_track_types);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549025_playlist.json");
		intent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * row. Pending auto-play starts only when the service is stopped, or paused on a different
	 * playlist, since the test reads stopped or (paused and not same); a playing service is never
	 * interrupted. For example autoPlayTrack 3 with the service paused on this list plays nothing
	 * but still clears the request.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio549025));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without any pending request the flag is left untouched and nothing more happens.
				if (!startPlaybackPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Mode settings use this named preferences file, while list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.prisalix.AudioActivity", 0);
	}

	/**
	 * The saved preference comes first; since getSavedRepeatMode defaults to OFF whenever the
	 * preferences exist, the playlist, service and OFF fallbacks apply only when
	 * getAudioPreferences returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	/**
	 * Same order as getEffectiveRepeatMode, with SEQUENTIAL as the stored default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; in this
	 * screen only setRepeatMode writes the key.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Same as getSavedRepeatMode, for the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the row saved by saveListState under listIndex, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's player state and current index; called on pause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Also looks the seek bar up again, since onStop clears the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText(ZERO_TIME_TEXT);
	}

	/**
	 * True whenever the service holds the same playlist as this screen, whether it is playing,
	 * paused or stopped; false while either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager is treated as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * mounted is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the refresh spinner on the menu item or, if the menu does not exist yet, records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.b(refreshMenuItem);
			pending = false;
		} else {
			// Menu not created yet, start once it is
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Clears any deferred request as well, so a later menu creation does not start the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.a(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up anew each time, and
	 * nothing happens if it is absent. When the service holds this playlist the bar is enabled,
	 * sized to the track and wired to seek; otherwise every control is reset to the no-track state
	 * and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the label only when the view has not been
					// looked up yet or the text is empty or the no-track message, so other text
					// such as an error message stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = ZERO_TIME_TEXT;
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : ZERO_TIME_TEXT);
					if (audioService.isPlaying()) {
						// Restarts the one-second progress loop while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this list; the
						// time label follows any user drag while a service exists.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText(ZERO_TIME_TEXT);
			setTotalTimeText(ZERO_TIME_TEXT);
			setStatusText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static slot, then asks it to write the JSON
	 * file; the result comes back as PLAYLIST_SAVED, which PlaylistManagerReceiver lets pass
	 * without action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.prisalix.Audio549025.PlaylistManager.action.SAVE", null, this,
				Audio549025_PlaylistManager.class);
		intent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio549025_playlist.json");
		Audio549025_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	/**
	 * The label may have been left invisible mid-blink, so it is made visible again; nothing is
	 * done while the label has not been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu group ids encode the action and item ids the row index, which onContextItemSelected
	 * decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info is offered only
	 * for a real item, and the ringtone choice only on a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549025_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of the screens that may act as this one's parent, read from a resource array.
	 */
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
	 * Request code 50 returns from the write-settings screen: with permission granted the stored
	 * request resumes through setRingtoneOrRequestPermission, which may still ask for storage
	 * permission; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneOrRequestPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	 * Routes the control buttons. Play first hands this screen's list to the service, so pressing
	 * play moves playback to it, at the current index or 0 without a playlist. Previous and next
	 * go to the service while it holds this list; otherwise they only move the local current index
	 * and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.prisalix.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				switch (getEffectiveRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the row index set in
	 * onCreateItemContextMenu; an item id of -1 or an unknown group goes to super. Handled groups
	 * return true even when their guards let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: the item is stored and the progress dialog shown; onPrepareDialog then
		// starts the fetch for that item.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Each sound type needs its allowance, then write-settings permission, then
				// storage permission, asked in that order.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The text describes the long-pressed row, not the playing track; the
							// app name fallback applies only to an empty result.
							String text = getNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex))
									: text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes keep these PendingIntents apart from earlier ones,
						// since intents that differ only in extras would otherwise match and be
						// reused. The play intent carries the playlist id, the manager's action
						// prefix, the title and a second PendingIntent that reloads the saved
						// playlist.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.prisalix.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX",
								Audio549025_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.prisalix.extra.TITLE", title);
						}
						Intent loadIntent = Audio549025_PlaylistManager.createLoadIntent(this,
								"Audio549025_playlist.json");
						playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With a bound cache service the download starts directly; otherwise an
						// intent starts the cache service with the same uri, auto-play flag and
						// play intent.
						if (pendingPlay != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download goes through a start intent
						// with auto-play off.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
							startService(downloadIntent);
							break;
						}
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no intent route here.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both just play the row.
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Pause and stop act only when the row is the current track of the list the
					// service holds.
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null) {
					// When the row is the playing track, playback jumps to 0 and its stored
					// progress is reset; for any other row only the stored progress is reset,
					// which needs the cache service. Rows are redrawn only after a change.
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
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
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletion goes through the bound service when present, else through a
						// DELETE intent that starts the cache service.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.prisalix.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.prisalix.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							break;
						}
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and the list and restores saved state, then gets
	 * the playlist in one of three ways: loading it through the manager when it can be expanded,
	 * building it from resource arrays when it cannot, or waiting for a load or expansion already
	 * running, whose result arrives by broadcast once onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio549025_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout file.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		// The layout must contain the recycler view; it is used here and in many methods without a
		// null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameIndex == -1) {
			appNameIndex = AppUtils.getAppNameId(this);
		}
		boolean trackInfoPending;
		if (bundle != null) {
			// Track info that was showing or still being fetched makes the load below ask for
			// maximum age 0 instead of one day.
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}
			infoTitle = bundle.getString("TrackInfoTitle");
			infoAlbum = bundle.getString("TrackInfoAlbum");
			infoArtist = bundle.getString("TrackInfoArtist");
			infoYear = bundle.getString("TrackInfoYear");
			infoShoutcast = bundle.getString("TrackInfoShoutcast");
			infoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated screen does not auto-play
		// again; the track index then waits in autoPlayTrack for both a playlist and the service.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// Only when the manager is idle is a new load started or the list built here; otherwise
		// the running job's result arrives by broadcast.
		if (!Audio549025_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549025_track_types,
					R.array.Audio549025_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built here from the four track arrays with the
				// effective modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio549025/playlist_22";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio549025_track_files,
						R.array.Audio549025_track_titles,
						R.array.Audio549025_track_descriptions,
						R.array.Audio549025_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getEffectiveShuffleMode();
				tracksBuilder.repeatMode = getEffectiveRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updatePlaylistView();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation they come from the
			// bundle.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio549025_track_types, R.array.Audio549025_track_files);
			}
			if (Audio549025_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
		// screen.
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
		// its colors.
		applyControlColors(-1);
	}

	/**
	 * Builds each managed dialog once, until removeDialog discards it. The info dialog's view is
	 * kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and closing it either way
	 * clears showingTrackInfo. Cancelling the progress dialog stops a running fetch and removes
	 * the dialog; with no task running the cancel does nothing more.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface d, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	/**
	 * The refresh action stays only when needRefreshAction is set, and a spinner requested earlier
	 * starts now that the item exists; otherwise the item is removed and the reference cleared, so
	 * the spinner methods leave the menu alone.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops blinking and cancels an info fetch; unbinding and receivers are handled in onStop.
	 */
	@Override
	public void onDestroy() {
		if (blinker != null) {
			blinker.stop();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle choices return false after applying the mode, so super also sees them; the other
	 * known items are handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// Share text prefers the service's now-playing text and adds the uri of a remote
				// current item; without a loaded track it describes this screen's current item,
				// and with nothing at all it names the app.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, appNameIndex)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
	 * Saves the scroll row and the player state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * For the info dialog, fills the title, then shows each of artist, album, year, the stream
	 * status block and the description only when non-empty, hiding its heading, divider and text
	 * otherwise. For the progress dialog, starts the fetch for pendingInfoItem: stream metadata
	 * for live items, an asset task for packaged files and a stream info task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text.
					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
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
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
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
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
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
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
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
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns right after scheduling the scroll, so the scroll position is
						// restored only when there is a description.
						return;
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
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem infoItem = pendingInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the fetch and shows the
					// title with empty metadata.
					if (differsFromLastBadHtml(infoItem.uri)) {
						pendingInfoItem = infoItem;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(newMetadataListener(infoItem));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{infoItem.uri});
						return;
					}
					showShoutcastTrackInfo(infoItem, TrackMetadata.empty());
					return;
				}
				// Asset and remote tasks share one callback built for the item; both are stored in
				// infoTask so cancelling the progress dialog can stop them.
				pendingInfoItem = infoItem;
				TrackInfoCallback infoListener = newTrackInfoCallback(infoItem);
				if (infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					infoTask = assetTask;
					try {
						String uri = infoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A folder prefixes the asset path: folder tracks and uri a.mp3 open
						// tracks/a.mp3; a null or empty folder opens the uri as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// An asset that cannot be opened ends the request and posts the empty
						// track info runnable instead.
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(newEmptyTrackInfoRunnable(infoItem));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{infoItem.uri});
				return;
			}
			// With no item to fetch, the error runnable is posted.
			if (handler != null) {
				handler.post(newTrackInfoErrorRunnable());
			}
		}
	}

	/**
	 * Checks the submenu items that match the effective shuffle and repeat modes each time the
	 * menu is shown; any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				switch (getEffectiveRepeatMode()) {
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

	/**
	 * Request codes 1 to 3 are the context menu groups sent by setRingtoneOrRequestPermission,
	 * mapped to sound types 1, 2 and 4 as there. The pending request is cleared for every code,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * An expandable playlist is refreshed on return: EXPANDED status triggers a new expansion,
	 * SAVED a load of the file if under a day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio549025_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state and the flags that onCreate restores. The scroll is read from
	 * the live view only while the dialog shows; otherwise no value is written and onCreate reads
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", infoTitle);
		bundle.putString("TrackInfoAlbum", infoAlbum);
		bundle.putString("TrackInfoArtist", infoArtist);
		bundle.putString("TrackInfoYear", infoYear);
		bundle.putString("TrackInfoShoutcast", infoShoutcast);
		bundle.putString("TrackInfoDescription", infoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services once, registers the three local receivers if not
	 * already registered, then refreshes the controls from whatever service reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed; the
			// cache service is bound in the same step.
			Intent intent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, 1);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
			filter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
			filter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
			filter.addAction("com.prisalix.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prisalix.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prisalix.Audio549025.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager reports a save or expansion in
		// progress.
		if (playlistExpandable && !Audio549025_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService is called only while bound; the service reference itself stays set until
		// onDestroy.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// Cached views are dropped so the next start looks them up again, and a null title view
		// lets refreshPlaybackUi replace the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A background of -1 leaves the control bar's color alone; the text color goes to
	 * applyControlColors, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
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
	 * Takes the playlist manager's results. LOADED and EXPANDED both adopt the manager's loaded
	 * playlist with the effective modes, sync it into the service and refresh the list; LOADED
	 * also saves it and refreshes the controls, EXPANDED stops the spinner. NOT_LOADED falls back
	 * to expanding, an ERROR with status ERROR_EXPANDING stops the spinner, and SAVED needs no
	 * action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean attachToService = true;
			if ("com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old local playlist before it is replaced: the new list is
				// attached only when the service exists and holds either no playlist or the same
				// one as before.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loaded = Audio549025_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					savePlaylist();
					// attachToService being true implies audioService is non-null, by the check
					// above.
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loaded = Audio549025_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.prisalix.Audio549025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.prisalix.Audio549025.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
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
	 * Updates the controls from the playback service's broadcasts, ignoring every one while the
	 * service holds another playlist. State changes also redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.prisalix.extra.STATE");
				intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and the new title, with the time reset to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText(ZERO_TIME_TEXT);
						break;
					// Stopped resets progress and clears the title, unless it already shows the
					// no-track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused keeps the position on screen but makes it blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// An empty text shows no_track; a non-empty one is blanked while the service is
			// stopped and the label shows something other than no_track.
			if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			if (!"com.prisalix.broadcast.TRACK_CHANGED".equals(action)
					&& "com.prisalix.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and services directly from
		 * its background thread.
		 */
		Audio549025 activity;

		/**
		 * Reconciles each playlist item's cache entry with the disk and the player, stopping early
		 * if cancelled, and returns whether any entry changed. With a service: cached entries
		 * whose file is gone become not downloaded, DOWNLOADED entries are flagged cached or reset
		 * to NONE, queued ones start downloading when the network allows, PLAYING or STREAMING
		 * entries of other items become STOPPED, and the current item of this list gets PLAYING,
		 * STREAMING or PAUSED.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.canUseCache();
				boolean networkAvailable = NetworkUtils.canDownload();
				if (activity.audioService != null) {
					boolean playingThisList = list.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is compared instead;
					// isCurrent only matters together with playingThisList.
					AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = list.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(current);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// Unavailable storage counts the same as a missing file.
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// A stopped service leaves the current item's status untouched; only
							// playing or paused states are written.
							if (playingThisList && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only the file checks run, with no download or
					// playback states.
					int count = list.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = list.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the main thread; rows are redrawn only when something changed and the task was
		 * not cancelled.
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
