/*
 * Forwards a fetched metadata result for its item to the activity's showShoutcastTrackInfo.
 */
package com.prisalix;

final class Audioplayer_1613032874_a024a5f28eMetadataListener implements MetadataFetchTask.Listener {
  final Audioplayer_1613032874_a024a5f28e outer;
  final AudioItem item;
  
  Audioplayer_1613032874_a024a5f28eMetadataListener(Audioplayer_1613032874_a024a5f28e audioplayer_1613032874_a024a5f28e, AudioItem item) {
    this.outer = audioplayer_1613032874_a024a5f28e;
    this.item = item;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata metadata) {
    this.outer.showShoutcastTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Error messages are kept in lastBadHtml only for codes -3 and -1; other codes are ignored.
    if (code == -3 || code == -1)
      this.outer.lastBadHtml = message; 
  }
}
