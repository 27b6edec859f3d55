package com.prisalix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private file, then
 * broadcasts SAVED, or CANCELLED when no map is registered under the name, or ERROR. Started as a
 * foreground service, so the save ends even when the app goes away.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service goes foreground on each start command, before the request is queued. Every start
     * reuses one notification id, so saves running back to back share a single notification.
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
        String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
        // The map is only looked up in the registry. When no map is registered under the name,
        // nothing is written and listeners get CANCELLED.
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result;
        if (map == null) {
            result = "com.prisalix.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.save(this, fileName);
                result = "com.prisalix.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // The broadcast carries FILENAME in every outcome, so a listener can tell which
                // file the result is for.
                result = "com.prisalix.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on the broadcast
        // has to be in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prisalix.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
