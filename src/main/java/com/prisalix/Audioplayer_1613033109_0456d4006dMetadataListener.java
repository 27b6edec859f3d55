package com.prisalix;

/**
 * Passes ready metadata for one AudioItem back to the outer activity.
 */
final class Audioplayer_1613033109_0456d4006dMetadataListener implements MetadataFetchTask.Listener {
  final Audioplayer_1613033109_0456d4006d this$0;
  final AudioItem audioItem;
  
  Audioplayer_1613033109_0456d4006dMetadataListener(Audioplayer_1613033109_0456d4006d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.audioItem = item;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata metadata) {
    this.this$0.showShoutcastTrackInfo(this.audioItem, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep their message. Any other error code is dropped.
    if (code == -3 || code == -1)
      this.this$0.lastBadHtml = message; 
  }
}
