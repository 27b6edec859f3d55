package com.prisalix;

/**
 * Metadata listener bound to one activity and item; it forwards results through the activity's
 * accessor.
 */
final class Audioplayer_1613031894_e09a0c27f9$16 implements MetadataFetchTask.Listener
{
    final Audioplayer_1613031894_e09a0c27f9 activity;
    final AudioItem item;

    Audioplayer_1613031894_e09a0c27f9$16(Audioplayer_1613031894_e09a0c27f9 activity,
        AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata)
    {
        Audioplayer_1613031894_e09a0c27f9.access$3300(activity, item, metadata);
    }

    @Override
    public void onError(String message, int code)
    {
        // Only error codes -3 and -1 record the message on the activity; other codes are ignored.
        if ((code == -3) || (code == -1))
        {
            activity.metadataErrorMessage = message;
        }
    }
}
