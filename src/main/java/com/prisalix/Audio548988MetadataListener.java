/*
 * Receives the metadata result for one item: success shows that item's track info, and error types
 * -3 or -1 record the failing URL in lastBadHtml.
 */
package com.prisalix;

final class Audio548988MetadataListener implements MetadataFetchTask.Listener {
    
    final Audio548988 outer;
    
    final AudioItem item;
    
    Audio548988MetadataListener(final Audio548988 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata metadata) {
        Audio548988.showTrackInfo(this.outer, this.item, metadata);
    }

    @Override
    public final void onError(String originalUrl, int errorType) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if (errorType == -3
            || errorType == -1) {
            this.outer.lastBadHtml = originalUrl;
        }
    }

}
