/*
 * Connects Audio548943's track-info flow to this screen's own listener, callback and runnables
 * through the four factory methods. The track-info callback writes the six track fields and then
 * calls updateTrackInfo, which copies them into the dialog's fields, putting the genre in the year
 * slot and the location in the description, and resets the dialog's scroll. onPrepareDialog then
 * relabels the year heading as genre so it matches.
 */
package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio548943's playlist and shows track info through its own helpers
 * (Audioplayer_1613033510_7845104a57MetadataListener, Audioplayer_1613033510_7845104a57TrackInfoCallback, Audioplayer_1613033510_7845104a57ShowInfoRunnable and Audioplayer_1613033510_7845104a57ErrorRunnable).
 */
public class Audioplayer_1613033510_7845104a57 extends Audio548943 {
    // What the helpers fill in; updateTrackInfo hands them to the dialog's fields.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613033510_7845104a57_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613033510_7845104a57MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613033510_7845104a57TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613033510_7845104a57ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613033510_7845104a57ErrorRunnable(this);
    }

    /**
     * Callers must set the six track fields first; this copy is the only way they reach the
     * dialog, and a field never set is copied as null.
     */
    void updateTrackInfo() {
        trackInfoTitle = trackTitle;
        trackInfoArtist = trackArtist;
        trackInfoAlbum = trackAlbum;
        trackInfoYear = trackGenre;
        trackInfoShoutcast = trackComment;
        trackInfoDescription = trackLocation;
        resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only the track-info dialog gets the heading change, after the superclass's preparation
        // has run.
        if (id == TRACK_INFO_DIALOG) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
