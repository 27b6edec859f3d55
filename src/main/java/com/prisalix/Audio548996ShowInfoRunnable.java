package com.prisalix;

/**
 * Shows the track info dialog using only the item's own title and description, with the other
 * fields blank.
 */
final class Audio548996ShowInfoRunnable
	implements Runnable
{
	final Audio548996 this$0;
	final AudioItem _val$item;
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = _val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = _val$item.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio548996ShowInfoRunnable(Audio548996 audio548996, AudioItem audioitem) {
		this$0 = audio548996;
		_val$item = audioitem;
	}
}
