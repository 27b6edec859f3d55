/*
 * Keeps Audio548976's screen with its own toolbar title and hands out its own metadata listener,
 * track-info callback, fallback and failure runnables through the factory methods. The three
 * package methods are what those helpers call to clear the task, reset the scroll and clear the
 * item.
 */
package com.prisalix;

import android.os.Bundle;

/** Audio548976's screen and playlist, with its own title and its own track-info helpers. */
public class Audio549016 extends Audio548976 {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate.
        setToolbarTitle(R.string.Audio549016_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio549016MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549016TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio549016ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audio549016ErrorRunnable(this);
    }

    /**
     * Only calls clearTrackInfoTask.
     */
    void cancelTrackInfoThread() {
        clearTrackInfoTask();
    }

    /**
     * Only calls resetTrackInfoScroll; no menu is made here.
     */
    void createTrackInfoOptionsMenu() {
        resetTrackInfoScroll();
    }

    /**
     * Only calls clearTrackInfoItem; no dialog is touched here.
     */
    void updateTrackInfoDialog() {
        clearTrackInfoItem();
    }
}
