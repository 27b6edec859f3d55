package com.prisalix;

/**
 * Metadata listener bound to one activity and item; it hands results to the activity's
 * track-info step.
 */
final class Audioplayer_1613031894_e09a0c27f9MetadataListener implements MetadataFetchTask.Listener
{
    final Audioplayer_1613031894_e09a0c27f9 activity;
    final AudioItem item;

    Audioplayer_1613031894_e09a0c27f9MetadataListener(Audioplayer_1613031894_e09a0c27f9 activity,
        AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadataFetched(TrackMetadata metadata)
    {
        // The item bound at construction is passed with the metadata, so the result is shown for
        // that item. Errors never reach showTrackInfo.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String message, int code)
    {
        // Only error codes -3 and -1 record the message on the activity; other codes are ignored.
        if ((code == -3) || (code == -1))
        {
            activity.lastBadHtml = message;
        }
    }
}
