package com.prisalix;

/**
 * Runs when track info arrives: fills the info fields, then shows dialog 2.
 */
final class Audioplayer_1613033579_b000999ddfTrackInfoCallback implements TrackInfoCallback{
	final /* synthetic */ Audioplayer_1613033579_b000999ddf this$0;
	final /* synthetic */ AudioItem val$audioItem;
	Audioplayer_1613033579_b000999ddfTrackInfoCallback(final Audioplayer_1613033579_b000999ddf this$0, final AudioItem val$audioItem) {
	    this.this$0 = this$0;
	    this.val$audioItem = val$audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	    this.this$0.removeDialog(3);
	    this.this$0.clearTrackInfoTask();
	    this.this$0.title = this.val$audioItem.title;
	    // A null track info still shows the dialog, with artist, album and genre left empty
	    // instead of null.
	    if (trackInfo != null) {
	        this.this$0.artist = trackInfo.artist;
	        this.this$0.album = trackInfo.album;
	        this.this$0.genre = trackInfo.genre;
	    }
	    else {
	        this.this$0.artist = "";
	        this.this$0.album = "";
	        this.this$0.genre = "";
	    }
	    this.this$0.comment = "";
	    this.this$0.path = this.val$audioItem.description;
	    this.this$0.updateTrackInfo();
	    // showingTrackInfo is set only after every field is filled, so code checking it never sees
	    // partial data.
	    this.this$0.showingTrackInfo = true;
	    this.this$0.clearTrackInfoItem();
	    this.this$0.showDialog(2);
	}
}
