/*
 * Fills the player's info fields from a TrackInfo result and the item, then swaps
 * DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO; a null result blanks artist, album and year.
 */
package com.prisalix;

final class Audioplayer_1613032336_77b9260aa7TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1613032336_77b9260aa7 owner;
    final AudioItem item;

    Audioplayer_1613032336_77b9260aa7TrackInfoCallback(
            Audioplayer_1613032336_77b9260aa7 audioplayer_1613032336_77b9260aa7,
            AudioItem item) {
        owner = audioplayer_1613032336_77b9260aa7;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1613032336_77b9260aa7.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // updateInfoViews copies infoComment and infoPath into infoShoutcast and infoDescription,
        // then runs the base version.
        owner.infoComment = "";
        owner.infoPath = item.description;
        Audioplayer_1613032336_77b9260aa7.updateInfoViews(owner);
        owner.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields are shown, whereas the ShowInfoRunnable
        // calls it right after clearTrackInfo.
        Audioplayer_1613032336_77b9260aa7.prepareTrackInfo(owner);
        owner.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }
}
