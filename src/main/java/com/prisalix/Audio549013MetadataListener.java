/*
 * Passes a metadata fetch for one item back to Audio549013: success goes to showTrackInfo, and on
 * code -3 or -1 the html is kept in lastBadHtml.
 */
package com.prisalix;

final


	    class Audio549013MetadataListener implements MetadataFetchTask.Listener


{

    final Audio549013 outer;
    final AudioItem item;


    @Override
	public final void onMetadataFetched(TrackMetadata metadata)
    {
        outer.showTrackInfo(item, metadata);
    }


    @Override
	public final void onError(String html, int errorCode)
    {
        // Any other code is dropped and lastBadHtml keeps its value.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
    }


    Audio549013MetadataListener(Audio549013 owner, AudioItem audioitem)
    {

        outer = owner;
        item = audioitem;
    }
}
