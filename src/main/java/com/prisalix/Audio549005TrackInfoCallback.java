/*
 * Applies a track-info lookup result for one AudioItem to the Audio549005 activity and shows
 * dialog 2. Title and description come from the item; artist, album and year come from the result.
 */
package com.prisalix;

final class Audio549005TrackInfoCallback implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks the three fields instead of failing, so the dialog still opens.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }

    Audio549005TrackInfoCallback(Audio549005 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    final Audio549005 owner;
    final AudioItem item;
}
