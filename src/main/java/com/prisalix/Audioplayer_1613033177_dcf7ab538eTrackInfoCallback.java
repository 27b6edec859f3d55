/*
 * Applies a lookup result for one item and opens the track-info dialog. Artist, album and year
 * come from the result, or are empty if it is null; title and description come from the item.
 */
package com.prisalix;

final class Audioplayer_1613033177_dcf7ab538eTrackInfoCallback
    implements TrackInfoCallback
{

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613033177_dcf7ab538e.clearTrackInfo(outer);
    outer.infoTitle = item.title;
    if (trackinfo != null)
    {
      outer.infoArtist = trackinfo.artist;
      outer.infoAlbum = trackinfo.album;
      outer.infoYear = trackinfo.year;
    } else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    // This subclass's updateInfoViews copies infoComment into infoShoutcast before the base
    // update, so infoComment must already be set.
    Audioplayer_1613033177_dcf7ab538e.updateInfoViews(outer);
    outer.showingTrackInfo = true;
    Audioplayer_1613033177_dcf7ab538e.prepareTrackInfo(outer);
    outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }

  final Audioplayer_1613033177_dcf7ab538e outer;
  final AudioItem item;

  Audioplayer_1613033177_dcf7ab538eTrackInfoCallback(Audioplayer_1613033177_dcf7ab538e activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
}
