/*
 * Applies a track-info lookup result for one item and opens the track-info dialog in place of the
 * loading dialog. A null result gives empty artist, album and genre, and comment is always empty.
 */
package com.prisalix;

final class Audioplayer_1613033109_0456d4006dTrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1613033109_0456d4006d outer;
  final AudioItem audioItem;
  
  Audioplayer_1613033109_0456d4006dTrackInfoCallback(Audioplayer_1613033109_0456d4006d outer, AudioItem item) {
    this.outer = outer;
    this.audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613033109_0456d4006d.clearTrackInfo(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    } 
    this.outer.infoComment = "";
    this.outer.infoLocation = this.audioItem.description;
    // Must follow the assignments above, since this class's updateInfoViews copies infoGenre,
    // infoComment and infoLocation into the fields that the base update uses.
    Audioplayer_1613033109_0456d4006d.updateInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer_1613033109_0456d4006d.prepareTrackInfo(this.outer);
    this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
