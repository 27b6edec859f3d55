package com.prisalix;

/**
 * Fallback when no track info is available: shows dialog 2 with only title and path filled in.
 */
final class Audioplayer_1613033579_b000999ddfShowInfoRunnable implements Runnable{
	final /* synthetic */ Audioplayer_1613033579_b000999ddf this$0;
	final /* synthetic */ AudioItem val$audioItem;
	Audioplayer_1613033579_b000999ddfShowInfoRunnable(final Audioplayer_1613033579_b000999ddf this$0, final AudioItem val$audioItem) {
	    this.this$0 = this$0;
	    this.val$audioItem = val$audioItem;
	}
	@Override
	public final void run() {
	    this.this$0.removeDialog(3);
	    this.this$0.clearTrackInfoTask();
	    // Here clearTrackInfoItem runs before the fields are set and before showingTrackInfo, the
	    // reverse of the order in Audioplayer_1613033579_b000999ddfTrackInfoCallback.
	    this.this$0.clearTrackInfoItem();
	    this.this$0.title = this.val$audioItem.title;
	    this.this$0.artist = "";
	    this.this$0.album = "";
	    this.this$0.genre = "";
	    this.this$0.comment = "";
	    this.this$0.path = this.val$audioItem.description;
	    this.this$0.updateTrackInfo();
	    this.this$0.showingTrackInfo = true;
	    this.this$0.showDialog(2);
	}
}
