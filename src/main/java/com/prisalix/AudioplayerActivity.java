package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio548943's screen and playlist, with its own title and its own track-info helpers. */
public class AudioplayerActivity extends Audio548943 {
    // What the helpers set for dialog 2.
    String trackLocation;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so this title is the one set last.
        setToolbarTitle(R.string.AudioplayerActivity_activity_title);
    }

    /**
     * Each hook hands Audio548943 a helper bound to this activity. The helpers write the track
     * fields declared here.
     */
    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new AudioplayerActivityMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioplayerActivityTrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new AudioplayerActivityShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new AudioplayerActivityErrorRunnable(this);
    }

    static void onTrackMetadataLoaded(AudioplayerActivity owner, AudioItem item, TrackMetadata metadata) {
        owner.setTrackInfo(item, metadata);
    }

    static void resetTrackState(AudioplayerActivity owner) {
        owner.clearTrackInfoTask();
    }

    /**
     * The helpers' fields go to the dialog's: the item's title heads it and the title tag shows in
     * the year's place. It shows from its top.
     */
    static void showTrackInfo(AudioplayerActivity owner) {
        // onPrepareDialog relabels the year heading to match this mapping, so the two must change
        // together.
        owner.trackInfoTitle = owner.trackLocation;
        owner.trackInfoArtist = owner.trackArtist;
        owner.trackInfoAlbum = owner.trackAlbum;
        owner.trackInfoYear = owner.trackTitle;
        owner.trackInfoShoutcast = owner.trackComment;
        owner.trackInfoDescription = owner.trackDescription;
        owner.resetTrackInfoScroll();
    }

    static void clearTrackState(AudioplayerActivity owner) {
        owner.clearTrackInfoItem();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs after super, so the year heading reads as the title label whatever the base
        // set.
        if (id == TRACK_INFO_DIALOG) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_title);
        }
    }
}
