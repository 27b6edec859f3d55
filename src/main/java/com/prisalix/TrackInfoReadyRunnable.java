/*
 * Shows track info for the item with no fetched details: artist, album, year and shoutcast are
 * blanked, title and description come from the item, and dialog 3 gives way to dialog 2.
 */
package com.prisalix;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio549026 owner;
    final AudioItem item;

    TrackInfoReadyRunnable(final Audio549026 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // Refresh runs before the fields are reassigned and populated.
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
