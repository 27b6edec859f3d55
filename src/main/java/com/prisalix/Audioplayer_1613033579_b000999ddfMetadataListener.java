package com.prisalix;

/**
 * Metadata callback for one audio item; on success it hands the item and its track info back to
 * the activity.
 */
final class Audioplayer_1613033579_b000999ddfMetadataListener implements MetadataFetchTask.Listener{
	final /* synthetic */ Audioplayer_1613033579_b000999ddf outer;
	final /* synthetic */ AudioItem audioItem;
	Audioplayer_1613033579_b000999ddfMetadataListener(final Audioplayer_1613033579_b000999ddf outer, final AudioItem audioItem) {
	    this.outer = outer;
	    this.audioItem = audioItem;
	}
	@Override
	public final void onMetadataFetched(final TrackMetadata trackInfo2) {
	    // Uses the item fixed at construction, so each result is shown against the item this
	    // listener was built for.
	    this.outer.showTrackInfo(this.audioItem, trackInfo2);
	}
	@Override
	public final void onError(final String s, final int n) {
	    // Only error codes -3 and -1 save their message; all other codes are dropped without a
	    // trace.
	    if (n == -3 || n == -1) this.outer.lastBadHtml = s;
	}
}
