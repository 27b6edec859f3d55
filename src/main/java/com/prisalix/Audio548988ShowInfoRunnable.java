/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description, after resetting
 * track-info state, refreshing the panel and blanking artist, album, year and shoutcast.
 */
package com.prisalix;

final class Audio548988ShowInfoRunnable implements Runnable {
    
    final Audio548988 outer;
    
    final AudioItem item;
    
    Audio548988ShowInfoRunnable(final Audio548988 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio548988.resetTrackInfoState(this.outer);
        Audio548988.refreshTrackInfoPanel(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio548988.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}
