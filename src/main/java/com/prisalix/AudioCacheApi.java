/*
 * Per-key cache state (progress, status, whether the file is stored, file name and path), plus
 * downloading, cancelling and deleting by source uri and choosing a cache file by name.
 */
package com.prisalix;

import android.app.PendingIntent;

/**
 * What the audio cache offers the screens that bind it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    void setProgress2(String key, int progress);

    /**
     * Sets both at once, where setProgress2 and setStatus each set one.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheState state);

    void setStatus(String key, CacheItem.CacheState state);

    boolean download(String fromUri, boolean overwriteIfExists, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isStored(String key);

    String getDirectory();

    String getFilePath(String key);

    String getFileName(String key);

    /**
     * Takes a file name, not a key.
     */
    void selectFile(String fileName);
}
