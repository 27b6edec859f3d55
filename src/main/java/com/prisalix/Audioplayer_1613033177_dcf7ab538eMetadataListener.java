/*
 * Forwards fetched metadata for its item to the activity's showShoutcastTrackInfo.
 */
package com.prisalix;

final class Audioplayer_1613033177_dcf7ab538eMetadataListener
    implements MetadataFetchTask.Listener
{

  @Override
  public final void onMetadataFetched(TrackMetadata trackmetadata)
  {
    outer.showShoutcastTrackInfo(item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
    if (i == -3 || i == -1)
      outer.lastBadHtml = s;
  }

  final Audioplayer_1613033177_dcf7ab538e outer;
  final AudioItem item;

  Audioplayer_1613033177_dcf7ab538eMetadataListener(Audioplayer_1613033177_dcf7ab538e activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
}
