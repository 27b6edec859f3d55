/*
 * Shows fetched TrackInfo for one item. The title and description come from the item, and the
 * artist, album and genre come from the info. updateInfoFields runs before prepareTrackInfo and
 * showDialog.
 */
package com.prisalix;

final class Audioplayer_1613031718_b8b1bd4e1cTrackInfoCallback implements TrackInfoCallback
{
  final Audioplayer_1613031718_b8b1bd4e1c outer;
  final AudioItem item;

  Audioplayer_1613031718_b8b1bd4e1cTrackInfoCallback(Audioplayer_1613031718_b8b1bd4e1c activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613031718_b8b1bd4e1c.clearTrackInfo(outer);
    outer.infoTitle = item.title;
    // A null info empties artist, album and genre rather than leaving earlier values.
    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoGenre = info.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1613031718_b8b1bd4e1c.updateInfoFields(outer);
    outer.showingTrackInfo = true;
    Audioplayer_1613031718_b8b1bd4e1c.prepareTrackInfo(outer);
    outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
