/*
 * Passes fetched metadata for one AudioItem to the activity's showTrackInfo; on error the HTML
 * text is saved to lastBadHtml only for response codes -3 and -1, and any other code leaves it
 * unchanged.
 */
package com.prisalix;

final class Audio548994MetadataListener implements MetadataFetchTask.Listener {
    final Audio548994 activity;
    final AudioItem item;

    Audio548994MetadataListener(Audio548994 audio548994, AudioItem audioItem) {
        this.activity = audio548994;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if ((responseCode == -3) || (responseCode == -1)) {
            this.activity.lastBadHtml = html;
        }
    }
}
