/*
 * Forwards fetched metadata for the AudioItem it was built with to showTrackInfo; on error it
 * stores the text in lastBadHtml only when the code is -3 or -1.
 */
package com.prisalix;

final class Audio548996MetadataListener
	implements MetadataFetchTask.Listener
{
	final Audio548996 outer;
	final AudioItem _val$item;
	
	@Override
	public final void onMetadataFetched(final TrackMetadata trackmetadata)
	{
		outer.showTrackInfo(_val$item, trackmetadata);
	}
	
	@Override
	public final void onError(final String s, final int n)
	{
		if(n == -3 || n == -1)
			outer.lastBadHtml = s;
	}

	Audio548996MetadataListener(Audio548996 audio548996, AudioItem audioitem) {
		outer = audio548996;
		_val$item = audioitem;
	}
}
