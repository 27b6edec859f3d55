/*
 * Hands fetched metadata for one AudioItem to the activity's showTrackInfo; on error the text is
 * saved in lastBadHtml only when the state is -3 or -1, otherwise nothing happens.
 */
package com.prisalix;

final class Audio549005MetadataListener implements MetadataFetchTask.Listener {

    Audio549005MetadataListener(Audio549005 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String out, int state) {
        if (state == -3 || state == -1)
            owner.lastBadHtml = out;
    }

    final Audio549005 owner;
    final AudioItem item;
}
