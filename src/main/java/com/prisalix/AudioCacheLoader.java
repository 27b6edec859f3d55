package com.prisalix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file (FILENAME, app-private) into a new map, registers the map under that
 * name with AudioCacheService, then broadcasts LOADED; or FILE_NOT_FOUND or ERROR. Every broadcast
 * names the file and repeats MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // IntentService handles intents one at a time on a worker thread with this name.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.prisalix.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // The service takes the map from the registry when LOADED arrives.
            AudioCacheService.registerCache(fileName, map);
            result = "com.prisalix.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to get its own
            // result.
            result = "com.prisalix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            // Any other read failure, such as a truncated file or a bad header.
            result = "com.prisalix.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        // A receiver's filter must list the default category to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.prisalix.extra.FILENAME", fileName);
        // Passed through unchanged, false when absent, so the receiver decides on merging without
        // keeping the request.
        broadcast.putExtra("com.prisalix.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.prisalix.extra.MERGE_AND_DELETE", false));
        // A local broadcast, so only receivers in this app get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
