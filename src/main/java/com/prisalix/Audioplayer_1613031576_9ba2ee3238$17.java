package com.prisalix;

final class Audioplayer_1613031576_9ba2ee3238$17
  implements TrackInfoCallback
{
  final Audioplayer_1613031576_9ba2ee3238 outer;
  final AudioItem item;

  Audioplayer_1613031576_9ba2ee3238$17(Audioplayer_1613031576_9ba2ee3238 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
    this.outer.removeDialog(3);
    Audioplayer_1613031576_9ba2ee3238.access$5300(this.outer);

    this.outer.infoTitle = this.item.title;

    // With no track info, artist, album and genre are cleared to empty strings. This stops values
    // from the previous track from showing.
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }

    this.outer.infoExtra = "";
    this.outer.infoPath = this.item.path;

    Audioplayer_1613031576_9ba2ee3238.access$5100(this.outer);

    // The flag is set before access$5500 runs, unlike in $18, where it is set after.
    this.outer.infoDialogRequested = true;

    Audioplayer_1613031576_9ba2ee3238.access$5500(this.outer);

    this.outer.showDialog(2);
  }
}
