/*
 * Connects Audio548943's track-info flow to this screen's helpers through the four factory
 * methods, and gives them thin forwarding methods into the inherited ones. clearTrackFields copies
 * this class's six fields into the dialog fields, with genre in the year slot and path as the
 * description, then calls resetTrackInfoScroll. onPrepareDialog renames the year heading to genre
 * to match that copy.
 */
package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio548943's playlist and shows track info through its own helpers
 * (TrackLoadCallback, TrackInfoDialogCallback, ShowTrackDialogTask, TrackInfoErrorToast).
 */
public class Audioplayer_1613032945_45d80a3da8 extends Audio548943 {
    // What the helpers fill in; clearTrackFields hands them to the dialog's fields.
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613032945_45d80a3da8_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new TrackInfoErrorToast(this);
    }

    /**
     * Passes both arguments unchanged to the inherited setTrackInfo.
     */
    void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        setTrackInfo(item, metadata);
    }

    void resetTrackState() {
        clearTrackInfoTask();
    }

    /**
     * Copies all six fields over the dialog's, genre into the year slot and path into the
     * description; a field never set is copied as null.
     */
    void clearTrackFields() {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = genre;
        trackInfoShoutcast = comment;
        trackInfoDescription = path;
        resetTrackInfoScroll();
    }

    void refreshTrackView() {
        clearTrackInfoItem();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only the track-info dialog gets the heading change, so its year row reads genre.
        if (id == TRACK_INFO_DIALOG) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
