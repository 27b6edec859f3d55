/*
 * Hands fetched metadata for its item to the activity's static applyTrackMetadata.
 */
package com.prisalix;

final class Audioplayer_1613033040_2245ea23acMetadataListener implements MetadataFetchTask.Listener {
	final Audioplayer_1613033040_2245ea23ac outer;
    final AudioItem audioItem;
	Audioplayer_1613033040_2245ea23acMetadataListener(Audioplayer_1613033040_2245ea23ac outer, AudioItem audioItem) {
		this.outer = outer;
        this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		Audioplayer_1613033040_2245ea23ac.applyTrackMetadata(outer, audioItem, metadata);
	}
	
	@Override
	public final void onError(String message, int responseCode) {
		// Only response codes -3 and -1 store the message in lastBadHtml; other errors leave it
		// unchanged.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = message;
		}
	}
}
