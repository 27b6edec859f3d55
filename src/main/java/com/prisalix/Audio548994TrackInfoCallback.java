/*
 * Applies a track-info lookup result for one AudioItem to the Audio548994 activity and opens
 * dialog 2. Title and description come from the item; artist, album and year come from the result,
 * or are empty when it is null.
 */
package com.prisalix;

final class Audio548994TrackInfoCallback implements TrackInfoCallback {
    final Audio548994 activity;
    final AudioItem item;

    Audio548994TrackInfoCallback(Audio548994 audio548994, AudioItem audioItem) {
        this.activity = audio548994;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // The flag is already true by the time showDialog(2) is called, since it is set before the
        // item is cleared and the dialog shown.
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
