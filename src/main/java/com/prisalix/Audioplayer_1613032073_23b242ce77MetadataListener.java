/*
 * Binds a metadata fetch to one activity and one item. A result is passed with the item to
 * showShoutcastTrackInfo. On error, lastBadHtml receives the message only for codes -3 and -1.
 */
package com.prisalix;

  final class Audioplayer_1613032073_23b242ce77MetadataListener
    implements MetadataFetchTask.Listener
  {
    final Audioplayer_1613032073_23b242ce77 activity;
    final AudioItem item;

    @Override
    public final void onMetadataFetched(TrackMetadata paramTrackMetadata)
    {
      this.activity.showShoutcastTrackInfo(this.item, paramTrackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
      // Other codes leave lastBadHtml unchanged.
      if ((paramInt == -3) || (paramInt == -1))
        this.activity.lastBadHtml = paramString;
    }

    Audioplayer_1613032073_23b242ce77MetadataListener(Audioplayer_1613032073_23b242ce77 arg2, AudioItem paramAudioItem)
    {
      this.activity = arg2;
      this.item = paramAudioItem;
    }
  }
