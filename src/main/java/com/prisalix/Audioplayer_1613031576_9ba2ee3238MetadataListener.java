/*
 * Binds a metadata fetch to one activity and one item. A fetched result is passed with that item
 * to showShoutcastTrackInfo. An error stores its message in lastBadHtml only for codes -3 and -1.
 */
package com.prisalix;

final class Audioplayer_1613031576_9ba2ee3238MetadataListener
  implements MetadataFetchTask.Listener
{
  final Audioplayer_1613031576_9ba2ee3238 outer;
  final AudioItem item;

  Audioplayer_1613031576_9ba2ee3238MetadataListener(Audioplayer_1613031576_9ba2ee3238 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata paramTrackInfo2)
  {
    AudioItem item = this.item;
    this.outer.showShoutcastTrackInfo(item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.outer.lastBadHtml = paramString;
    }
  }
}
