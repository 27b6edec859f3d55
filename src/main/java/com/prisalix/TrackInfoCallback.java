package com.prisalix;

/** Receives the tags read by an {@link AssetInfoTask} or a {@link StreamInfoTask}, on the main thread. */
public interface TrackInfoCallback {
    /** @param info the file's tags, or null when they could not be read. */
    void onTrackInfo(TrackInfo info);
}
