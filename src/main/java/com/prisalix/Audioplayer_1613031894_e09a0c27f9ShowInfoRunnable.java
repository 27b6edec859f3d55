package com.prisalix;

/**
 * Fallback that opens the track-info dialog with only the item's title and description. Unlike the
 * callback, it clears the item before the fields are set.
 */
final class Audioplayer_1613031894_e09a0c27f9ShowInfoRunnable implements Runnable
{
    final Audioplayer_1613031894_e09a0c27f9 activity;
    final AudioItem item;

    Audioplayer_1613031894_e09a0c27f9ShowInfoRunnable(Audioplayer_1613031894_e09a0c27f9 activity,
            AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoNotes = "";
        // The description comes from the item and the notes stay empty, since no lookup result
        // exists on this path.
        activity.trackInfoDescription = item.description;
        // Every helper field is set above, so the copied genre and notes hold no values from an
        // earlier track.
        activity.showTrackFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
