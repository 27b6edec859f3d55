/*
 * Turns a track-info lookup result into the activity's dialog fields and shows the dialog. Artist,
 * album and genre come from the result or are empty when it is null, while title and description
 * come from the item.
 */
package com.prisalix;

final class Audioplayer_1613032874_a024a5f28eTrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1613032874_a024a5f28e outer;
  
  final AudioItem item;
  
  Audioplayer_1613032874_a024a5f28eTrackInfoCallback(Audioplayer_1613032874_a024a5f28e outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    this.outer.clearLabels();
    this.outer.infoTitle = this.item.title;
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
    this.outer.infoDescription = this.item.description;
    // setLabels must run after infoGenre and infoComment are assigned, since it copies them into
    // infoYear and infoShoutcast.
    this.outer.setLabels();
    this.outer.showingTrackInfo = true;
    this.outer.setControlEnablement();
    this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
