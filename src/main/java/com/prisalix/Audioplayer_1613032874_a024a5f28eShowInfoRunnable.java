package com.prisalix;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, all other fields
 * blank.
 */
final class Audioplayer_1613032874_a024a5f28eShowInfoRunnable implements Runnable {
  final Audioplayer_1613032874_a024a5f28e this$0;
  
  final AudioItem val$item;
  
  Audioplayer_1613032874_a024a5f28eShowInfoRunnable(Audioplayer_1613032874_a024a5f28e this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearLabels();
    this.this$0.setControlEnablement();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.setLabels();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
