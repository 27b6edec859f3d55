package com.prisalix;

/**
 * Fallback that shows the info dialog with only the item's title and description when no track
 * details can be used.
 */
final class Audioplayer_1613032401_686eeb8a21$18
	implements Runnable
{


	Audioplayer_1613032401_686eeb8a21$18(final Audioplayer_1613032401_686eeb8a21 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1613032401_686eeb8a21.access$5300(this.this$0);
		// Unlike $17, access$5500 runs before the fields are set.
		Audioplayer_1613032401_686eeb8a21.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$audioItem.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		Audioplayer_1613032401_686eeb8a21.access$5100(this.this$0);
		this.this$0.showTrackInfo = true;
		this.this$0.showDialog(2);
	}


	final AudioItem val$audioItem;


	 
	final Audioplayer_1613032401_686eeb8a21 this$0;


}
