package com.prisalix;

final class Audioplayer_1613033177_dcf7ab538eShowInfoRunnable
    implements Runnable
{

  @Override
  public final void run()
  {
    // This does the same as the no-info branch of the callback, with the title and description
    // taken from the item. It runs prepareTrackInfo before the fields are set, unlike the
    // callback.
    this$0.removeDialog(3);
    Audioplayer_1613033177_dcf7ab538e.clearTrackInfo(this$0);
    Audioplayer_1613033177_dcf7ab538e.prepareTrackInfo(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1613033177_dcf7ab538e.updateInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final Audioplayer_1613033177_dcf7ab538e this$0;
  final AudioItem val$item;

  Audioplayer_1613033177_dcf7ab538eShowInfoRunnable(Audioplayer_1613033177_dcf7ab538e activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
}
