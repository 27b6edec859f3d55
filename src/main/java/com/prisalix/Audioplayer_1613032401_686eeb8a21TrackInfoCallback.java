package com.prisalix;

/**
 * Shows the track info dialog for one item, using the item's own title and description and blank
 * fields when no track info arrived.
 */
final class Audioplayer_1613032401_686eeb8a21TrackInfoCallback
	implements TrackInfoCallback
{


	Audioplayer_1613032401_686eeb8a21TrackInfoCallback(final Audioplayer_1613032401_686eeb8a21 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 opens, so both are never shown together.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoTask();
		this.this$0.trackTitle = this.val$audioItem.title;
		if (trackInfo != null)
		{
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		}
		else
		{
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		// The comment is always cleared, since TrackInfo supplies none here.
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$audioItem.description;
		this.this$0.showTrackFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.clearTrackInfoItem();
		this.this$0.showDialog(2);
	}


	final AudioItem val$audioItem;


	 
	final Audioplayer_1613032401_686eeb8a21 this$0;
}
