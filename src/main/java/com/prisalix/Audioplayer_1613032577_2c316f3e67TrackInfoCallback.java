/*
 * Fills the activity's track-info fields from a lookup result for one item and opens the
 * track-info dialog. The loading dialog is removed and clearTrackInfo runs first. The title and
 * description always come from the item, artist, album and year come from the result, and comment
 * is always empty.
 */
package com.prisalix;

final class Audioplayer_1613032577_2c316f3e67TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1613032577_2c316f3e67 activity;
    final AudioItem item;

    Audioplayer_1613032577_2c316f3e67TrackInfoCallback(Audioplayer_1613032577_2c316f3e67 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        Audioplayer_1613032577_2c316f3e67.clearTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result is not treated as an error: the dialog still opens, with artist, album and
        // year set to empty strings.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.description;
        Audioplayer_1613032577_2c316f3e67.updateInfoViews(this.activity);
        // showingTrackInfo is set after the fields above, before the item is cleared.
        this.activity.showingTrackInfo = true;
        Audioplayer_1613032577_2c316f3e67.prepareTrackInfo(this.activity);
        this.activity.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }
}
