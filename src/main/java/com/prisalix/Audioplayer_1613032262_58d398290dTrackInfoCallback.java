/*
 * Turns a TrackInfo result into the player's track fields and swaps the progress dialog for the
 * track info dialog; with a null result only the item's title and description are filled.
 */
package com.prisalix;

final class Audioplayer_1613032262_58d398290dTrackInfoCallback implements TrackInfoCallback
{

  final Audioplayer_1613032262_58d398290d outer;
  final AudioItem     item;

  Audioplayer_1613032262_58d398290dTrackInfoCallback(Audioplayer_1613032262_58d398290d audioplayer, AudioItem audioitem)
  {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
    outer.clearTrackInfoTask();
    outer.trackTitle = item.title;
    if (trackinfo != null)
    {
      outer.trackArtist = trackinfo.artist;
      outer.trackAlbum = trackinfo.album;
      // Genre goes in the year slot via showTrackFields, and onPrepareDialog labels it
      // label_genre, so "Jazz" shows under the genre heading.
      outer.trackGenre = trackinfo.genre;
    } else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.showTrackFields();
    outer.showingTrackInfo = true;
    outer.clearTrackInfoItem();
    outer.showDialog(Audio548943.TRACK_INFO_DIALOG);
  }
}
