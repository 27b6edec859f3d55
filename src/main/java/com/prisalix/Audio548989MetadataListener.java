/*
 * Passes fetched metadata for one AudioItem to the activity's showTrackInfo; on error it stores
 * the HTML text in lastBadHtml only for codes -3 and -1, ignoring any other code.
 */
package com.prisalix;

final class Audio548989MetadataListener
        implements MetadataFetchTask.Listener
{
    final Audio548989 outer;
    final AudioItem item;


    Audio548989MetadataListener(Audio548989 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata)
    {
        this.outer.showTrackInfo(this.item, metadata);
    }


    @Override
    public final void onError(String html, int errorCode)
    {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
