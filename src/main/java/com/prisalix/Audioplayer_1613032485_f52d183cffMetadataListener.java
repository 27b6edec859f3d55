/*
 * Sends a fetched metadata result, with the item it was started for, to the player's setTrackInfo;
 * on error only codes -3 and -1 record the message in lastBadHtml.
 */
package com.prisalix;

final class Audioplayer_1613032485_f52d183cffMetadataListener implements MetadataFetchTask.Listener {
	final Audioplayer_1613032485_f52d183cff outer;
	final AudioItem selectedAudio;

	Audioplayer_1613032485_f52d183cffMetadataListener(Audioplayer_1613032485_f52d183cff param, AudioItem audioitem) {
		super();
		outer = param;
		selectedAudio = audioitem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackmetadata) {
		outer.setTrackInfo(selectedAudio, trackmetadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = message;
		}
	}

}
