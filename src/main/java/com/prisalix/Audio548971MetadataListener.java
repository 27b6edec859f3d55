/*
 * Links a metadata fetch for one AudioItem to Audio548971: fetched metadata goes to showTrackInfo
 * together with that item.
 */
package com.prisalix;

final class Audio548971MetadataListener implements MetadataFetchTask.Listener {
    final Audio548971 audio;
    final AudioItem item;

    Audio548971MetadataListener(final Audio548971 aactivity, final AudioItem aitem) {
        audio = aactivity;
        item = aitem;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(final String s, final int i) {
        // The text is kept in lastBadHtml only for codes -3 and -1.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
