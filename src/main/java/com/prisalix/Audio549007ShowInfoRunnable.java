/*
 * Shows Audio549007's track-info dialog from what the AudioItem already holds, with artist, album,
 * year and Shoutcast left blank.
 */
package com.prisalix;

final class Audio549007ShowInfoRunnable implements Runnable {
    final Audio549007 owner;
    final AudioItem track;
    
    Audio549007ShowInfoRunnable(final Audio549007 owner,
                   final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoStrings();
        // Timers are removed here, before the fields are set, whereas Audio549007TrackInfoCallback
        // removes them only after the text is built.
        owner.removeTimers();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // The text is built from the fields just set, so it must run after them and before dialog
        // 2 is shown.
        owner.buildTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
