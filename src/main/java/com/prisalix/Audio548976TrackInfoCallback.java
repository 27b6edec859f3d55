/*
 * Ends a tag read for one item on Audio548976: removes dialog 3, clears the task, fills the
 * trackInfo fields and requests dialog 2, clearing the item just before.
 */
package com.prisalix;

final class Audio548976TrackInfoCallback implements TrackInfoCallback {
    final Audio548976 activity;
    final AudioItem item;

    Audio548976TrackInfoCallback(Audio548976 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo yields empty artist, album and year rather than stale values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is blank on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
