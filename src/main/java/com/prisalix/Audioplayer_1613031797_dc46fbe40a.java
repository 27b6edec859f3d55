package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio548976's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613031797_dc46fbe40a extends Audio548976 {
    // What the helpers set for dialog 2.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613031797_dc46fbe40a_activity_title);
    }

    /**
     * Each factory binds a new helper to this activity and, where given, the item.
     */
    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613031797_dc46fbe40aMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613031797_dc46fbe40aTrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613031797_dc46fbe40aShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613031797_dc46fbe40aErrorRunnable(this);
    }

    /** The helpers' fields go to the dialog's, the genre in the year's place; it shows from its top. */
    void showTrackFields() {
        // All six dialog fields are overwritten on each call. A helper must set every track field
        // first, or values from an earlier track show.
        trackInfoTitle = trackTitle;
        trackInfoArtist = trackArtist;
        trackInfoAlbum = trackAlbum;
        trackInfoYear = trackGenre;
        trackInfoShoutcast = trackComment;
        trackInfoDescription = trackDescription;
        resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // 2 is the dialog the helpers open with showDialog. The heading is relabelled after the
        // base preparation, each time it is prepared.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
