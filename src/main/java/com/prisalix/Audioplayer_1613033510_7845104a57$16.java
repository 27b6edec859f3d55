package com.prisalix;

/**
 * Forwards metadata results for one item to the owner.
 */
final class Audioplayer_1613033510_7845104a57$16 implements MetadataFetchTask.Listener {
	final Audioplayer_1613033510_7845104a57 owner;
	final AudioItem item;
	Audioplayer_1613033510_7845104a57$16(Audioplayer_1613033510_7845104a57 audioplayer,
			AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}


	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		Audioplayer_1613033510_7845104a57.access$3300(owner, item, trackmetadata);
	}


	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 update the owner's message; all other codes are ignored.
		if (i == -3 || i == -1)
			owner.metadataMessage = s;
	}
}
