/*
 * Routes one item's metadata fetch back to the player: results go with the item to showTrackInfo;
 * errors may store their message in lastBadHtml.
 */
package com.prisalix;

final class Audioplayer_1613032401_686eeb8a21MetadataListener implements MetadataFetchTask.Listener
{


	Audioplayer_1613032401_686eeb8a21MetadataListener(final Audioplayer_1613032401_686eeb8a21 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataFetched(final TrackMetadata trackInfo)
	{
		this.outer.showTrackInfo(this.audioItem, trackInfo);
	}


	@Override
	public final void onError(final String message, final int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:

				this.outer.lastBadHtml = message;
				// Codes other than -3 and -1 fall out of the switch and change nothing.
				break;
		}
	}


	final AudioItem audioItem;


	 
	final Audioplayer_1613032401_686eeb8a21 outer;
}
