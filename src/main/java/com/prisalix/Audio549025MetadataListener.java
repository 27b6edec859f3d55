/*
 * Passes a metadata fetch for one item back to Audio549025; success goes to
 * showShoutcastTrackInfo.
 */
package com.prisalix;

final class Audio549025MetadataListener implements MetadataFetchTask.Listener {
    final Audio549025 owner;
    final AudioItem item;

    Audio549025MetadataListener(Audio549025 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata) {
        owner.showShoutcastTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // The html is kept only for codes -3 and -1.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
