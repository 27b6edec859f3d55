/*
 * Binds a metadata fetch to one activity and one item. A result is passed with the item to
 * showShoutcastTrackInfo. An error may record its message in lastBadHtml, and otherwise does
 * nothing.
 */
package com.prisalix;

final class Audioplayer_1613031718_b8b1bd4e1cMetadataListener implements MetadataFetchTask.Listener
{
  final Audioplayer_1613031718_b8b1bd4e1c outer;
  final AudioItem item;

  Audioplayer_1613031718_b8b1bd4e1cMetadataListener(Audioplayer_1613031718_b8b1bd4e1c activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata details)
  {
    outer.showShoutcastTrackInfo(item, details);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only these codes keep their message
    if ((errorCode == -3) || (errorCode == -1))
      outer.lastBadHtml = message;
  }
}
