/*
 * Handles a finished track-info lookup for one audio item: it closes the progress dialog and drops
 * the task, fills title and description from the item and artist, album and genre from the result,
 * refreshes the fields, clears the item and opens the track-info dialog.
 */
package com.prisalix;

final class Audioplayer_1613031977_84c417cb54TrackInfoCallback implements TrackInfoCallback
{

    final AudioItem audioItem;
    final Audioplayer_1613031977_84c417cb54 activity;

    Audioplayer_1613031977_84c417cb54TrackInfoCallback(Audioplayer_1613031977_84c417cb54 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = audioItem.title;
        // A null result is treated as a lookup with no data, so these fields become empty strings
        // instead of null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoGenre = trackinfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = audioItem.description;
        Audioplayer_1613031977_84c417cb54.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        // The callback holds its own audioItem, so clearing the activity's item here does not
        // affect the values already copied.
        activity.clearTrackInfoItem();
        activity.showDialog(Audio548943.TRACK_INFO_DIALOG);
    }
}
