package com.prisalix;

/**
 * Shows the track-info dialog using only the item's own title and description, with the other
 * fields left blank.
 */
final class Audioplayer_1613032262_58d398290dShowInfoRunnable
    implements Runnable
{

  final Audioplayer_1613032262_58d398290d this$0;
  final AudioItem     val$item;

  Audioplayer_1613032262_58d398290dShowInfoRunnable(Audioplayer_1613032262_58d398290d audioplayer,  AudioItem audioitem)
  {
    this$0 = audioplayer;
    val$item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfoTask();
    this$0.clearTrackInfoItem();
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    // The fields are set before dialog 2 is shown, so the dialog opens with this item's values.
    this$0.showTrackFields();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
