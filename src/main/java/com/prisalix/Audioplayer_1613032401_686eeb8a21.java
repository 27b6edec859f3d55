package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio548980's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613032401_686eeb8a21 extends Audio548980 {
    // What the helpers set for dialog 2.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    /**
     * trackGenre has no slot of its own. showTrackFields puts it in the year field.
     */
    String trackGenre;
    String trackComment;
    String trackDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613032401_686eeb8a21_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613032401_686eeb8a21MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613032401_686eeb8a21TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613032401_686eeb8a21ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613032401_686eeb8a21ErrorRunnable(this);
    }

    /** The helpers' fields go to the dialog's, the genre in the year's place; it shows from its top. */
    void showTrackFields() {
        trackInfoTitle = trackTitle;
        trackInfoArtist = trackArtist;
        trackInfoAlbum = trackAlbum;
        // The genre sits in the year slot. onPrepareDialog renames that heading to Genre to match.
        trackInfoYear = trackGenre;
        // Both helpers set trackComment to an empty string, so the shoutcast slot is blank here.
        trackInfoShoutcast = trackComment;
        trackInfoDescription = trackDescription;
        resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The literal 2 is the id both helpers pass to showDialog. Keep the three in step if any
        // changes.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
