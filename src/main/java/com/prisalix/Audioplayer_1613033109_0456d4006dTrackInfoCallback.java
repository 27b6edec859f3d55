package com.prisalix;

/**
 * Fills the track info fields from trackInfo for one item, then shows dialog 2.
 */
final class Audioplayer_1613033109_0456d4006dTrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1613033109_0456d4006d this$0;
  final AudioItem audioItem;
  
  Audioplayer_1613033109_0456d4006dTrackInfoCallback(Audioplayer_1613033109_0456d4006d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audioplayer_1613033109_0456d4006d.clearTrackInfo(this.this$0);
    this.this$0.infoTitle = this.audioItem.title;
    // With no trackInfo, artist, album and genre are set to empty strings, so the dialog shows
    // blanks instead of the previous track's values.
    if (trackInfo != null) {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    } 
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.audioItem.description;
    Audioplayer_1613033109_0456d4006d.updateInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1613033109_0456d4006d.prepareTrackInfo(this.this$0);
    this.this$0.showDialog(2);
  }
}
