package com.prisalix;

/**
 * Shows the track info dialog for one item once its info arrives, falling back to blanks on a null
 * result.
 */
final class Audio548996TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio548996 this$0;
	final AudioItem _val$item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = _val$item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// Blank fields on null info so values from an earlier track are not shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = _val$item.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		// Reset comes after apply here, whereas the Runnable variant resets before applying; keep
		// that order when changing either.
		this$0.resetTrackInfo();
		this$0.showDialog(2);
	}

	Audio548996TrackInfoCallback(Audio548996 audio548996, AudioItem audioitem) {
		this$0 = audio548996;
		_val$item = audioitem;
	}
}
