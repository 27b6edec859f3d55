/*
 * Passes a fetched metadata result, with the item it was requested for, to the player's
 * setTrackInfo; on error only codes -3 and -1 keep the message in lastBadHtml.
 */
package com.prisalix;

final class Audioplayer_1613032262_58d398290dMetadataListener implements MetadataFetchTask.Listener
{
  final Audioplayer_1613032262_58d398290d outer;
  final AudioItem     item;

  Audioplayer_1613032262_58d398290dMetadataListener(Audioplayer_1613032262_58d398290d audioplayer, AudioItem audioitem)
  {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata metadata)
  {
    outer.setTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    if (errorCode == -3 || errorCode == -1)
    {
      outer.lastBadHtml = errorMessage;
      return;
    }
  }
}
