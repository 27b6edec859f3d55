package com.prisalix;

final class Audio548935TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio548935 this$0;

	final AudioItem item;

	Audio548935TrackInfoCallback(Audio548935 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 shows the track info.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// With no track info the fields are set to empty strings, not null, so the dialog can
			// show blanks.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, since this callback only has file metadata.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description; 
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.clearTrackInfoItem();    		
		this$0.showDialog(2);
	}

}
