package com.prisalix;

/**
 * Muestra el diálogo de información con los datos obtenidos del ítem.
 */
final class Audioplayer_1613032700_f47ba69eecTrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1613032700_f47ba69eec this$0;

    Audioplayer_1613032700_f47ba69eecTrackInfoCallback(Audioplayer_1613032700_f47ba69eec activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new data.
        this.this$0.removeDialog(3);
        Audioplayer_1613032700_f47ba69eec.clearTrackInfo(this.this$0);
        this.this$0.infoTitle = this.item.title;
        // With no info, artist, album and genre are cleared so values from an earlier item do not
        // remain.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared, because TrackInfo provides none.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.item.description;
        Audioplayer_1613032700_f47ba69eec.updateInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1613032700_f47ba69eec.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
