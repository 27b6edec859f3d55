package com.prisalix;

/**
 * Fallback that shows dialog 2 with only the title and description, leaving the other fields empty.
 */
final class Audioplayer_1613032577_2c316f3e67ShowInfoRunnable implements Runnable {
    final Audioplayer_1613032577_2c316f3e67 activity;
    final AudioItem item;

    Audioplayer_1613032577_2c316f3e67ShowInfoRunnable(Audioplayer_1613032577_2c316f3e67 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // DIALOG_GETTING_TRACK_INFO is removed before anything else, so it is not left open under
        // DIALOG_TRACK_INFO.
        this.activity.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1613032577_2c316f3e67.clearTrackInfo(this.activity);
        // The item is cleared here before the fields are reassigned, unlike the
        // TrackInfoCallback path.
        Audioplayer_1613032577_2c316f3e67.prepareTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        // Everything but the title and location is blanked, so nothing from an earlier item shows
        // in the dialog.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.description;
        // Runs only after every info field has been assigned, so the views get this item's values.
        Audioplayer_1613032577_2c316f3e67.updateInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }
}
