package com.prisalix;

final class Audioplayer_1613033177_dcf7ab538eTrackInfoCallback
    implements TrackInfoCallback
{

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two never stack.
    this$0.removeDialog(3);
    Audioplayer_1613033177_dcf7ab538e.clearTrackInfo(this$0);
    this$0.infoTitle = val$item.title;
    if (trackinfo != null)
    {
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoYear = trackinfo.year;
    } else
    {
      // With no track info the fields become empty strings rather than null, and the earlier
      // values are cleared.
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1613033177_dcf7ab538e.updateInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer_1613033177_dcf7ab538e.prepareTrackInfo(this$0);
    this$0.showDialog(2);
  }

  final Audioplayer_1613033177_dcf7ab538e this$0;
  final AudioItem val$item;

  Audioplayer_1613033177_dcf7ab538eTrackInfoCallback(Audioplayer_1613033177_dcf7ab538e activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
}
