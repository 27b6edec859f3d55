/*
 * Carries one AudioItem into a metadata fetch for Audio548976 and hands the fetched metadata back
 * to showTrackInfo together with it.
 */
package com.prisalix;

final class Audio548976MetadataListener implements MetadataFetchTask.Listener {
    final Audio548976 activity;
    final AudioItem item;

    Audio548976MetadataListener(Audio548976 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 set lastBadHtml.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
