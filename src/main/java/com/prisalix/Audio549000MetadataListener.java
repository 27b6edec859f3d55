/*
 * Forwards fetched metadata for one AudioItem to showTrackInfo; on error the text is kept in
 * lastBadHtml only for status -3 or -1, and other statuses are ignored.
 */
package com.prisalix;

final class Audio549000MetadataListener implements MetadataFetchTask.Listener {
	final Audio549000 outer;
	final AudioItem item;

	Audio549000MetadataListener(Audio549000 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String json, int status) {
		if (status == -3
				|| status == -1) {
			outer.lastBadHtml = json;
		}
	}

}
