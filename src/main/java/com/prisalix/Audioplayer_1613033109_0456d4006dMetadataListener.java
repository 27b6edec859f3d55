package com.prisalix;

/**
 * Forwards fetched metadata for its item to the activity's showShoutcastTrackInfo.
 */
final class Audioplayer_1613033109_0456d4006dMetadataListener implements MetadataFetchTask.Listener {
  final Audioplayer_1613033109_0456d4006d outer;
  final AudioItem audioItem;
  
  Audioplayer_1613033109_0456d4006dMetadataListener(Audioplayer_1613033109_0456d4006d outer, AudioItem item) {
    this.outer = outer;
    this.audioItem = item;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata metadata) {
    this.outer.showShoutcastTrackInfo(this.audioItem, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message in lastBadHtml; other codes change nothing.
    if (code == -3 || code == -1)
      this.outer.lastBadHtml = message; 
  }
}
