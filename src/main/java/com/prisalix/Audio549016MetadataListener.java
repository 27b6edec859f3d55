/*
 * Passes a metadata fetch for one item back to Audio549016: success goes to showTrackInfo, and on
 * code -3 or -1 the html is kept in lastBadHtml.
 */
package com.prisalix;

final class Audio549016MetadataListener implements MetadataFetchTask.Listener {
	final Audio549016 audio;
	final AudioItem item;

	Audio549016MetadataListener(Audio549016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
		audio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String badHtml, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			audio.lastBadHtml = badHtml;
		}
	}
}
