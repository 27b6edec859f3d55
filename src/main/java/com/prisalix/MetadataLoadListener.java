/*
 * Passes the result of a metadata fetch for one AudioItem back to the owning Audio548943 instance.
 */
package com.prisalix;

final class MetadataLoadListener implements MetadataFetchTask.Listener {

    MetadataLoadListener(Audio548943 parent, AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        parent.setTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorNumber) {
        // Keep the page source for these error codes
        if (errorNumber == -3 || errorNumber == -1) {
            parent.lastBadHtml = html;
        }
    }

    private Audio548943 parent;
    private AudioItem item;
}
