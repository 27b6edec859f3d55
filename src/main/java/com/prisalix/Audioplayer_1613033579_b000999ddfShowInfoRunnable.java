package com.prisalix;

/**
 * Fallback when no track info is available: shows dialog 2 with only title and path filled in.
 */
final class Audioplayer_1613033579_b000999ddfShowInfoRunnable implements Runnable{
	final /* synthetic */ Audioplayer_1613033579_b000999ddf outer;
	final /* synthetic */ AudioItem audioItem;
	Audioplayer_1613033579_b000999ddfShowInfoRunnable(final Audioplayer_1613033579_b000999ddf outer, final AudioItem audioItem) {
	    this.outer = outer;
	    this.audioItem = audioItem;
	}
	@Override
	public final void run() {
	    // Dialog 3 is removed before dialog 2 is shown, the same first step as in the track info
	    // callback.
	    this.outer.removeDialog(3);
	    this.outer.clearTrackInfoTask();
	    // Here clearTrackInfoItem runs before the fields are set and before showingTrackInfo, the
	    // reverse of the order in Audioplayer_1613033579_b000999ddfTrackInfoCallback.
	    this.outer.clearTrackInfoItem();
	    this.outer.title = this.audioItem.title;
	    // Artist, album, genre and comment are emptied so nothing from the previous track stays in
	    // dialog 2.
	    this.outer.artist = "";
	    this.outer.album = "";
	    this.outer.genre = "";
	    this.outer.comment = "";
	    this.outer.path = this.audioItem.description;
	    this.outer.updateTrackInfo();
	    // Set only after the fields are filled and updateTrackInfo has run, just before dialog 2
	    // opens.
	    this.outer.showingTrackInfo = true;
	    this.outer.showDialog(2);
	}
}
