/*
 * Receives the outcome of one item's metadata fetch: a result goes with that item to the player's
 * showTrackInfo, and some errors keep their message in lastBadHtml.
 */
package com.prisalix;

/* package */ final class Audioplayer_1613032181_19e2f5e8b2MetadataListener implements MetadataFetchTask.Listener {
	
	final Audioplayer_1613032181_19e2f5e8b2 player;
	final AudioItem item;

	/* package */ Audioplayer_1613032181_19e2f5e8b2MetadataListener(Audioplayer_1613032181_19e2f5e8b2 parent,
			AudioItem i) {
		player = parent;
		item = i;
	}
	
	@Override
	public void onMetadataFetched(TrackMetadata metadata) {
		player.showTrackInfo(item, metadata);
	}
	
	@Override
	public void onError(String result, int returnCode) {

		// Conserve le message pour les codes -3 et -1.
		if ( (returnCode == -3) || (returnCode == -1) ) {
			// Any other code leaves the previous value untouched.
			player.lastBadHtml = result;
		}
	}
	
}
