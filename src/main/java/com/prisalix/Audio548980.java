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
 * Activity for streaming and/or playing back audio.
 */
public class Audio548980 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/** Enabled/disable logging. */
	private static boolean loggingEnabled = true;

	/*
	 * INNER CLASSES
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// This receiver compares the action against both ringtone broadcasts but does nothing
			// with the result, so an intent carrying either action is accepted and ignored.
			if (!"com.prisalix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.prisalix.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	// Broadcast receiver to receive the playlist manager service responses
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playerIsPlaying = false;
			String action = intent.getAction();

			if ("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist newPlaylist;

				if (audioService != null) {
					// The service counts as "playing this playlist" when it has no playlist at
					// all, as well as when its playlist matches ours. This is checked before the
					// local playlist is replaced, because after the swap the comparison would be
					// against the new object.
					playerIsPlaying = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				//Get the repeat and shuffle modes
				repeatMode = getRepeatMode();
				// The modes are read before the playlist is replaced. They come from preferences
				// first, so the saved user choice wins over whatever the loaded playlist file
				// carried.
				shuffleMode = getShuffleMode();

				//Get the playlist from the static part of the playlist manager
				newPlaylist = Audio548980_PlaylistManager.getCurrentPlaylist();

				// A broadcast that arrives with no playlist in the manager's static slot leaves
				// everything unchanged: the old playlist, the view and the service all stay as
				// they were.
				if (newPlaylist != null) {
					//Copy repeat and shuffle modes into the playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The new playlist has to be handed over to the service before the view
					// refreshes. The handover carries the service's current track index into the
					// new playlist, and the adapter then shows that index.
					copyPlaylistToAudioService(playlist);

					//Refresh the playlist view
					refreshPlaylistView();

					//Set the shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED branch writes the playlist back out. In the EXPANDED branch
					// the manager saves the file itself, because expandPlaylist passes
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					//If the audio service is playing, copy the playlist so it can continue to play
					if (playerIsPlaying) {
						// The retry count goes back to 0 every time the service is given a
						// playlist. Every setPlaylist call in this class is followed by the same
						// reset.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBarState();

					// If the service is paused on this playlist, blinking starts here again,
					// because the freshly loaded playlist would otherwise show a steady time.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//Expand the playlist
				expandPlaylist();
			} else if ("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist newPlaylist;

				//Check whether the audio service is playing the current playlist
				if (audioService != null) {
					playerIsPlaying = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				}

				//Get the repeat and shuffle modes
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				//Get the playlist from the static part of the playlist manager
				newPlaylist = Audio548980_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					//Copy repeat and shuffle modes into the playlist
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					copyPlaylistToAudioService(playlist);

					//Refresh the playlist view
					refreshPlaylistView();

					//Set the shuffle and repeat indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					//If the audio service is playing, copy the playlist so it can continue to play
					if (playerIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				//Stop the refresh animation
				stopRefreshAnimation();
			} else if ("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//Nothing to do
			} else if ("com.prisalix.Audio548980.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status;
				PlaylistStatus error;

				status = intent.getStringExtra("com.prisalix.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException when the status string is not a
					// PlaylistStatus name, and nothing here catches it. A missing extra is
					// skipped.
					error = PlaylistStatus.valueOf(status);

					switch (error) {
						// Only an expansion error needs handling, because expandPlaylist is the
						// only request that starts the refresh animation.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							//NOP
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int currentPosition;
			String text;
			String action = intent.getAction();

			//Ignore if it is not this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.prisalix.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.prisalix.extra.STATE");
				AudioService.PlaybackState playbackState;

				intent.getIntExtra("com.prisalix.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				// The PLAYER_TYPE value read just above is never used.
				playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTrackBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar field is set to null in onStop, so the view is looked up
						// again here before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTrackBlinking();

						// The title is cleared only if it is not already the "no track" text, so
						// that placeholder survives a stop.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopTrackBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list, so the per-row play, pause and stream icons
				// follow the service state.
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.prisalix.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					currentPosition = intent.getIntExtra("com.prisalix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.prisalix.extra.NOW_PLAYING_TEXT");

				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
					if (!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.prisalix.broadcast.TRACK_CHANGED".equals(action)) {
				//Nothing to do
			} else if ("com.prisalix.broadcast.ERROR".equals(action)) {
				text = intent.getStringExtra("com.prisalix.extra.ERROR_MESSAGE");

				if (text != null) {
					setTrackTitle(text);
				}
			}
		}

	}

	/**
	 * Background task to synchronise the cache status of the playlist items with the cache
	 * service. onPostExecute() refreshes the display when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/** Reference to the parent activity. */
		Audio548980 activity;


		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean needsUpdate = false;

			if ((playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = NetworkUtils.canUseCache();
				boolean downloadEnabled = NetworkUtils.canDownload();

				if (activity.audioService != null) {
					//Check whether the audio service is playing the same playlist and the
					//current item
					boolean isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is the empty item,
					// so no row here counts as current.
					AudioItem currentItem = isSamePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					//Iterate the playlist and check the status of every item
					int itemCount = playlist.size();

					// The loop checks isCancelled on every item, so a cancel from onStop ends the
					// scan partway through.
					for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);

						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (activity.cacheService.hasEntry(url)) {
								//Item is cached; check that the file exists
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A cache entry marked cached loses that mark when caching is off
								// by network policy or its file has gone from disk.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(url, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}

								// This reads the state field of the entry fetched before the
								// setStatus and setDownloaded calls above. Whether it reflects those
								// calls depends on whether getItem returns a live object.
								CacheItem.CacheState cacheStatus = cacheItem.state;

								//Ensure the item's status is consistent
								if (downloadEnabled && (cacheStatus == CacheItem.CacheState.QUEUED)) {
									//Restart downloading, if this track can be downloaded
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrent)) {
									//Update items that should show as stopped
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}

							//Update the status of the current item to ensure it is always correct
							if (isSamePlaylist && isCurrent) {
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										// A current item that is neither playing nor paused keeps
										// its cache status, and needsUpdate is not set for it.
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(url, state);
								needsUpdate = true;
							}
						}
					}
				} else {
					//No audio service; only check the cached files

					//Iterate the playlist and check the status of every item
					int itemCount = playlist.size();

					// Without a service there is no current item, so only the cached and
					// DOWNLOADED reconciliation runs.
					for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);

						if (item != null) {
							String url = item.uri;

							if (activity.cacheService.hasEntry(url)) {
								//Item is cached; check that the file exists
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								needsUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// This branch has no effect: it only reads the cache service into a local that is
				// never used.
				AudioCacheService service = activity.cacheService;
			}

			return needsUpdate;
		}

		@Override
		protected final void onCancelled() {

		}


		@Override
		protected final void onPostExecute(Object result) {
			// Unboxing throws if doInBackground returned null, but doInBackground always returns a
			// Boolean.
			final Boolean needsUpdate = (Boolean) result;

			if (!isCancelled() && needsUpdate && (activity.recycler != null)) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/*
	 * MEMBER VARIABLES
	 */

	/** The breadcrumbs' color. */
	@SuppressWarnings("unused")
	private int toolbarColor;
	/** Used for menu items that can show toast messages. */
	@SuppressWarnings("FieldCanBeLocal")
	private Toast toast = null;

	//Toolbar theme colors
	/** Primary color, obtained from the toolbar theme. */
	private int primaryColor = 0xDFFFFFFF;

	/** Accent color, the primary color blended with the toolbar theme. */
	private int accentColor = 0xDFFFFFFF;

	/** String that indicates activity type for analytics. */
	protected static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";

	/** Service binding status. */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * Handle custom window color?
	 */
	private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

	/** Helper that decides whether the parent activity can be reached. */
	private static final AndromoActivity.ParentChecker PARENT_NAVIGATION_HELPER = new AndromoActivity.ParentChecker();

	/* AUDIO CLASS VARIABLES */

	/** Incoming intent's auto play track index. */
	private int autoPlayTrack = -1;
	/** Receiver for setting the ringtone/notification/alarm sound. */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Receiver for audio service broadcasts. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Track info scroll position, for when dialog is recreated. */
	int trackInfoScrollY;
	/** Track info title, for when dialog is recreated. */
	String trackInfoTitle;
	/** Track info album name, for when the dialog is recreated. */
	String trackInfoAlbum;
	/** Track info artist name, for when the dialog is recreated. */
	String trackInfoArtist;
	/** Track info year, for when the dialog is recreated. */
	String trackInfoYear;
	/** Track info shoutcast data, for when dialog is recreated. */
	String trackInfoShoutcast;
	/** Track info description text, for when the dialog is recreated. */
	String trackInfoDescription;
	/** The item whose track info is being retrieved. */
	AudioItem pendingItem;
	/** Receiver for playlist manager broadcasts. */
	private PlaylistManagerReceiver playlistReceiver;
	/** Handler for posting work to the UI thread. */
	private final Handler mainHandler = new Handler();
	/** Status message, in case the activity loses focus during playback. */
	private String statusText;
	/** The current source ID. */
	int sourceId = -1;
	/** Pending request code, used during activity result processing. */
	private int pendingRequestCode = -1;
	/** Last display rotation, or -1 if we've not determined it yet. */
	private int lastRotation = -1;

	/** Playlist. */
	private Playlist playlist;

	/** Pending cache data, cleared when the cache service disconnects. */
	private AudioCacheApi pendingCacheLoad;
	/** Service binding status. */
	private boolean cacheBound;
	/** Variable for holding a pending ringtone item position. */
	private int pendingRingtoneType = -1;
	/** Runtime bindings of components. */
	private AudioService audioService;

	private AudioCacheService cacheService;
	/** Background task for synchronising the cache. */
	private CacheSyncTask cacheTask;
	/** Local broadcast manager for registering the receivers. */
	private LocalBroadcastManager broadcastManager;

	/** Context menu options. */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/** Show share in the action bar. */
	private boolean shareInActionBar = true;

	/** Playback connection. */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs after bindService. It copies the service reference out of the binder and brings the
		// screen in line with the service.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updateSeekBarState();

			// A service that is already paused on this playlist starts the time blinking as soon
			// as the screen reconnects.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist counts as "not set up". In that case the
				// service is given our playlist with auto-play off, so nothing starts by
				// itself.
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						//Set the playlist to the AudioService's playlist so they match
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					//Make sure the audio service is initialised
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// An auto-play track from the launching intent takes priority over a pending
				// refresh. Both flags are cleared so playback starts only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else {
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}

			//Update the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}

	};
	/** Cache connection. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache file is selected first; mergeFile then folds the per-activity cache
			// file into it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Audio548980_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio548980.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending cache data belongs to this binding and is dropped when the service goes
			// away.
			pendingCacheLoad = null;
		}

	};

	/** Keeps track of visibility for the blinking runnable. */
	private boolean blinkVisible = false;
	/** Blinks the current time while playback is paused. */
	private Blinker blinkTask = new Blinker(new Runnable() {
		// Each tick flips visibility, so the current time blinks once every two ticks of the
		// Blinker.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/** Progress runnable, updates the seek bar every second while playing. */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// A position of -1 means the service has no position. The bar is set to -1 and
					// the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reschedules itself every 1000 ms only while playing. Pausing or
					// stopping ends the loop on its next tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/** The seek bar. */
	private SeekBar seekBar;
	/** The current position text view. */
	private TextView currentTimeView;
	/** The total time text view. */
	private TextView totalTimeView;
	/** The track title, displayed above the seek bar. */
	private TextView trackTitleView;
	/** True if we are currently showing the track info these member variables were created for. */
	boolean showingTrackInfo;
	/** The main content list. */
	protected RecyclerView recycler;
	/** The main content list layout manager. */
	protected LinearLayoutManager layoutManager;
	/** The refresh menu item. */
	private MenuItem refreshMenuItem;
	/** The play button. */
	private ImageButton playButton;
	/** The pause button. */
	private ImageButton pauseButton;
	/** Holds the pending metadata task, keep so we can cancel it if we have to. */
	TrackInfoTask metadataTask;
	/** URL whose metadata was last found to be bad. */
	volatile String lastBadHtml;
	/** Set if the playlist needs to be expanded. */
	private boolean playlistExpandable;
	/** Set if we have to start playing after the playlist loads. */
	private boolean pendingRefresh;
	/** Playlist player type. */
	private PlayerType streamType = PlayerType.STREAM;
	/** True if the refresh action is shown. */
	private boolean refreshNeeded;
	/** Track info displayed when we need to show the track info dialog again. */
	View trackInfoView;
	/** Set to TRUE if the system destroys and recreates the activity. */
	private boolean retainedInstance;
	/** Starts the progress animation when the action bar refresh button is ready. */
	private boolean refreshSpinning;


	/**
	 * Creates the display text for the specified audio item.
	 *
	 * @param item the audio item (track or stream).
	 *
	 * @return a string describing the item.
	 */
	private String describeItem(AudioItem item) {
		// Example: title "A", album "B", year "2" gives "A (B, 2)". A remote item then gets " "
		// plus its URL. An item with no title becomes just its URL, or "" if it has none.
		String itemDescription = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				//A track has a title, album, information, etc.
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					itemDescription = title + " (";

					if (hasAlbum) {
						itemDescription += album;

						if (hasArtist) {
							itemDescription += ", " + artist;
						}

						if (hasYear) {
							itemDescription += ", " + year;
						}
					} else if (hasArtist) {
						itemDescription += artist;

						if (hasYear) {
							itemDescription += ", " + year;
						}
					} else {
						if (hasYear) {
							itemDescription += year;
						}
					}

					itemDescription += ")";
				} else {
					//Only the title is known
					itemDescription = title;
				}

				//Remote items also get their URL appended
				if (item.isRemote()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}

					itemDescription += item.uri;
				}
			} else {
				//An item without a title is described by its URL
				String url = item.uri;

				if ((url != null) && (url.length() > 0)) {
					itemDescription = item.uri;
				}
			}
		}

		//Return the description
		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Called to prepare to set an item's ringtone or notification sound.
	 *
	 * @param type     the request code: 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param position the position of the item.
	 */
	private void prepareSetSound(int type, int position) {
		String message;

		//Save the pending request code and the item position.
		pendingRequestCode = type;
		pendingRingtoneType = position;

		//If permission to write to external storage has not yet been granted, request it
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								//Request the permission: pass in the original request code
								ActivityCompat.requestPermissions(Audio548980.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			//Permission granted. Set the ringtone, notification, or alarm sound.
			switch (type) {
				// The request codes map to sounds as 1 for ringtone, 2 for notification and 3 for
				// alarm. Any other code does nothing.
				case 1:
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			//Clear the pending request code and ringtone type
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the playlist.
	 *
	 * @param maxAgeInMillis the maximum age, in milliseconds, of the playlist, or 0 to force refresh.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		// The max age is passed through as given. onCreate uses 86400000 ms (24 hours) or 0 to
		// force a reload.
		Intent loadIntent = new Intent("com.prisalix.Audio548980.PlaylistManager.action.LOAD", null, this, Audio548980_PlaylistManager.class);
		loadIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548980_playlist.json");
		loadIntent.putExtra("com.prisalix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields from the item and the retrieved metadata.
	 *
	 * @param item the item whose info is shown.
	 * @param info the metadata, or the empty metadata if none was found.
	 */
	private void setTrackInfoFields(AudioItem item, TrackMetadata info) {
		String shoutcast;

		// The empty TrackMetadata is compared by identity, so only the shared empty instance skips
		// the listener statistics.
		if ((info != null) && (info != TrackMetadata.empty())) {
			String separator = System.getProperty("line.separator");

			// Example: title "T" with description "D" becomes "T", two line separators, then "D".
			trackInfoTitle = (info.getSongTitle().length() > 0)
					? item.title + separator + separator + info.getSongTitle()
					: item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
					getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
					getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so the dialog hides those sections for
		// a stream, whose tags are never read.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The track-info helpers. A screen that extends this one hands its own helpers here.

	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audio548980MetadataListener(this, item);
	}

	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio548980TrackInfoCallback(this, item);
	}

	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio548980ShowInfoRunnable(this, item);
	}

	Runnable newTrackInfoFailure() {
		return new Audio548980ErrorRunnable(this);
	}

	/** The track-info task is done with. */
	void clearTrackInfoTask() {
		metadataTask = null;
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
	 * Shows the track info dialog using data from the item and info.
	 *
	 * @param item the item whose info is shown.
	 * @param info the metadata to show.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		//All done fetching metadata
		metadataTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog (3) is removed before the info dialog (2) is shown, so
					// the two never appear together.
					Audio548980.this.removeDialog(3);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio548980.this.showDialog(2);
					// The result of this call is discarded.
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle indicator to the specified mode.
	 *
	 * @param mode the shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			int color;

			// SHUFFLE keeps the current icon and only gets the primary tint. An unknown mode falls
			// back to the plain icon with the accent tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode to the specified value.
	 *
	 * @param mode         the new shuffle mode.
	 * @param toastMessage if valid, the message to toast to the user.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist audioServicePlaylist = null;

		//Set the shuffle mode in the playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Switching to SHUFFLE reshuffles our playlist immediately. Switching to SEQUENTIAL
			// does not restore the order here.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		//Set the same mode on the audio service
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;

			//Shuffle the audio service's playlist unless it has the same tracks as ours
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;

				if (playlist != null) {
					// If the service's playlist has the same tracks as ours, it is not shuffled a
					// second time.
					shuffle = !audioServicePlaylist.hasSameOrder(playlist);
				}

				if (shuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		//Update the shuffle mode indicator
		updateShuffleIndicator(mode);
		//Save the current shuffle mode
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// The mode is saved as its enum name, which loadSavedShuffleMode reads back with
				// valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		//Display the toast message, if valid
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the repeat indicator to the specified mode.
	 *
	 * @param mode the repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iconImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (iconImageView != null) {
			int color;

			switch (mode) {
				case OFF:
					iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;

				case ONE_TRACK:
					iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// ALL_TRACKS sets a plain theme color filter first, but the SRC_IN filter
					// applied after the switch replaces it.
					iconImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat state to the specified mode.
	 *
	 * @param mode         the new repeat mode.
	 * @param toastMessage if valid, the message to toast to the user.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		//Set the mode in the audio service, if it is active
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		//Update the repeat mode indicator
		updateRepeatIndicator(mode);
		//Save the current repeat mode
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		//Display the toast message, if valid
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows a confirmation dialog with the given message.
	 *
	 * @param message        the message to show.
	 * @param clickListener  called when a button is pressed.
	 * @param cancelListener called when the dialog is cancelled.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The builder methods have one- and two-letter names, so this line is only known to show a
		// confirmation dialog built from the message and the two listeners. The same click
		// listener is passed twice, once per button, and it tells the buttons apart by the "which"
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button while playing this playlist, otherwise the play button.
	 *
	 * @param isPlaying true if the audio service is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service is playing this playlist. Playback of any
		// other playlist shows play.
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

	/**
	 * @return TRUE if the cached file exists on disk.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		// A null or empty file name counts as missing, and so does a file name checked while the
		// cache service is unbound.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * @return TRUE if the URL is not the one whose metadata was last found to be bad.
	 */
	private boolean isNewHtml(String url) {
		// A null URL always counts as not new, so it is never fetched.
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Shows a dialog box asking the user for permission before opening the settings
	 * app to allow the user to grant it. The user may cancel the dialog to abort the permission
	 * request.
	 *
	 * @param requestCode the initial request code, which for this activity is a sound type.
	 * @param position    the position of the item.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		//Save the pending request code and item position
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						//Open the Modify System Settings page
						Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Request code 50 is what onActivityResult checks for to resume the
						// pending sound request.
						intent.setData(Uri.parse("package:com.prisalix"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						//Clear the pending request code and ringtone type
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//Clear the pending request code and ringtone type
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track if the service is
	 * playing the same playlist.
	 *
	 * @param newPlaylist the new playlist.
	 */
	private void copyPlaylistToAudioService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();

				// When the service's playlist already equals the local one, the new playlist is
				// handed over without carrying the track position across.
				if (!audioServicePlaylist.matches(playlist)) {
					// A service playing a different playlist keeps it; the new playlist is not
					// pushed.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = audioServicePlaylist.getCurrentIndex();

					// If the service's index does not point at its current item, the item is
					// located in the new playlist, first by identity and then by URL. An index
					// that cannot be resolved leaves the new playlist's own index unchanged.
					if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Shows the toast message passed in.
	 *
	 * @param message the toast message to show.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				// One Toast is reused, so a new message replaces the one showing instead of
				// queueing behind it.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the total time string for the time view.
	 *
	 * @param text the text to display.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Applies the primary color, or the toolbar theme's color if -1, to the music controls.
	 */
	private void applyThemeColors(int newPrimaryColor) {
		final TextView trackTitleTextView;
		final TextView currentTimeTextView;
		final ImageView prevImageView;
		final ImageView nextImageView;
		final ImageView indicatorShuffle;
		final ImageView indicatorRepeat;
		final TextView totalTimeTextView;
		final ImageView playImageView;
		final ImageView pauseImageView;

		// A color of -1 means "use the toolbar theme". If that theme is missing, the previous
		// primary color stays.
		if (newPrimaryColor == -1) {
			//Get the primary color from the toolbar theme
			int colorRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (colorRef != 0) {
				newPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorRef));
				primaryColor = newPrimaryColor;
			}
		} else {
			primaryColor = newPrimaryColor;
		}

		//Default the accent color to the primary color
		accentColor = primaryColor;
		//Try to blend the primary color with the toolbar theme
		int colorRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (colorRef != 0) {
			// The accent is the primary color blended with the toolbar theme. With no theme it
			// equals the primary color.
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorRef), primaryColor);
		}

		playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		trackTitleTextView = (TextView) findViewById(R.id.track_title);

		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(primaryColor);
		}

		currentTimeTextView = (TextView) findViewById(R.id.time_current);

		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		//Previous button
		prevImageView = (ImageView) findViewById(R.id.prev);

		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		//Next button
		nextImageView = (ImageView) findViewById(R.id.next);

		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		//Shuffle icon
		indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		//Repeat icon
		indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		//Total track time
		totalTimeTextView = (TextView) findViewById(R.id.time_total);

		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * Sets the item at the tapped position as a ringtone, notification sound, or alarm sound.
	 *
	 * @param position  the position of the audio item in the playlist.
	 * @param soundType the type of sound to set, one of {@link RingtoneManager#TYPE_RINGTONE},
	 *                  {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}.
	 *
	 * @see #getSoundTypeName(int)
	 * @see #prepareSetSound(int, int)
	 */
	private void setRingtoneForItem(int position, int soundType) {
		AudioItem item;

		//Bail out if the external storage directory is not mounted
		if (!isExternalStorageMounted()) {
			String sound = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

			Toast.makeText(this, sound, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

			if (item != null) {
				// Live streams cannot become sounds, and devices without telephony cannot set a
				// ringtone. Notification and alarm sounds are still allowed on them.
				if (item.type.isLiveStream()) {
					String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
					//Warn the user that WiFi devices cannot set a ringtone.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent;

					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.prisalix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.prisalix.SetRingtoneService.RINGTONE_TYPE", soundType);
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
	 * Sets the current time for the time view.
	 *
	 * @param text the text to display.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays the track at trackIndex position in the adapter.
	 *
	 * @param trackIndex the index of the track to play.
	 */
	private void playTrackAt(int trackIndex) {
		AudioItem item;

		//Always set the current position in the local copy of the playlist
		if (playlist != null) {
			// The local index moves even when no adapter or service is available, so the selection
			// still follows the tap.
			playlist.setCurrentIndex(trackIndex);
		}

		//Get the AudioItem from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

		if (adapter != null) {
			// The item is fetched from the adapter, not from the playlist, so the index must match
			// the adapter's rows.
			item = (AudioItem) adapter.getItem(trackIndex);
		} else {
			item = null;
		}

		if ((item != null) && (audioService != null)) {
			//Copy the playlist to the audio service
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			// Auto-play is turned off, and the TRACK_INDEX start command then starts the
			// chosen track.
			audioService.setAutoPlay(false);
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.prisalix.extra.TRACK_INDEX", trackIndex);
			//And start playing it
			startService(audioServiceIntent);
			//Remove the title view so it will be looked up again
			trackTitleView = null;

			// If the service is not bound yet, binding here lets onServiceConnected update the
			// seek bar. Otherwise it is updated now.
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	/**
	 * Sets the current time for the time view.
	 *
	 * @return the event name used for analytics.
	 */
	private static String broadcastEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * @return the type name of a sound type, one of {@link RingtoneManager#TYPE_RINGTONE},
	 * {@link RingtoneManager#TYPE_NOTIFICATION}, or {@link RingtoneManager#TYPE_ALARM}.
	 *
	 * @see #setRingtoneForItem(int, int)
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(nameId);
	}

	/**
	 * Sets the track title text and remembers it as the status text.
	 *
	 * @param newTitle the new title.
	 */
	private void setTrackTitle(String newTitle) {
		// The status text is set even when no title view exists, so it survives into
		// onSaveInstanceState.
		statusText = newTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Starts the playlist manager service to expand the playlist.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent("com.prisalix.Audio548980.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548980_PlaylistManager.class);
		Playlist.PlaylistExpander builder;

		builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio548980/playlist_34";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// An empty playlist shell with the current modes is published to the manager before the
		// service starts. The manager fills it from the resource arrays.
		Audio548980_PlaylistManager.setCurrentPlaylist(builder.build());
		//Add data items
		expanderIntent.putExtra("com.prisalix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548980_track_files);
		expanderIntent.putExtra("com.prisalix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548980_track_titles);
		expanderIntent.putExtra("com.prisalix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548980_track_descriptions);
		expanderIntent.putExtra("com.prisalix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548980_track_types);
		//Where to save the expanded playlist, and auto-save it after expanding
		expanderIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548980_playlist.json");
		expanderIntent.putExtra("com.prisalix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		//Start the service to expand the playlist
		startService(expanderIntent);
		//Start the refresh animation to indicate the playlist is loading
		startRefreshAnimation();
	}

	/**
	 * Refreshes the playlist's recycler view with the playlist, and starts a pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548980));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		//Restore the previous list position
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				//Play the requested track
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				//Clear the property so it will not be used again
				autoPlayTrack = -1;
			} else {
				// With no auto-play and no pending refresh, pendingRefresh stays false and the
				// method returns early.
				if (!pendingRefresh) {
					return;
				}

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * @return the audio preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.prisalix.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * @return the current repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		repeatMode = loadSavedRepeatMode();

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
	 * @return the current shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = loadSavedShuffleMode();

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
	 * @return the repeat mode saved in the shared preferences, or OFF if there is no saved mode.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();

		// With preferences present this never returns null, so the playlist and service fallbacks
		// in getRepeatMode are not reached. valueOf throws on a saved name that is not a
		// RepeatMode.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * @return the shuffle mode saved in the shared preferences, or SEQUENTIAL if there is no
	 * saved mode.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();

		// With preferences present this never returns null. valueOf throws on a saved name that is
		// not a ShuffleMode.
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Restores the list position from preferences.
	 */
	private void restoreListPosition() {
		// These are the activity's own preferences, kept separate from the shared audio
		// preferences that store the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Saves the list position to preferences.
	 */
	private void saveListPosition() {
		int listRow;

		if (layoutManager != null) {
			listRow = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, position 0 is saved.
			if (listRow == RecyclerView.NO_POSITION) {
				listRow = 0;
			}

			SharedPreferences prefs;

			prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listRow);

					//Save the player state and current track as well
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
	 * @return TRUE if the audio service is playing the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime write-settings permission exists, so it is treated as
		// granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * @return TRUE if the device can make a voice phone call.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Without a TelephonyManager the device is treated as phone-capable.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Starts the refresh menu animation, or remembers to start it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// This support view helper has a one-letter name, so only its pairing can be stated: b
			// is called here, and a is called when the animation stops. When the menu item does
			// not exist yet, a flag is kept and onCreateOptionsMenu starts the animation later.
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Stops the refresh menu animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Enables/disables the seek bar and updates the state based on the audio service's state. If
	 * the audio service is not playing this playlist, it will just disable the seek bar.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When another playlist is playing or no service exists, the seek bar is disabled and
			// every field shows the idle state.
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				//Disable the seek bar, reset to zero, and show play for the pause indicator
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				//Set the current and total playback times to 0:00
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				//Set a generic track status message
				setTrackTitle(getString(R.string.no_track));
				//Stop track blinking
				stopTrackBlinking();
				//Update the playlist
				RecyclerView.Adapter adapter = recycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					String currentTime;
					String totalTime;
					int position;
					int duration;

					// The maximum is the duration in the same units the service reports positions
					// in.
					seekBar.setMax(audioService.getDuration());

					//Set the track title if there is none yet
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					//Set the current and total playback times
					position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					duration = audioService.getDuration();
					totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(totalTime);

					// This starts the progressRunnable loop. Calling it again adds another chain
					// of callbacks alongside any that are still pending.
					if (audioService.isPlaying()) {
						//Start the progress updates
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					//Reset the progress bar if there is no current track
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist. Changes made by code
						// just move the bar.
						if (fromUser && (audioService != null)) {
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
			}
		}
	}

	/**
	 * Asks the playlist manager to save the playlist to a file.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.prisalix.Audio548980.PlaylistManager.action.SAVE", null, this, Audio548980_PlaylistManager.class);

		managerIntent.putExtra("com.prisalix.PlaylistManager.extra.FILENAME", "Audio548980_playlist.json");
		Audio548980_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Stops blinking the current time and shows it again.
	 */
	private void stopTrackBlinking() {
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return HANDLE_CUSTOM_WINDOW_COLOR;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548980_activity_title);
	}

	/**
	 * @return the activity type for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE_FOR_ANALYTICS;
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
		return PARENT_NAVIGATION_HELPER.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/* L I F E  C Y C L E  M E T H O D S */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				//The permission was granted; continue setting the sound
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					prepareSetSound(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						Intent playIntent;

						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						//Start the audio service
						playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play resumes at the playlist's current index, or at 0 when there is no
						// playlist.
						playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						//Analytics
						broadcastEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						Intent intent;

						//Tell the audio service to go to the previous track
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						// When the service is not on this playlist, prev and next only move the
						// local selection without playing.
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recycler.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent;

						//Tell the audio service to go to the next track
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recycler.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						//Shuffling is off; turn it on
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						//Shuffling is on; turn it off
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode;
					//Get the current repeat mode and switch to the next one
					repeatMode = getRepeatMode();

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

						default:
							break;
					}
					break;
				}

				default:
					break;
			}
		}
	}

	/* C O N T E X T  M E N U  C A L L B A C K  M E T H O D S */

	/**
	 * Called when a context menu item is selected.
	 *
	 * @param item - a {@link MenuItem} representing the selected item.
	 *
	 * @return true if the item was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item ID carries the list position, set in onCreateItemContextMenu, and the group ID
		// carries the command.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					//Set as ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							prepareSetSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					//Set as notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							prepareSetSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					//Set as alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							prepareSetSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4:
					//Share
					if (shareAllowed) {
						Intent intent = null;

						if (this.playlist != null) {
							AudioItem item2 = playlist.getItem(position);

							if (item2 != null) {
								String itemText = describeItem(item2);

								//Use the source name if there is no text
								if (itemText.length() == 0) {
									// The listening_to format never returns an empty string, so
									// this branch only runs if the resource yields empty text.
									itemText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, itemText);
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

				case 6: //Track info
					if (this.playlist != null) {
						AudioItem item3 = playlist.getItem(position);

						if (item3 != null) {
							//Show the dialog box
							pendingItem = item3;
							showDialog(3);
						}
					}
					break;

				case 11: //Download, then play
					if (this.playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							// Separate unique request codes keep the two PendingIntents from
							// matching each other or being overwritten.
							int playIntentCode = IdGenerator.next();
							String title = item2.title;
							Intent playIntent = new Intent("com.prisalix.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("com.prisalix.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("com.prisalix.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.prisalix.extra.PLAYLIST_MANAGER_PREFIX", Audio548980_PlaylistManager.getPrefix());

							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.prisalix.extra.TITLE", title);
							}
							Intent loadIntent = Audio548980_PlaylistManager.createLoadIntent(this, "Audio548980_playlist.json");
							// The service gets a PendingIntent that can reload the playlist file,
							// so it can play after a download even without this activity.
							playIntent.putExtra("com.prisalix.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, playIntentCode, playIntent, 0);

							if (pendingPlayIntent != null) {
								//Download the track and play it afterwards
								if (cacheService != null) {
									// With the cache service unbound, the same download-then-play
									// request is sent as a start intent instead.
									cacheService.download(item2.uri, false, true, pendingPlayIntent);
								} else {
									Intent cacheIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
									cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(cacheIntent);
								}
								//Analytics
								broadcastEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: //Download
					if (this.playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.prisalix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.prisalix.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								cacheService.downloadFile(item2.uri);
							}
						}
					}
					break;

				case 13: //Cancel download
					if ((this.playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null) {
							//Cancel the download
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;

				case 14:
				case 15: //Play
					playTrackAt(position);
					//Analytics
					broadcastEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: //Pause
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17: //Stop
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 18: //Reset
					if ((audioService != null) && (playlist != null)) {
						boolean updated = false;

						// The position is reset to 0 in the cache in both cases. The service seeks
						// to 0 only when this playlist is the one loaded.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress2(playlist.getItemUri(position), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							//Reset the progress in the cache
							cacheService.setProgress2(playlist.getItemUri(position), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = recycler.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: //Remove from cache
					if (this.playlist != null) {
						AudioItem item2 = playlist.getItem(position);

						if (item2 != null) {
							if (cacheService == null) {
								Intent cacheIntent = new Intent("com.prisalix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.prisalix.extra.FROM_URI", item2.uri);
								startService(cacheIntent);
							} else {
								cacheService.deleteCachedFile(item2.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when a list item is clicked. This will start playback of the selected track.
	 *
	 * @param position - the position of the selected item.
	 *
	 * @see AudioService
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		//Analytics
		broadcastEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				//Show the track details command
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			//Allow setting as a ringtone, notification sound, or alarm sound
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Called as part of the activity creation process.
	 *
	 * @param savedInstanceState - If the activity is being re-initialised after previously being
	 *                           shut down then this Bundle contains the data it most recently supplied in
	 *                           {@link #onSaveInstanceState(Bundle)}. <b>Note: Otherwise it is null.</b>
	 *
	 * @see #onStart()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		//Set the toolbar title
		setToolbarTitle(R.string.Audio548980_activity_title);

		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's ID, so the inflated layout keeps the ID R.id.music_controls
			// that onToolbarSwatchReady looks up.
			controlsViewStub.setInflatedId(ViewStub.NO_ID);

			if (controlsViewStub.inflate() == null) {
				controlsViewStub.setVisibility(View.GONE);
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
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		//Initialise the views
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		//Get the source ID
		if (sourceId == -1) {
			sourceId = AppUtils.getAppNameId(this);
		}
		boolean isDataInitialised;

		if (savedInstanceState != null) {
			// The flag starts true when track info was showing or pending, which forces a fresh
			// playlist load.
			isDataInitialised = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isDataInitialised;
			//URL that last produced bad metadata
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			//Get the pending item
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				isDataInitialised = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isDataInitialised = false;
		}
		//Get the incoming intent and playlist information
		intent = getIntent();

		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		//Don't load if the playlist manager is already loading it
		if (!Audio548980_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio548980_track_types, R.array.Audio548980_track_files);

			if (playlistExpandable) {
				//Show the refresh action and load the playlist
				refreshNeeded = true;
				//Force a reload when the track info dialog is showing or pending
				boolean maySkipUpdate = !showingTrackInfo && !isDataInitialised;
				// 86400000 ms is 24 hours. 0 forces a reload while track info is showing or
				// pending.
				long maxAgeInMillis = (maySkipUpdate) ? 86400000L : 0L;
				loadPlaylist(maxAgeInMillis);
			} else {
				//Build the playlist in this thread
				Playlist.PlaylistExpander builder;
				Playlist.PlaylistExpander tracksBuilder;

				builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio548980/playlist_34";
				tracksBuilder = builder.addTracks(this, R.array.Audio548980_track_files, R.array.Audio548980_track_titles, R.array.Audio548980_track_descriptions, R.array.Audio548980_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				//Display the playlist in the UI
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Without saved state the expandable flags are worked out here, because the load
				// branch above was skipped.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548980_track_types, R.array.Audio548980_track_files);
			}

			if (Audio548980_PlaylistManager.isExpanding(this)) {
				//It's still expanding; show the refresh animation
				startRefreshAnimation();
			}
		}
		//Control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//Load the banner ad into the content ad layout
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		//Initialise the last rotation property
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Creates the track info dialog (2) and the "getting track info" progress dialog (3).
	 *
	 * @param id The dialog ID.
	 *
	 * @return The dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						a().
						a(trackInfoView).
						a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;

			case 3:
				ProgressDialog progressDialog;
				// One ProgressDialog is both the returned dialog and the one that is configured.
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						//Cancel the metadata task
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				//Delegate to the base activity
				dialog = super.onCreateDialog(id);
				break;
		}
		//Return the finished dialog
		return dialog;
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu The options menu in which you place your items.
	 *
	 * @return true for the menu to be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		//Show share in the action bar, if necessary, otherwise remove it entirely
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// This repeats the check and call of the enclosing block, so this block's only new
				// effect is the icon.
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		//Keep the refresh command only if it is needed
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			//Start the progress animation
			if (refreshSpinning) {
				// The animation starts once the menu item exists if a start was requested before
				// it did.
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		//Load the banner ad into the content ad layout
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (blinkTask != null) {
			blinkTask.stop();
		}
		//Cancel and release the metadata update task
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		//Clear the service binding
		audioService = null;
		//Continue with the destroy cycle
		super.onDestroy();
	}

	/**
	 * Handles the options menu items.
	 *
	 * @param item The menu item that was selected.
	 *
	 * @return true if the item was handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				//Save the list position
				saveListPosition();
				//Re-expand the playlist
				expandPlaylist();
				//Analytics
				broadcastEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.share: {
				String itemText = "";
				String title;
				Intent intent;

				//Get playing track info
				if ((audioService != null) && audioService.hasTrack()) {
					title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						itemText = getString(R.string.listening_to, title);
					}
					//Append the URL of a remote item
					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isRemote()) {
						if (itemText.length() > 0) {
							itemText += " ";
						}

						itemText += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					itemText = describeItem(playlist.getCurrentItem());
				}

				//Use the source name if there is no text
				if (itemText.length() == 0) {
					itemText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, itemText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				// The shuffle items leave handled false, so the superclass also receives them
				// after the mode has been set.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.stop:
				//Stop the audio service, if it is playing
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		//Save the list position
		saveListPosition();
		// onPause clears the retained flag, and onRetainCustomNonConfigurationInstance sets it
		// again during a configuration change.
		retainedInstance = false;
	}

	/**
	 * Prepares the track info dialog (2) or starts fetching the metadata for the progress
	 * dialog (3).
	 *
	 * @param id     the dialog id
	 * @param dialog Existing {@link Dialog} to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		//Delegate to the base activity
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: //Track info
				// Only a dialog that was requested through showTrackInfo is filled; a dialog
				// brought back by the system keeps its old text.
				if (showingTrackInfo && (trackInfoView != null)) {
					//Show the track title
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					//Show the artist, or hide if none exists
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

					//Show the album, or hide if none exists
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

					//Show the year of production, or hide if none exists
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

					//Show the shoutcast data, or hide if none exists
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

					//Show the description, or hide if none exists
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							//Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the content
								// height is known.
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
				}
				break;

			case 3: //"Getting track info" progress dialog
				final AudioItem item = pendingItem;

				if (item != null) {
					if (item.type.isLiveStream()) {
						//Fetch the stream metadata unless it was found bad last time
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							MetadataFetchTask downloader = new MetadataFetchTask(newMetadataListener(item));

							metadataTask = downloader;
							downloader.execute(item.uri);
						} else {
							//Show the dialog box with empty data
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback callback = newTrackInfoCallback(item);

						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);

							metadataTask = assetTask;
							try {
								String itemUrl = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// Local assets are opened relative to the playlist folder when one
								// is set. Example: folder "a" and url "b.mp3" give "a/b.mp3".
								String assetFileName = ((folder != null) && !"".equals(folder)) ? folder + "/" + itemUrl : itemUrl;

								assetTask.execute(getAssets().openFd(assetFileName));
							} catch (IOException e) {
								e.printStackTrace();
								//Clear the task and current item
								metadataTask = null;
								pendingItem = null;

								// The empty info is posted, so the progress dialog finishes
								// preparing before it is removed.
								if (mainHandler != null) {
									mainHandler.post(newTrackInfoFallback(item));
								}
							}
						} else {
							StreamInfoTask localTask = new StreamInfoTask(callback);

							metadataTask = localTask;
							localTask.execute(item.uri);
						}
					}
				} else {
					// If no item is pending, for example after a restore without one, the empty
					// progress dialog is taken down and the failure is told.
					if (mainHandler != null) {
						mainHandler.post(newTrackInfoFailure());
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Checks the current shuffle and repeat modes in the options menu.
	 *
	 * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
	 *
	 * @return true for the menu to be displayed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		SubMenu subMenu;

		// The shuffle_mode item
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			// The submenu shuffle_mode
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Get the current shuffle mode
				shuffleMode = getShuffleMode();
				// Set the shuffle mode option
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// The repeat_mode item
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			// The submenu repeat_mode
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Get the current repeat mode
				repeatMode = getRepeatMode();
				// Set the item to the current repeat mode
				int mode = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						mode = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						mode = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						//NOP
						break;
				}
				item = subMenu.findItem(mode);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues setting the ringtone, notification sound, or alarm sound once the storage
	 * permission was granted.
	 *
	 * @param requestCode  the original request code.
	 * @param permissions  the permissions requested.
	 * @param grantResults the permission results.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					//Permission was granted; set the ringtone
					setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					//Permission was granted; set the notification sound
					setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					//Permission was granted; set the alarm sound
					setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after any result, granted or denied.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			//Refresh the ads
			AdHelper.refresh();
			PlaylistStatus status;

			//Re-expand or reload the playlist depending on its last status
			status = Audio548980_PlaylistManager.readStatus(this);

			// The manager's saved status decides the next step: EXPANDED expands again, SAVED
			// reloads with a 24-hour max age, and any other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		//Flag that the instance is being retained
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the refresh state, and the status text.
	 *
	 * @param savedInstanceState {@link Bundle} in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		//Save the item whose track info is being retrieved
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		//Save whether the track info dialog is showing
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		//Save the position of the scroll view
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView;

			scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		//Save the track info strings
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		//Restart the progress animation
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		//Refresh action state
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		//Playlist is expandable
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		//Status text, if it exists
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		IntentFilter intentFilter;

		super.onStart();
		//Set the streaming player type
		streamType = PodcastPreferences.getPlayerType(this);

		// serviceBinding guards against binding twice when onStart runs before the connection
		// callback.
		if (!serviceConnected && !serviceBinding) {
			//Start and bind to the audio service
			serviceBinding = true;
			Intent intent = new Intent("com.prisalix.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prisalix.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		//Register a receiver for audio service broadcasts
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter("com.prisalix.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.prisalix.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.prisalix.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.prisalix.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		//Register a receiver for setting ringtones/notification/alarm sounds
		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.prisalix.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.prisalix.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		//Register a receiver for playlist manager notifications
		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prisalix.Audio548980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prisalix.Audio548980.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		//Update the track title, seekbar, and player state
		updateSeekBarState();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Saves the playlist, unbinds the audio service, and unregisters the broadcast receivers.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio548980_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		//Cancel the cache synchronisation
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		//Unbind the audio service, if it exists
		if (serviceConnected) {
			// Unbinding happens only after a connection. A bind that is still pending stays bound,
			// and serviceBinding stays set.
			unbindService(playbackConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		//Unregister the broadcast receiver for audio service updates
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		//Unregister the receiver for ringtone updates
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		//Unregister the receiver for playlist status updates
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		//Clean up the views
		trackTitleView = null;
		// Views are dropped here and looked up again later, because the layout can be recreated
		// before the next onStart.
		seekBar = null;
		//Stop the refresh menu animation
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int lightVibrantColor) {
		LinearLayout musicControlsLayout;

		//Set the music controls background to the dark muted color
		if (darkMutedColor != -1) {
			// A color of -1 means no swatch color, so the music controls keep their background.
			toolbarColor = darkMutedColor;
			musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		//Use the light vibrant color as the primary color
		applyThemeColors(lightVibrantColor);
	}

	/**
	 * Sets the activity's content to the inflated layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
