/*
 * Forwards fetched metadata for one AudioItem to showTrackInfo; errors only record their text in
 * lastBadHtml when the code is -3 or -1.
 */
package com.prisalix;

final class Audio548990MetadataListener implements MetadataFetchTask.Listener {
	final Audio548990 audio;
	final AudioItem item;
	Audio548990MetadataListener(Audio548990 activity, AudioItem audioitem) {
		audio = activity;
		item = audioitem;
	}
	@Override
	public final void onMetadataFetched(TrackMetadata trackmetadata) {
		audio.showTrackInfo(item, trackmetadata);
	}
	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}
}
