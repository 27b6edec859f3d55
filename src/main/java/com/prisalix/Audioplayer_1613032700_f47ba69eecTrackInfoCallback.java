/*
 * Once a track-info lookup returns, replaces the loading dialog with the track-info dialog for the
 * item this callback was built with. Title and location always come from the item. Artist, album
 * and genre come from the result, or are empty when it is null, and comment is always empty.
 */
package com.prisalix;

/**
 * Muestra el diálogo de información con los datos obtenidos del ítem.
 */
final class Audioplayer_1613032700_f47ba69eecTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1613032700_f47ba69eec outer;

    Audioplayer_1613032700_f47ba69eecTrackInfoCallback(Audioplayer_1613032700_f47ba69eec activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1613032700_f47ba69eec.clearTrackInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            this.outer.infoGenre = info.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.description;
        Audioplayer_1613032700_f47ba69eec.updateInfoViews(this.outer);
        // The flag is set before prepareTrackInfo and showDialog, so both run with
        // showingTrackInfo already true.
        this.outer.showingTrackInfo = true;
        Audioplayer_1613032700_f47ba69eec.prepareTrackInfo(this.outer);
        this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }
}
