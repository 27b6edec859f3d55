/*
 * Takes Audio548994's screen, sets its own toolbar title and supplies its own metadata listener,
 * callback and runnables to the track-info flow. Its four package methods each forward to one step
 * of the screen: showTrackInfo, clearTrackInfoTask, resetTrackInfoScroll or clearTrackInfoItem.
 */
package com.prisalix;

import android.os.Bundle;

/** Audio548994's screen and playlist, with its own title and its own track-info helpers. */
public class Audio548984 extends Audio548994 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio548984_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548984MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548984TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio548984ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio548984ErrorRunnable(this);
    }

    void showTrackInfoForNPAudioItem(AudioItem item, TrackMetadata metadata) {
        showTrackInfo(item, metadata);
    }

    void closeCurrentTrackInfoDialog() {
        clearTrackInfoTask();
    }

    /**
     * Only resets the track-info scroll; no text is joined here.
     */
    void concatenateTitleAndDescription() {
        resetTrackInfoScroll();
    }

    void dismissPlaybackDialog() {
        clearTrackInfoItem();
    }
}
