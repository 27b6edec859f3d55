package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio548943's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613031977_84c417cb54 extends Audio548943 {
    // What the helpers set for dialog 2 beyond the base's own fields.
    String trackInfoGenre;
    String trackInfoComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613031977_84c417cb54_activity_title);
    }

    /**
     * Each factory returns a helper bound to this activity, and to the item where one is given.
     */
    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613031977_84c417cb54MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613031977_84c417cb54TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613031977_84c417cb54ResetRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613031977_84c417cb54ErrorToast(this);
    }

    /** The helpers' fields go to the dialog's, the genre in the year's place; it shows from its top. */
    static void updateTrackInfoFields(Audioplayer_1613031977_84c417cb54 activity) {
        // Only year and comment are copied. Title, artist, album and description stay as the
        // inherited fields hold them, so any helper that fills dialog 2 writes those directly.
        activity.trackInfoYear = activity.trackInfoGenre;
        activity.trackInfoShoutcast = activity.trackInfoComment;
        activity.resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The year heading is relabelled as genre after the base preparation, each time the track
        // info dialog is prepared.
        if (id == TRACK_INFO_DIALOG) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
