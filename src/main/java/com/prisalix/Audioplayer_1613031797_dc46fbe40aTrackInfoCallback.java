/*
 * Shows fetched TrackInfo for one item in dialog 2. clearTrackInfoTask runs first.
 * clearTrackInfoItem runs only after the fields are copied and the flag is set, whereas the
 * fallback runs it at the start.
 */
package com.prisalix;

final class Audioplayer_1613031797_dc46fbe40aTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1613031797_dc46fbe40a outer;
    final AudioItem item;

    Audioplayer_1613031797_dc46fbe40aTrackInfoCallback(final Audioplayer_1613031797_dc46fbe40a outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackTitle = item.title;
        // A null info empties artist, album and genre.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = item.description;
        this.outer.showTrackFields();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfoItem();
        this.outer.showDialog(2);
    }
}
