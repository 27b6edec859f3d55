/*
 * Fills the owner's track-info fields from a TrackInfo result, then swaps dialogs: it removes
 * dialog 3, hides the progress indicator, populates and flags track info as showing, and shows
 * dialog 2. A null info blanks artist, album and year, while title and description always come
 * from the item.
 */
package com.prisalix;

final class Audio549026TrackInfoCallback implements TrackInfoCallback {
    final Audio549026 owner;
    final AudioItem item;

    Audio549026TrackInfoCallback(final Audio549026 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        // The dialog is refreshed after the fields are filled, unlike TrackInfoReadyRunnable,
        // which refreshes first.
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }
}
