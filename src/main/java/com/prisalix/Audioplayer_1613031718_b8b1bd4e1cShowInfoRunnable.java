package com.prisalix;

final class Audioplayer_1613031718_b8b1bd4e1cShowInfoRunnable implements Runnable
{
  final Audioplayer_1613031718_b8b1bd4e1c this$0;
  final AudioItem val$item;

  Audioplayer_1613031718_b8b1bd4e1cShowInfoRunnable(Audioplayer_1613031718_b8b1bd4e1c activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // This is the fallback without track details: only the item's title and description are shown,
    // and the other fields are cleared.
    this$0.removeDialog(3);
    Audioplayer_1613031718_b8b1bd4e1c.clearTrackInfo(this$0);
    Audioplayer_1613031718_b8b1bd4e1c.prepareTrackInfo(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1613031718_b8b1bd4e1c.updateInfoFields(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
