/*
 * Fills Audio549007's track-info fields when a track-info lookup finishes, builds the text and
 * shows dialog 2. Title and description always come from the AudioItem.
 */
package com.prisalix;

// Callback for track info task
final class Audio549007TrackInfoCallback implements TrackInfoCallback {
    final Audio549007 owner;
    final AudioItem track;
    
    Audio549007TrackInfoCallback(final Audio549007 owner,
                   final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoStrings();
        owner.trackInfoTitle = track.title;
        // A null TrackInfo still shows the dialog; artist, album and year are blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;
        // Timers go only after the text is built, just before the dialog is shown.
        owner.removeTimers();
        owner.showDialog(2);
    }
}
