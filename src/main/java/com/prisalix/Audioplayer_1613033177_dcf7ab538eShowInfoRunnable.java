package com.prisalix;

/**
 * Fallback built by newEmptyTrackInfoRunnable; it shows the info dialog with only the item's title
 * and description.
 */
final class Audioplayer_1613033177_dcf7ab538eShowInfoRunnable
    implements Runnable
{

  @Override
  public final void run()
  {
    // This does the same as the no-info branch of the callback, with the title and description
    // taken from the item. It runs prepareTrackInfo before the fields are set, unlike the
    // callback.
    outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613033177_dcf7ab538e.clearTrackInfo(outer);
    Audioplayer_1613033177_dcf7ab538e.prepareTrackInfo(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    // This screen has no genre field, so the year slot itself is blanked.
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1613033177_dcf7ab538e.updateInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }

  final Audioplayer_1613033177_dcf7ab538e outer;
  final AudioItem item;

  Audioplayer_1613033177_dcf7ab538eShowInfoRunnable(Audioplayer_1613033177_dcf7ab538e activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
}
