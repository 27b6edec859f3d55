/*
 * Hands fetched metadata, with the item it was made for, to the activity, and keeps an error's
 * message as trackInfoError only for error types -3 and -1.
 */
package com.prisalix;

final class AudioplayerActivityMetadataListener implements Downloader.LoadCallback
{

    @Override
    public final void onMetadata(TrackInfo2 mdata)
    {
        AudioplayerActivity.access$3300(this$0, item, mdata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error type is dropped, and trackInfoError keeps its earlier value.
        if (i == -3 || i == -1)
            this$0.trackInfoError = s;
    }

    final AudioplayerActivity this$0;
    final AudioItem item;

    AudioplayerActivityMetadataListener(AudioplayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
