/*
 * Receives fetched TrackInfo for one item, copies it into the parent's track-info fields, and
 * swaps dialog 3 for dialog 2.
 */
package com.prisalix;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    TrackInfoLoadCallback(Audio548943 parent, AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        parent.removeDialog(3);
        parent.clearTrackInfoTask();

        parent.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the title and description from the item and
        // the other fields empty.
        if (trackInfo != null) {
            parent.trackInfoArtist = trackInfo.artist;
            parent.trackInfoAlbum = trackInfo.album;
            parent.trackInfoYear = trackInfo.year;
        } else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";

        parent.trackInfoDescription = item.description;

        // The dialog opens at the top of the new fields.
        parent.resetTrackInfoScroll();

        parent.showingTrackInfo = true;
        // The item is cleared only after its title and description have been copied.
        parent.clearTrackInfoItem();
        parent.showDialog(2);
    }

    private Audio548943 parent;
    private AudioItem item;
}
