/*
 * Shows the track info dialog without fetched details: it drops the progress dialog, pending task
 * and item, then keeps only the item's title and description.
 */
package com.prisalix;

final class Audioplayer_1613032262_58d398290dShowInfoRunnable
    implements Runnable
{

  final Audioplayer_1613032262_58d398290d outer;
  final AudioItem     item;

  Audioplayer_1613032262_58d398290dShowInfoRunnable(Audioplayer_1613032262_58d398290d audioplayer,  AudioItem audioitem)
  {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
    outer.clearTrackInfoTask();
    outer.clearTrackInfoItem();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    // trackGenre feeds the year slot, so that row stays blank under the genre heading.
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.showTrackFields();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio548943.TRACK_INFO_DIALOG);
  }
}
