/*
 * Hands the result of a metadata fetch for one track back to its Audio549007 screen: success goes
 * to showTrackInfo with that track, and on a failure the returned html is kept only for codes -3
 * and -1.
 */
package com.prisalix;

// Listener for metadata task
final class Audio549007MetadataListener implements MetadataFetchTask.Listener {
    final Audio549007 owner;
    final AudioItem track;
    
    Audio549007MetadataListener(final Audio549007 owner,
                    final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onMetadataFetched(final TrackMetadata metadata) {
        owner.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // Other error codes leave lastHtml as it was.
        if (responseCode == -3 ||
            responseCode == -1) {
            owner.lastHtml = html;
        }
    }
}
