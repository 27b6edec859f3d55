/*
 * Fallback that shows only the item's title and description, after clearTrackInfo and
 * prepareTrackInfo have run. Artist, album, genre and comment are left empty before the dialog
 * opens.
 */
package com.prisalix;

final class Audioplayer_1613031718_b8b1bd4e1cShowInfoRunnable implements Runnable
{
  final Audioplayer_1613031718_b8b1bd4e1c outer;
  final AudioItem item;

  Audioplayer_1613031718_b8b1bd4e1cShowInfoRunnable(Audioplayer_1613031718_b8b1bd4e1c activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613031718_b8b1bd4e1c.clearTrackInfo(outer);
    Audioplayer_1613031718_b8b1bd4e1c.prepareTrackInfo(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    // This is set directly because this class's updateInfoFields copies only the genre and the
    // comment.
    outer.infoDescription = item.description;
    Audioplayer_1613031718_b8b1bd4e1c.updateInfoFields(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
