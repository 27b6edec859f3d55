/*
 * Receives the tags read for one item and shows them in Audio548971's dialog 2, with title and
 * description always from the item and the shoutcast text always blank.
 */
package com.prisalix;

final class Audio548971TrackInfoCallback implements TrackInfoCallback {
    final Audio548971 audio;
    final AudioItem item;

    Audio548971TrackInfoCallback(final Audio548971 aactivity, final AudioItem aitem) {
        audio = aactivity;
        item = aitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings, so no value from an
        // earlier track remains.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoItem();
        audio.showDialog(2);
    }
}
