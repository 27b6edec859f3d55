package com.prisalix;

/**
 * Fills the player's track fields from the fetched info for one item and then shows dialog 2.
 */
final class Audioplayer_1613032262_58d398290dTrackInfoCallback implements TrackInfoCallback
{

  final Audioplayer_1613032262_58d398290d this$0;
  final AudioItem     val$item;

  Audioplayer_1613032262_58d398290dTrackInfoCallback(Audioplayer_1613032262_58d398290d audioplayer, AudioItem audioitem)
  {
    this$0 = audioplayer;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.trackTitle = val$item.title;
    // Without track info the artist, album and genre are blanked, so values from an earlier track
    // never show.
    if (trackinfo != null)
    {
      this$0.trackArtist = trackinfo.artist;
      this$0.trackAlbum = trackinfo.album;
      this$0.trackGenre = trackinfo.genre;
    } else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    this$0.showTrackFields();
    this$0.showingTrackInfo = true;
    this$0.clearTrackInfoItem();
    this$0.showDialog(2);
  }
}
