package com.prisalix;

/**
 * Fallback that shows the info dialog with only the item's title and description when no track
 * details can be used.
 */
final class Audioplayer_1613032401_686eeb8a21ShowInfoRunnable
	implements Runnable
{


	Audioplayer_1613032401_686eeb8a21ShowInfoRunnable(final Audioplayer_1613032401_686eeb8a21 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		// Unlike Audioplayer_1613032401_686eeb8a21TrackInfoCallback, the item is cleared before the fields are set.
		this.this$0.clearTrackInfoItem();
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.showTrackFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}


	final AudioItem val$audioItem;


	 
	final Audioplayer_1613032401_686eeb8a21 this$0;


}
