package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio548976's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613031894_e09a0c27f9 extends Audio548976 {
    // What the helpers set for dialog 2 beyond the base's own fields.
    String trackInfoGenre;
    String trackInfoNotes;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613031894_e09a0c27f9_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613031894_e09a0c27f9MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613031894_e09a0c27f9TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613031894_e09a0c27f9ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613031894_e09a0c27f9ErrorRunnable(this);
    }

    /** The helpers' fields go to the dialog's, the genre in the year's place; it shows from its top. */
    void showTrackFields() {
        // Only year and shoutcast are copied. The helpers write title, artist, album and
        // description into the inherited fields directly.
        trackInfoYear = trackInfoGenre;
        trackInfoShoutcast = trackInfoNotes;
        resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // 2 is the dialog the helpers open. Its year heading is relabelled as genre after the base
        // has prepared it, each time it is prepared.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
