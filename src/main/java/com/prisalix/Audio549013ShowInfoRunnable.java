/*
 * Shows Audio549013's track-info dialog from the item's own title and description, with artist,
 * album, year and Shoutcast blank.
 */
package com.prisalix;

final


	    class Audio549013ShowInfoRunnable
	    implements Runnable


{

    final Audio549013 outer;
    final AudioItem item;


    @Override
	public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        // Task and item are both cleared before the fields are filled; the track-info callback
        // clears the item only at the end.
        outer.clearTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }


    Audio549013ShowInfoRunnable(Audio549013 owner, AudioItem audioitem)
    {

        outer = owner;
        item = audioitem;
    }
}
