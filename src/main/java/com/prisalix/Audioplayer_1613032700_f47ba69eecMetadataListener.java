/*
 * Receives the outcome of a metadata fetch for one item and passes a successful result, together
 * with that item, straight to the activity's showShoutcastTrackInfo.
 */
package com.prisalix;

/**
 * Receptor de los resultados de la obtención de metadatos de un ítem.
 */
final class Audioplayer_1613032700_f47ba69eecMetadataListener implements MetadataFetchTask.Listener {
    final AudioItem item;
    final Audioplayer_1613032700_f47ba69eec outer;

    Audioplayer_1613032700_f47ba69eecMetadataListener(Audioplayer_1613032700_f47ba69eec activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        this.outer.showShoutcastTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is dropped with no
        // change of state.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }
}
