package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio548989's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613032181_19e2f5e8b2 extends Audio548989 {
    // What the helpers set for dialog 2.
    String trackName;
    String trackArtist;
    String trackAlbum;
    /**
     * The info's own title tag, kept apart from trackName, which always holds the item's title.
     */
    String trackTitle;
    String trackYear;
    String trackDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613032181_19e2f5e8b2_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613032181_19e2f5e8b2MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613032181_19e2f5e8b2TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613032181_19e2f5e8b2ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613032181_19e2f5e8b2ErrorRunnable(this);
    }

    /** The helpers' fields go to the dialog's, the title tag in the year's place; it shows from its top. */
    void showTrackFields() {
        trackInfoTitle = trackName;
        trackInfoArtist = trackArtist;
        trackInfoAlbum = trackAlbum;
        // The title tag lands in the year slot, which is why onPrepareDialog renames that heading
        // to Title.
        trackInfoYear = trackTitle;
        trackInfoShoutcast = trackYear;
        // Both helpers set trackDuration from the item's description, so this slot is filled even
        // without info.
        trackInfoDescription = trackDuration;
        resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only dialog 2 is relabelled. This runs after the base has prepared the dialog, so the
        // label set here is applied last.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_title);
        }
    }
}
