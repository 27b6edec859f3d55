package com.prisalix;

final class Audioplayer_1613031718_b8b1bd4e1cTrackInfoCallback implements TrackInfoCallback
{
  final Audioplayer_1613031718_b8b1bd4e1c this$0;
  final AudioItem val$item;

  Audioplayer_1613031718_b8b1bd4e1cTrackInfoCallback(Audioplayer_1613031718_b8b1bd4e1c activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is taken down before the info fields are filled and dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1613031718_b8b1bd4e1c.clearTrackInfo(this$0);
    this$0.infoTitle = val$item.title;
    // A null info still opens the dialog, with empty artist, album and genre instead of stale
    // values.
    if (info != null)
    {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoGenre = info.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1613031718_b8b1bd4e1c.updateInfoFields(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer_1613031718_b8b1bd4e1c.prepareTrackInfo(this$0);
    this$0.showDialog(2);
  }
}
