/*
 * Connects Audio549010's track-info flow to this screen's helpers through the four factory methods
 * and static forwarders that take the activity as an argument. The track-info callback calls
 * clearTrackInfoTask, fills the six details fields, then calls updateDetailsView, which copies
 * them into the dialog's fields and calls readLasted, and finally resetDetailsDialog before
 * showDialog(2). onPrepareDialog renames the year heading of dialog 2 to genre, since the genre is
 * what lands in the year field.
 */
package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio549010's playlist and shows track info through its own helpers
 * (Audioplayer_1613033040_2245ea23acMetadataListener, Audioplayer_1613033040_2245ea23acTrackInfoCallback, Audioplayer_1613033040_2245ea23acShowInfoRunnable and Audioplayer_1613033040_2245ea23acErrorRunnable).
 */
public class Audioplayer_1613033040_2245ea23ac extends Audio549010 {
    // What the helpers fill in; updateDetailsView hands them to the dialog's fields.
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613033040_2245ea23ac_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613033040_2245ea23acMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613033040_2245ea23acTrackInfoCallback(this, item);
    }

    @Override
    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1613033040_2245ea23acShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1613033040_2245ea23acErrorRunnable(this);
    }

    /**
     * Passes both arguments unchanged to the activity's showTrackInfo.
     */
    static void applyTrackMetadata(Audioplayer_1613033040_2245ea23ac activity, AudioItem item,
            TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * The track-info callback calls this right after removing dialog 3 and before filling the
     * details fields; it only calls updateTrackInfoPlaylistName.
     */
    static void clearTrackInfoTask(Audioplayer_1613033040_2245ea23ac activity) {
        activity.updateTrackInfoPlaylistName();
    }

    /**
     * Copies all six details fields, genre into the year slot and comment into the Shoutcast slot,
     * so it must run after the fields are set and before showDialog(2).
     */
    static void updateDetailsView(Audioplayer_1613033040_2245ea23ac activity) {
        activity.trackInfoTitle = activity.detailsTitle;
        activity.trackInfoArtist = activity.detailsArtist;
        activity.trackInfoAlbum = activity.detailsAlbum;
        activity.trackInfoYear = activity.detailsGenre;
        activity.trackInfoShoutcast = activity.detailsComment;
        activity.trackInfoDescription = activity.detailsDescription;
        activity.readLasted();
    }

    /**
     * Called by the track-info callback between updateDetailsView and showDialog(2); it only calls
     * notifyLockScreenChanged.
     */
    static void resetDetailsDialog(Audioplayer_1613033040_2245ea23ac activity) {
        activity.notifyLockScreenChanged();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // 2 is the dialog the track-info callback shows, so only that dialog gets the genre
        // heading.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
