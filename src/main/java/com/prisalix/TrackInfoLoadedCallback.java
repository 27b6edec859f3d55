/*
 * Takes a TrackInfo result and copies it, with the item's title and description, into the outer
 * object's track-info fields. It then refreshes them and shows dialog 2 in place of dialog 3.
 */
package com.prisalix;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audio549023 outer;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio549023 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        Audio549023.clearTrackInfo(outer);

        outer.trackInfoTitle = item.title;

        // A null info still shows the dialog: artist, album and year become empty strings rather
        // than keeping old values.
        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio549023.refreshTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio549023.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

}
