/*
 * Bridges one item's metadata fetch back to the player: results go with that item to
 * showShoutcastTrackInfo, and errors keep a message only for some codes.
 */
package com.prisalix;

final class Audioplayer_1613032336_77b9260aa7MetadataListener implements
        MetadataFetchTask.Listener {
    final Audioplayer_1613032336_77b9260aa7 owner;
    final AudioItem item;

    Audioplayer_1613032336_77b9260aa7MetadataListener(
            Audioplayer_1613032336_77b9260aa7 audioplayer_1613032336_77b9260aa7,
            AudioItem item) {
        owner = audioplayer_1613032336_77b9260aa7;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackinfo) {
        // Passes the item captured at construction, so the result stays tied to the item it was
        // fetched for.
        owner.showShoutcastTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String message, int httpstatus) {
        // Only the error codes -3 and -1 store the message in lastBadHtml. All other codes are
        // ignored.
        if (httpstatus == -3 || httpstatus == -1) {
            owner.lastBadHtml = message;
        }
    }
}
