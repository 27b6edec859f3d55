package com.prisalix;

/**
 * Fills the info labels for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1613032874_a024a5f28eTrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1613032874_a024a5f28e this$0;
  
  final AudioItem val$item;
  
  Audioplayer_1613032874_a024a5f28eTrackInfoCallback(Audioplayer_1613032874_a024a5f28e this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.clearLabels();
    this.this$0.infoTitle = this.val$item.title;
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
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.setLabels();
    // Set before setControlEnablement so the controls reflect that info is ready.
    this.this$0.showingTrackInfo = true;
    this.this$0.setControlEnablement();
    this.this$0.showDialog(2);
  }
}
