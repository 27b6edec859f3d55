/*
 * Ties one AudioItem to one Audio548951 screen; fetched metadata is shown through the screen's
 * static showTrackInfo helper together with that item.
 */
package com.prisalix;

// Receives the result of a metadata fetch for one track
final class Audio548951MetadataListener implements MetadataFetchTask.Listener
{
	final Audio548951 activity;
	final AudioItem item;
	
	Audio548951MetadataListener(Audio548951 audio548951, AudioItem audioitem)
	{
		super();
		activity = audio548951;
		item = audioitem;
	}

	@Override
    public final void onError(String badHtml, int error)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (error == -3 || error == -1) {
			activity.lastBadHtml = badHtml;
		}
    }

	@Override
    public final void onMetadataFetched(TrackMetadata metadata)
    {
		Audio548951.showTrackInfo(activity, item, metadata);
    }
}
