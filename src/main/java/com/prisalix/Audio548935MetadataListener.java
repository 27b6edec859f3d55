/*
 * Passes a metadata fetch for one AudioItem on to Audio548935.showTrackInfo, paired with that
 * item.
 */
package com.prisalix;

final class Audio548935MetadataListener implements MetadataFetchTask.Listener {
    final /* synthetic */ Audio548935 outer;

	final AudioItem item;

	Audio548935MetadataListener(Audio548935 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataFetched(TrackMetadata results) {
		outer.showTrackInfo(item, results);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 store the text in lastBadHtml; any other code changes
		// nothing.
		if (error == -3 || error == -1) {
			outer.lastBadHtml = html;
		}
	}

}
