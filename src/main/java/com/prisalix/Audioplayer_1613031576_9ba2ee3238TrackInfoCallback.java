/*
 * Receives fetched TrackInfo for one item and shows it. It closes the getting-info dialog and runs
 * clearTrackInfo. It takes the title and description from the item, and the artist, album and
 * genre from the info. updateInfoFields copies these into the dialog's fields, and then
 * prepareTrackInfo and showDialog run.
 */
package com.prisalix;

final class Audioplayer_1613031576_9ba2ee3238TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1613031576_9ba2ee3238 outer;
  final AudioItem item;

  Audioplayer_1613031576_9ba2ee3238TrackInfoCallback(Audioplayer_1613031576_9ba2ee3238 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613031576_9ba2ee3238.clearTrackInfo(this.outer);

    this.outer.infoTitle = this.item.title;

    // A null info empties artist, album and genre.
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      // updateInfoFields moves the genre into infoYear, and the heading is relabelled as genre.
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }

    this.outer.infoExtra = "";
    this.outer.infoPath = this.item.description;

    Audioplayer_1613031576_9ba2ee3238.updateInfoFields(this.outer);

    // The flag is set before prepareTrackInfo runs, unlike in Audioplayer_1613031576_9ba2ee3238ShowInfoRunnable, where it is set after.
    this.outer.showingTrackInfo = true;

    Audioplayer_1613031576_9ba2ee3238.prepareTrackInfo(this.outer);

    this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
