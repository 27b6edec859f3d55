package com.prisalix;

/**
 * Told of every change to an entry of an audio cache map, with the entry's state after it.
 */
public interface StatusListener {
    /**
     * key is the entry's map key; the shown callers key entries by track URI.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
