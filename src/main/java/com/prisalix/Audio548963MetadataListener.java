/*
 * One instance serves one AudioItem on one Audio548963 screen, and showTrackInfo always gets that
 * item along with the fetched metadata.
 */
package com.prisalix;

// Forwards received metadata to the activity and remembers the text of failed requests.
//
final class Audio548963MetadataListener implements MetadataFetchTask.Listener {
    final Audio548963 owner;
    final AudioItem item;

    Audio548963MetadataListener(Audio548963 act, AudioItem mAudioItem) {
        owner = act;
        item = mAudioItem;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String bufferUrl, final int httpStatus) {
        // Only codes -3 and -1 store bufferUrl in lastBadHtml; any other code leaves the last
        // stored text in place.
        if (httpStatus == -3 || httpStatus == -1) {
            owner.lastBadHtml = bufferUrl;
        }
    }
}
