/*
 * Fills the Audio548963 screen's trackInfo fields from one item and its read tags, then requests
 * dialog 2; the item is cleared only after the fields are set.
 */
package com.prisalix;

/**
 * Called when track info is received and displays track info in dialog.
 *
 */
final class Audio548963TrackInfoCallback implements TrackInfoCallback {
    final Audio548963 owner;
    final AudioItem item;

    Audio548963TrackInfoCallback(Audio548963 act, AudioItem mAudioItem) {
        owner = act;
        item = mAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;

        // A null TrackInfo gives empty artist, album and year, while title and description still
        // come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast text is blank on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
