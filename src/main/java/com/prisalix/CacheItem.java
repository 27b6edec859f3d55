package com.prisalix;

/**
 * One entry of the audio cache, keyed elsewhere by the track's uri: the name of its file in the
 * cache folder, whether that file holds the whole track, the entry's state and the saved playback
 * position. Items handed out by the cache are copies.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared instance: every empty() call returns this same object, so its fields must never
     * be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    CacheItem() {
    }

    /**
     * Copies every field. They are primitives, an enum or a String, so the copy shares nothing
     * that can change.
     */
    CacheItem(CacheItem other) {
        cached = other.cached;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
