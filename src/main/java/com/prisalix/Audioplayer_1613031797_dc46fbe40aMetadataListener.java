/*
 * Binds a metadata fetch to one activity and one item. A result is passed with that item to the
 * activity's showTrackInfo. On error, the message is kept in lastBadHtml only for codes -1 and -3.
 */
package com.prisalix;

final class Audioplayer_1613031797_dc46fbe40aMetadataListener implements MetadataFetchTask.Listener {
    final Audioplayer_1613031797_dc46fbe40a outer;
    final AudioItem item;

    Audioplayer_1613031797_dc46fbe40aMetadataListener(final Audioplayer_1613031797_dc46fbe40a outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String url, final int errType) {
        // Codes -1 and -3 share one branch, and the default case drops the message.
        switch (errType) {
            case -1:
            case -3:
                this.outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
