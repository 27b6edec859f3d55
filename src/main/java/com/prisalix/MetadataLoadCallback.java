/*
 * Forwards fetched metadata to owner.showTrackInfo for the item; on error, only codes -3 and -1
 * store the returned HTML in owner.lastBadHtml, and other codes are ignored.
 */
package com.prisalix;

final class MetadataLoadCallback implements MetadataFetchTask.Listener {
    final Audio549026 owner;
    final AudioItem item;

    MetadataLoadCallback(final Audio549026 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
