package com.prisalix;

/**
 * Metadata fetch callback for one item; results are passed to the player with the item the fetch
 * was started for.
 */
final class Audioplayer_1613032262_58d398290dMetadataListener implements MetadataFetchTask.Listener
{
  final Audioplayer_1613032262_58d398290d this$0;
  final AudioItem     val$item;

  Audioplayer_1613032262_58d398290dMetadataListener(Audioplayer_1613032262_58d398290d audioplayer, AudioItem audioitem)
  {
    this$0 = audioplayer;
    val$item = audioitem;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata metadata)
  {
    this$0.setTrackInfo(val$item, metadata);
  }

  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    // Only error codes -3 and -1 keep their message; all other errors are ignored.
    if (errorCode == -3 || errorCode == -1)
    {
      this$0.lastBadHtml = errorMessage;
      return;
    }
  }
}
