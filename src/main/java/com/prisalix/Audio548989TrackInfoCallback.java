/*
 * Applies a track-info lookup result for one AudioItem to the Audio548989 activity and opens
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * result.
 */
package com.prisalix;

final class Audio548989TrackInfoCallback
        implements TrackInfoCallback
{
    final Audio548989 outer;
    final AudioItem item;


    Audio548989TrackInfoCallback(Audio548989 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {


            // With a null result these are blanked rather than left over from a previous track,
            // and the dialog still opens.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfoItem();
        this.outer.showDialog(2);
    }
}
