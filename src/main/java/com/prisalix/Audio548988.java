/*
 * Screen built on Audio548996 that sets its own toolbar title after the parent's onCreate and
 * supplies its own objects for the track-info flow. Each factory override passes this activity to
 * the object it creates, so metadata, callback, fallback and error handling all act on this
 * instance. The four static methods each forward to one instance method on the activity they are
 * given.
 */
package com.prisalix;

import android.os.Bundle;

/** Audio548996's screen and playlist, with its own title and its own track-info helpers. */
public class Audio548988 extends Audio548996 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio548988_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548988MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548988TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audio548988ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio548988ErrorRunnable(this);
    }

    static void showTrackInfo(Audio548988 outer, AudioItem item, TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    static void resetTrackInfoState(Audio548988 outer) {
        outer.clearTrackInfo();
    }

    static void updateTrackInfoViews(Audio548988 outer) {
        outer.applyTrackInfo();
    }

    static void refreshTrackInfoPanel(Audio548988 outer) {
        outer.resetTrackInfo();
    }
}
