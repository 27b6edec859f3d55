package com.prisalix;

/**
 * Metadata listener bound to one item; fetched data is handed back to the outer player for that
 * item.
 */
final class Audioplayer_1613032874_a024a5f28eMetadataListener implements MetadataFetchTask.Listener {
  final Audioplayer_1613032874_a024a5f28e this$0;
  final AudioItem val$item;
  
  Audioplayer_1613032874_a024a5f28eMetadataListener(Audioplayer_1613032874_a024a5f28e audioplayer_1613032874_a024a5f28e, AudioItem item) {
    this.this$0 = audioplayer_1613032874_a024a5f28e;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata metadata) {
    this.this$0.showShoutcastTrackInfo(this.val$item, metadata);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 store the message; other codes are dropped.
    if (code == -3 || code == -1)
      this.this$0.lastBadHtml = message; 
  }
}
