package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio548943's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613032262_58d398290d extends Audio548943 {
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
        setToolbarTitle(R.string.Audioplayer_1613032262_58d398290d_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613032262_58d398290dMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613032262_58d398290dTrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613032262_58d398290dShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613032262_58d398290dErrorRunnable(this);
    }

    /** The helpers' fields go to the dialog's, the genre in the year's place; it shows from its top. */
    void showTrackFields() {
        trackInfoTitle = trackTitle;
        trackInfoArtist = trackArtist;
        trackInfoAlbum = trackAlbum;
        // The genre sits in the year slot. onPrepareDialog renames that heading to Genre to match.
        trackInfoYear = trackGenre;
        // Both helpers set trackComment to an empty string, so the shoutcast slot is blank for
        // this player.
        trackInfoShoutcast = trackComment;
        trackInfoDescription = trackDescription;
        resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Relabels only the track info dialog, after the base has prepared it. Other dialogs keep
        // their labels.
        if (id == TRACK_INFO_DIALOG) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
