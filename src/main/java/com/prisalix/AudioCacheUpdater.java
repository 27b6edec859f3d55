package com.prisalix;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, PATH) as downloaded in the cache file that asked for it
 * (AUDIO_CACHE_FILENAME), which may not be the service's current one: the file's map is taken
 * from the registry, else read from the file (or begun when there is none), then written back.
 * Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The service goes foreground on each start command, before the request is queued. It uses the
     * same notification id as the saver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the channel AudioCacheService makes.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prisalix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prisalix.extra.KEY");
        String path = intent.getStringExtra("com.prisalix.extra.PATH");
        Intent broadcast;
        try {
            // A registered map is changed in place, so the service's live copy and the file end up
            // alike. The file is read only when no map is registered under its name.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // When there is no file yet, a new map with the service's size limit is
                    // started. The save below creates the file.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // All three marks are set before one save writes them together.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);

            broadcast = new Intent("com.prisalix.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.prisalix.extra.PATH", path);
            broadcast.putExtra("com.prisalix.extra.AUTOPLAY", intent.getBooleanExtra("com.prisalix.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prisalix.extra.AUTOPLAY_INTENT");
            // AUTOPLAY_INTENT is passed on only when the request had one, so listeners must cope
            // with it being absent.
            if (autoplayIntent != null) {
                broadcast.putExtra("com.prisalix.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            broadcast = new Intent("com.prisalix.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prisalix.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
