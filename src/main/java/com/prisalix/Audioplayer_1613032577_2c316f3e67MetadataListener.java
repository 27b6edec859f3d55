/*
 * Returns one item's metadata fetch to the player: results go with that item to
 * showShoutcastTrackInfo; errors keep their message only for some codes.
 */
package com.prisalix;

final class Audioplayer_1613032577_2c316f3e67MetadataListener implements MetadataFetchTask.Listener {
    final Audioplayer_1613032577_2c316f3e67 activity;
    final AudioItem item;

    Audioplayer_1613032577_2c316f3e67MetadataListener(Audioplayer_1613032577_2c316f3e67 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        // The captured item ties the result to the item it was requested for.
        this.activity.showShoutcastTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 set lastBadHtml; all other codes are ignored.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = message;
    }
}
