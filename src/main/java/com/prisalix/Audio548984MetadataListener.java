/*
 * Hands fetched metadata for one AudioItem to Audio548984 through showTrackInfoForNPAudioItem,
 * which passes it on to showTrackInfo.
 */
package com.prisalix;

final class Audio548984MetadataListener implements MetadataFetchTask.Listener {
	final Audio548984 outer;
	final AudioItem item;

	Audio548984MetadataListener(Audio548984 audio548984, AudioItem audioitem) {
		super();
		outer = audio548984;
		item = audioitem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackmetadata) {
		outer.showTrackInfoForNPAudioItem(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep s in lastBadHtml.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
