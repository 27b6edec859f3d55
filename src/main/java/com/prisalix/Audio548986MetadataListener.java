/*
 * Forwards fetched metadata for one AudioItem to the activity's showTrackInfo, and on error keeps
 * the error text only for two specific codes.
 */
package com.prisalix;

final class Audio548986MetadataListener implements MetadataFetchTask.Listener {

    Audio548986MetadataListener(Audio548986 audio548986, AudioItem audioitem)
    {
        owner = audio548986;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int l)
    {
        // Codes other than -3 and -1 are ignored, so lastErrorHtml keeps its previous value.
        if(l != -3 && l != -1)
        {
            return;
        } else
        {
            owner.lastErrorHtml = s;
            return;
        }
    }

    private final Audio548986 owner;
    private final AudioItem item;
}
