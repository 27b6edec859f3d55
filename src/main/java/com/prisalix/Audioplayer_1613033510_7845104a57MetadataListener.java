/*
 * Passes fetched metadata for its item to the owner's setTrackInfo and records some error
 * messages.
 */
package com.prisalix;

final class Audioplayer_1613033510_7845104a57MetadataListener implements MetadataFetchTask.Listener {
	final Audioplayer_1613033510_7845104a57 owner;
	final AudioItem item;
	Audioplayer_1613033510_7845104a57MetadataListener(Audioplayer_1613033510_7845104a57 audioplayer,
			AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}


	@Override
	public final void onMetadataFetched(TrackMetadata trackmetadata) {
		owner.setTrackInfo(item, trackmetadata);
	}


	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are dropped.
		if (i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
