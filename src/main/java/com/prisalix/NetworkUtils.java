package com.prisalix;

import android.os.Environment;

/**
 * The gates of the audio cache. They take no Context: the cache folder is on external storage,
 * whose state is known without one, and the app has no setting that limits network use.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Cached copies can be used while the external storage that holds the cache folder is mounted. */
    public static boolean canUseCache() {
        // Only MEDIA_MOUNTED counts. Read-only storage and every other state do not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start when the network may be used and the cache folder can take the file. */
    public static boolean canDownload() {
        // isNetworkAllowed is always true, so this is false only when the storage is not mounted.
        return isNetworkAllowed() && canUseCache();
    }

    /**
     * Downloading (and deleting downloaded files) may go ahead. Nothing in the app limits network
     * use, so it always may; a connection that fails ends in the downloader's error.
     */
    public static boolean isNetworkAllowed() {
        return true;
    }
}
