package com.prisalix;

final class Audio548935ShowInfoRunnable implements Runnable {
    final /* synthetic */ Audio548935 this$0;

	final AudioItem item;

	Audio548935ShowInfoRunnable(Audio548935 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as the callback with null track info: title and description only, other
		// fields empty.
		this$0.removeDialog(3);
		this$0.clearTrackInfoTask();
		this$0.clearTrackInfoItem();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description; 
    	// The helper is called after the fields are set, so it sees the new values.
    	this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
