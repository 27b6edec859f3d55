/*
 * Binds one AudioItem to Audio548980: fetched metadata goes to showTrackInfo with that item, and
 * error codes other than -3 and -1 are ignored.
 */
package com.prisalix;

final class Audio548980MetadataListener implements MetadataFetchTask.Listener {
	final Audio548980 activity;
	final AudioItem item;
	
	Audio548980MetadataListener(Audio548980 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataFetched(TrackMetadata track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String result, int seq) {
		// Keep the returned text for status codes -3 and -1.
		if (seq == -3 || 
				seq == -1) {
			activity.lastBadHtml = result;
		}
	}
}
