/*
 * Sends fetched metadata for one AudioItem to the activity's showTrackInfo; on error the message
 * is kept in lastErrorHtml only when the category is -3 or -1.
 */
package com.prisalix;

final class Audio548992MetadataListener implements MetadataFetchTask.Listener {
	
	Audio548992MetadataListener(Audio548992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String message, int category) {
		if (category == -3 || category == -1) {
			audio.lastErrorHtml = message;
		}
	}
	
	private final Audio548992 audio;
	private final AudioItem item;
}
