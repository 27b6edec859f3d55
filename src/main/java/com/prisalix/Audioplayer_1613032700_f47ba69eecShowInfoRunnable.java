package com.prisalix;

/**
 * Muestra el diálogo de información del ítem sin datos adicionales.
 */
final class Audioplayer_1613032700_f47ba69eecShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1613032700_f47ba69eec outer;

    Audioplayer_1613032700_f47ba69eecShowInfoRunnable(Audioplayer_1613032700_f47ba69eec activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same order as the callback in Audioplayer_1613032700_f47ba69eecTrackInfoCallback, but the info fields are all empty apart from the
        // title and location taken from the item.
        this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1613032700_f47ba69eec.clearTrackInfo(this.outer);
        // Runs before the fields below are assigned, whereas the callback runs it after
        // updateInfoViews.
        Audioplayer_1613032700_f47ba69eec.prepareTrackInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        // infoGenre is blanked rather than infoYear, because updateInfoViews copies infoGenre over
        // infoYear.
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.description;
        // Called through this class so genre, comment and location reach the base fields before
        // the dialog opens.
        Audioplayer_1613032700_f47ba69eec.updateInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }
}
