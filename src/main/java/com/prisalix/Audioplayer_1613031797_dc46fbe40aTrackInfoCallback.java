package com.prisalix;

/**
 * Shows the track info dialog for the item. When no info is available, artist, album and genre are
 * set to empty strings so the dialog shows blanks rather than values left over from an earlier
 * track.
 */
final class Audioplayer_1613031797_dc46fbe40aTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1613031797_dc46fbe40a outer$0;
    final AudioItem val$item;

    Audioplayer_1613031797_dc46fbe40aTrackInfoCallback(final Audioplayer_1613031797_dc46fbe40a outer$0, final AudioItem val$item) {
        this.outer$0 = outer$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and the fields are filled first so the
        // dialog reads the new values.
        this.outer$0.removeDialog(3);
        this.outer$0.clearTrackInfoTask();
        this.outer$0.trackTitle = val$item.title;
        if (trackInfo != null) {
            outer$0.trackArtist = trackInfo.artist;
            outer$0.trackAlbum = trackInfo.album;
            outer$0.trackGenre = trackInfo.genre;
        } else {
            outer$0.trackArtist = "";
            outer$0.trackAlbum = "";
            outer$0.trackGenre = "";
        }
        this.outer$0.trackComment = "";
        this.outer$0.trackDescription = val$item.description;
        this.outer$0.showTrackFields();
        this.outer$0.showingTrackInfo = true;
        this.outer$0.clearTrackInfoItem();
        this.outer$0.showDialog(2);
    }
}
