package com.prisalix;

final class Audioplayer_1613031718_b8b1bd4e1cMetadataListener implements MetadataFetchTask.Listener
{
  final Audioplayer_1613031718_b8b1bd4e1c this$0;
  final AudioItem val$item;

  Audioplayer_1613031718_b8b1bd4e1cMetadataListener(Audioplayer_1613031718_b8b1bd4e1c activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata details)
  {
    this$0.showShoutcastTrackInfo(val$item, details);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only these codes keep their message
    if ((errorCode == -3) || (errorCode == -1))
      this$0.lastBadHtml = message;
  }
}
