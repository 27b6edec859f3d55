/*
 * Screen built on Audio548986 that sets its own toolbar title after the parent's onCreate and
 * supplies its own metadata listener, track-info callback, fallback runnable and failure runnable.
 * Each factory passes this activity to the object it creates, so all of them update this instance.
 */
package com.prisalix;

import android.os.Bundle;

/** Audio548986's screen and playlist, with its own title and its own track-info helpers. */
public class Audio548992 extends Audio548986 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio548992_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audio548992MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio548992TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio548992ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audio548992ErrorRunnable(this);
    }
}
