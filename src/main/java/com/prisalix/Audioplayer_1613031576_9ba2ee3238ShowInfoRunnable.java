/*
 * Fallback that opens the track-info dialog when an item has no fetched info. It closes the
 * getting-info dialog and runs clearTrackInfo and then prepareTrackInfo. It then takes the title
 * and description from the item, empties the rest, and pushes the fields to the dialog.
 */
package com.prisalix;

final class Audioplayer_1613031576_9ba2ee3238ShowInfoRunnable
  implements Runnable
{
  final Audioplayer_1613031576_9ba2ee3238 outer;
  final AudioItem item;

  Audioplayer_1613031576_9ba2ee3238ShowInfoRunnable(Audioplayer_1613031576_9ba2ee3238 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613031576_9ba2ee3238.clearTrackInfo(this.outer);
    Audioplayer_1613031576_9ba2ee3238.prepareTrackInfo(this.outer);

    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoExtra = "";
    // The description goes into infoPath because updateInfoFields copies infoPath into
    // infoDescription.
    this.outer.infoPath = this.item.description;

    Audioplayer_1613031576_9ba2ee3238.updateInfoFields(this.outer);

    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
