package com.prisalix;

import android.os.Bundle;

/** Audio548943's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613032485_f52d183cff extends Audio548943 {
    // What the helpers set for dialog 2.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    /**
     * The genre goes to the shoutcast slot and the year keeps its own, so no heading is renamed
     * here.
     */
    String trackGenre;
    String trackPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613032485_f52d183cff_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613032485_f52d183cffMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613032485_f52d183cffTrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1613032485_f52d183cffShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure() {
        return new Audioplayer_1613032485_f52d183cffErrorRunnable(this);
    }

    /** The helpers' fields go to the dialog's, the genre in the extra line; it shows from its top. */
    void refreshDisplay() {
        trackInfoTitle = trackTitle;
        trackInfoArtist = trackArtist;
        trackInfoAlbum = trackAlbum;
        trackInfoYear = trackYear;
        trackInfoShoutcast = trackGenre;
        // The path slot holds the item's description in both helpers.
        trackInfoDescription = trackPath;
        resetTrackInfoScroll();
    }
}
