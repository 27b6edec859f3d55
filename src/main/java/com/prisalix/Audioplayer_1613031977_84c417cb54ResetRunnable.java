/*
 * Shows the track-info dialog built from the audio item alone, without fetched data. It closes the
 * progress dialog and drops the pending task and item. It then sets title and description from the
 * item, blanks artist, album, genre and comment, and refreshes the fields before the dialog opens.
 */
package com.prisalix;

final class Audioplayer_1613031977_84c417cb54ResetRunnable
    implements Runnable
{

    final AudioItem audioItem;
    final Audioplayer_1613031977_84c417cb54 activity;

    Audioplayer_1613031977_84c417cb54ResetRunnable(Audioplayer_1613031977_84c417cb54 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
        activity.clearTrackInfoTask();
        // The item is cleared here before the fields are set, the reverse of the order used in
        // the track info callback.
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = audioItem.description;
        Audioplayer_1613031977_84c417cb54.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio548943.TRACK_INFO_DIALOG);
    }
}
