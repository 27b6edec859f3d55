package com.prisalix;

final


	    class Audio549013TrackInfoCallback implements TrackInfoCallback


{

    final Audio549013 outer;
    final AudioItem item;


    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Fills Audio549013's track-info fields when a lookup finishes and shows dialog 2. Title
        // and description come from the item; artist, album and year come from the TrackInfo.
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog; those three fields are blank.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // Here the item is cleared after the fields are set and the scroll reset, just before the
        // dialog is shown.
        outer.clearTrackInfoItem();
        outer.showDialog(2);
    }


    Audio549013TrackInfoCallback(Audio549013 owner, AudioItem audioitem)
    {

        outer = owner;
        item = audioitem;
    }
}
