package com.prisalix;

/**
 * Muestra el diálogo de información del ítem sin datos adicionales.
 */
final class Audioplayer_1613032700_f47ba69eecShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1613032700_f47ba69eec this$0;

    Audioplayer_1613032700_f47ba69eecShowInfoRunnable(Audioplayer_1613032700_f47ba69eec activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same order as the callback in Audioplayer_1613032700_f47ba69eecTrackInfoCallback, but the info fields are all empty apart from the
        // title and location taken from the item.
        this.this$0.removeDialog(3);
        Audioplayer_1613032700_f47ba69eec.clearTrackInfo(this.this$0);
        Audioplayer_1613032700_f47ba69eec.prepareTrackInfo(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.item.description;
        Audioplayer_1613032700_f47ba69eec.updateInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
