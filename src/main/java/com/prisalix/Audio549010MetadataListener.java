/*
 * Passes a metadata fetch for one item back to Audio549010: success goes to showTrackInfo, and on
 * status -3 or -1 the text is kept in lastBadHtml.
 */
package com.prisalix;

final class Audio549010MetadataListener implements MetadataFetchTask.Listener {
	final Audio549010 outer;
	final AudioItem item;

	Audio549010MetadataListener(Audio549010 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String metadataStr, int httpStatus) {
		if(httpStatus == -3 ||
			httpStatus == -1) {
			outer.lastBadHtml = metadataStr;
		}
	}
}
