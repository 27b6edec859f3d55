/*
 * Fills the parent's track-info fields from the item alone and opens dialog 2 in place of dialog
 * 3.
 */
package com.prisalix;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio548943 parent, AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        parent.removeDialog(3);
        parent.clearTrackInfoTask();
        // Here the item is cleared before the fields are set, unlike the loaded-info path.
        parent.clearTrackInfoItem();
        parent.trackInfoTitle = item.title;
        // The artist, album, year and shoutcast fields are blanked, so values from an earlier item
        // do not show.
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        parent.resetTrackInfoScroll();
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }

    private Audio548943 parent;
    private AudioItem item;
}
