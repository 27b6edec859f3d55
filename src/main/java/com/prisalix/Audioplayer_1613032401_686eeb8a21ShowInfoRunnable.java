/*
 * Fallback for an item with no fetched details: removes dialog 3, drops the pending task and item,
 * fills only the title and description, and shows dialog 2.
 */
package com.prisalix;

final class Audioplayer_1613032401_686eeb8a21ShowInfoRunnable
	implements Runnable
{


	Audioplayer_1613032401_686eeb8a21ShowInfoRunnable(final Audioplayer_1613032401_686eeb8a21 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		// Unlike Audioplayer_1613032401_686eeb8a21TrackInfoCallback, the item is cleared before the fields are set.
		this.outer.clearTrackInfoItem();
		this.outer.trackTitle = this.audioItem.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		// trackGenre fills the year slot, so the row under the genre heading stays empty.
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = this.audioItem.description;
		this.outer.showTrackFields();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}


	final AudioItem audioItem;


	 
	final Audioplayer_1613032401_686eeb8a21 outer;


}
