/*
 * Dismisses dialog 3 and fills the track-info fields for one item, with title and description from
 * the item and artist, album and year from the result, then refreshes the panel after the views
 * are updated and shows dialog 2.
 */
package com.prisalix;

final class Audio548988TrackInfoCallback implements TrackInfoCallback {
    
    final Audio548988 outer;
    
    final AudioItem item;
    
    Audio548988TrackInfoCallback(final Audio548988 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio548988.resetTrackInfoState(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result gives empty strings instead of nulls, so the views always get text.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio548988.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio548988.refreshTrackInfoPanel(this.outer);
        this.outer.showDialog(2);
    }

}
