/*
 * Keeps Audio548976's screen and behaviour, but sets its own toolbar title and swaps in its own
 * listener, callback and runnables for the track-info flow. The four static methods give those
 * helper types a named way into steps of this screen: showing fetched metadata, clearing the
 * track-info task, resetting the track-info scroll and clearing the track-info item.
 */
package com.prisalix;

import android.os.Bundle;

/** Audio548976's screen and playlist, with its own title and its own track-info helpers. */
public class Audio548951 extends Audio548976 {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio548951_activity_title);
    }

    /**
     * Each factory returns this screen's own helper type, bound to this instance, so the helpers
     * write their results back into this screen's fields.
     */
    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548951MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548951TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio548951ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audio548951ErrorRunnable(this);
    }

    static void showTrackInfo(Audio548951 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void dismissLoadingDialog(Audio548951 activity) {
        activity.clearTrackInfoTask();
    }

    static void refreshTrackInfoViews(Audio548951 activity) {
        activity.resetTrackInfoScroll();
    }

    static void resetTrackInfoState(Audio548951 activity) {
        activity.clearTrackInfoItem();
    }
}
