/*
 * Passes a metadata fetch for one audio item back to the activity: a result goes to setTrackInfo
 * with that item, while an error stores its message in lastBadHtml only for codes -3 and -1, and
 * other codes are ignored.
 */
package com.prisalix;

final class Audioplayer_1613031977_84c417cb54MetadataListener implements com.prisalix.MetadataFetchTask.Listener
{

    final AudioItem audioItem;
    final Audioplayer_1613031977_84c417cb54 activity;

    Audioplayer_1613031977_84c417cb54MetadataListener(Audioplayer_1613031977_84c417cb54 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        activity.setTrackInfo(audioItem, trackmetadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
        {
            activity.lastBadHtml = message;
        }
    }
}
