package com.prisalix;

final class Audioplayer_1613033177_dcf7ab538eMetadataListener
    implements MetadataFetchTask.Listener
{

  @Override
  public final void onMetadataFetched(TrackMetadata trackmetadata)
  {
    this$0.showShoutcastTrackInfo(val$item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // The message is kept only for codes -3 and -1; other codes are dropped.
    if (i == -3 || i == -1)
      this$0.lastBadHtml = s;
  }

  final Audioplayer_1613033177_dcf7ab538e this$0;
  final AudioItem val$item;

  Audioplayer_1613033177_dcf7ab538eMetadataListener(Audioplayer_1613033177_dcf7ab538e activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
}
