/*
 * Handles a track-info lookup result for one AudioItem: it removes dialog 3, fills the activity's
 * track-info fields from the result or blanks them when the result is null, and shows dialog 2.
 */
package com.prisalix;

final class Audio548986TrackInfoCallback implements TrackInfoCallback {

    Audio548986TrackInfoCallback(Audio548986 audio548986, AudioItem audioitem)
    {
        owner = audio548986;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, just without artist, album and year.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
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

    private final Audio548986 owner;
    private final AudioItem item;
}
