package com.prisalix;

/**
 * Fallback that shows only the item's title and location, with the other info fields empty.
 */
final class Audioplayer_1613033109_0456d4006dShowInfoRunnable implements Runnable {
  final Audioplayer_1613033109_0456d4006d this$0;
  final AudioItem audioItem;
  
  Audioplayer_1613033109_0456d4006dShowInfoRunnable(Audioplayer_1613033109_0456d4006d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.audioItem = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audioplayer_1613033109_0456d4006d.clearTrackInfo(this.this$0);
    // Unlike the TrackInfoCallback path, prepareTrackInfo is called here before the info fields
    // are filled.
    Audioplayer_1613033109_0456d4006d.prepareTrackInfo(this.this$0);
    this.this$0.infoTitle = this.audioItem.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.audioItem.description;
    Audioplayer_1613033109_0456d4006d.updateInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
