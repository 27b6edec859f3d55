package com.prisalix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset tracks from the playlist's asset
 * folder, a track the audio cache holds from its cached file, other remote files and live streams
 * by their url. The screens bind it (START), hand it their
 * playlist with setPlaylist and send it the play, pause, stop, next and previous actions; it tells
 * them what happens through local broadcasts. When a track ends it moves on under the playlist's
 * repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    private static final String ACTION_PLAY = "com.prisalix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.prisalix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.prisalix.audio.action.STOP";
    private static final String ACTION_NEXT = "com.prisalix.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.prisalix.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.prisalix.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.prisalix.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.prisalix.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.prisalix.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.prisalix.extra.TITLE";
    private static final String EXTRA_STATE = "com.prisalix.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.prisalix.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.prisalix.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.prisalix.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.prisalix.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.prisalix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.prisalix.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.prisalix.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.prisalix.broadcast.ERROR";
    private static final String CACHE_FILE = "audio_cache.dat";

    /** A remote track that fails is tried again this many times, RETRY_DELAY_MILLIS apart. */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 2000;

    /**
     * This is the one live instance, set in onCreate and cleared in onDestroy. It is volatile
     * because playlist managers read it from worker threads.
     */
    private static volatile AudioService running;
    // The playlist of the last fresh load, for a PLAY that names a playlist the service does not hold.
    private static Playlist loadedPlaylist;

    /** Errors met in a row; the screens reset it when the user takes over. */
    public int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This replays whatever index is current when it fires. The -1 used when there is no playlist
     * is rejected by play.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            play(playlist != null ? playlist.getCurrentIndex() : -1);
        }
    };
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean prepared;
    // The current non-asset track comes over the network, not from its cached file.
    private boolean streaming;
    private PlayerType playerType = PlayerType.STREAM;
    // A PLAY that waits for its playlist to be loaded plays when it arrives, unless turned off.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** A playlist manager read a playlist file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // The class lock is needed because managers write this field on their threads while onPlay
        // reads it on the main thread.
        synchronized (AudioService.class) {
            loadedPlaylist = playlist;
        }
        handOver(playlist);
    }

    /** A playlist manager expanded the playlist again; an earlier load of it is out of date. */
    public static void onPlaylistExpanded(Playlist playlist) {
        synchronized (AudioService.class) {
            // The stored load is dropped only for the same playlist. A later PLAY naming it then
            // waits for a fresh hand-over.
            if (playlist != null && playlist.isSamePlaylist(loadedPlaylist)) {
                loadedPlaylist = null;
            }
        }
        handOver(playlist);
    }

    // Called from the managers' worker threads: the running service takes the playlist on the main thread.
    private static void handOver(final Playlist playlist) {
        // The field is read once, so the null check and the post use the same instance even if
        // onDestroy clears the field meanwhile.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(playlist);
                }
            });
        }
    }

    /**
     * Plays a playlist a PLAY waits for; otherwise a new copy of the playlist being played replaces
     * it when it holds the current track, which keeps playing.
     */
    private void adopt(Playlist newPlaylist) {
        // A waiting PLAY wins whatever is playing. autoPlay is cleared first, so a second
        // hand-over of the same playlist does not restart it.
        if (autoPlay && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(newPlaylist);
            play(pendingTrackIndex);
            return;
        }
        // The hand-over is ignored when nothing is held, when the copy already matches, or when it
        // is a different playlist.
        if (playlist == null || playlist.matches(newPlaylist) || !playlist.isSamePlaylist(newPlaylist)) {
            return;
        }
        // The current track is found again by uri, since indices can shift after an expansion. If
        // the new copy gives no valid index, the old playlist is kept.
        int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : newPlaylist.getCurrentIndex();
        if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
            // The new copy takes over the player state, so screens holding it read the same state.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        // Pending retries and hand-overs are dropped before release, so none of them runs against
        // a released player.
        handler.removeCallbacksAndMessages(null);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    /**
     * NEXT and PREVIOUS play only when the playlist actually moved. With START_NOT_STICKY the
     * system does not recreate a killed service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // The extra must be a PlayerType ordinal, and an out-of-range value throws. setState
            // sends the ordinal back the same way.
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist. A PLAY that names another playlist (PLAYLIST_ID), as the
     * cache service replays it after a download, takes the last loaded copy of it or sends its
     * PLAYLIST_LOAD_INTENT and plays once the playlist manager hands the playlist over.
     */
    private void onPlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Only a PLAY naming a playlist other than the held one goes through the stored load or a
        // wait. Without PLAYLIST_ID, the held playlist is used.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded;
            synchronized (AudioService.class) {
                loaded = loadedPlaylist;
            }
            if (loaded != null && playlistId.equals(loaded.id)) {
                setPlaylist(loaded);
            } else {
                waitForPlaylist(playlistId, intent);
                return;
            }
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // Only a prepared, matching track is kept as it is. A track still preparing, or a
        // different one, is loaded again from the start.
        if (prepared && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // The track is already loaded: a paused one goes on, a playing one is left alone.
            playlist.setCurrentIndex(index);
            currentItem = playlist.getItem(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index);
    }

    private void waitForPlaylist(String playlistId, Intent intent) {
        // Without TRACK_INDEX the wait plays track 0. Without a load intent, it waits for any
        // manager to hand the playlist over.
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
                // A cancelled load intent ends the wait. The error names the title, or the
                // playlist id when no title came.
                sendError(getString(R.string.error_unable_to_play_track, title != null ? title : playlistId));
            }
        }
    }

    private void play(int index) {
        // Any pending retry is dropped so it cannot replace the track chosen now.
        handler.removeCallbacks(retry);
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        prepared = false;
        // TRACK_CHANGED and the text go out before preparing, so screens update even when
        // preparing fails.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        setState(PlaybackState.Preparing);
        try {
            player.reset();
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // A null or empty folder means the uri is a path from the assets root. For
                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                asset.close();
            } else {
                AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
                // streaming is set only for non-asset tracks. With no registered cache, or when
                // the cache does not hold the track, it plays from its url.
                streaming = cache == null || !cache.isStored(currentItem.uri);
                player.setDataSource(streaming ? currentItem.uri : cache.getFilePath(currentItem.uri));
            }
            // This returns at once, and onPrepared or onError carries on from there.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Cannot play " + currentItem.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Playback starts only if the state is still Preparing when preparation finishes.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // COMPLETED lets the playlist apply repeat and shuffle. When it does not move on, playback
        // ends Stopped with no prepared track.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            prepared = false;
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // A remote track is tried again a few times; after that, or for an asset, playback stops with an error.
    private void fail() {
        prepared = false;
        player.reset();
        // With 3 retries 2000 ms apart, a remote track gets up to three more tries, about two
        // seconds apart, before the error shows. An asset track fails at once.
        if (currentItem != null && !currentItem.isAsset() && retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_unable_to_play_track, nowPlayingText));
    }

    private void pause() {
        // A pause while preparing is ignored, so that track still starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        // Stop also cancels a PLAY waiting for its playlist, even when nothing is playing.
        autoPlay = false;
        if (state != PlaybackState.Stopped) {
            player.reset();
            prepared = false;
            currentItem = null;
            setState(PlaybackState.Stopped);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state as well, so screens holding the same object read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        send(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service keeps this very object: index changes made by the screen are seen here. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared, so its duration and position mean something. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (prepared) {
            player.seekTo(milliseconds);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, milliseconds));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** false drops a PLAY that waits for its playlist, so it does not start by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
