/*
 * Shows fetched TrackInfo for one item. Title, artist, album and description are written straight
 * into the base's trackInfo fields. Genre and notes reach the year and shoutcast fields only
 * through showTrackFields, which must run before showDialog.
 */
package com.prisalix;

final class Audioplayer_1613031894_e09a0c27f9TrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1613031894_e09a0c27f9 activity;
    final AudioItem item;

    Audioplayer_1613031894_e09a0c27f9TrackInfoCallback(Audioplayer_1613031894_e09a0c27f9 activity,
        AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null info empties artist, album and genre.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoGenre = info.genre;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoNotes = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackFields();
        activity.showingTrackInfo = true;
        // This runs after the fields are set, whereas the fallback runs it before.
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
