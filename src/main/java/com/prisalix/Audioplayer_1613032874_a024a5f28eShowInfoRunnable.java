/*
 * Opens the track-info dialog for an item when no lookup result is used. Only the title and
 * description are filled, and every other info field is set to an empty string.
 */
package com.prisalix;

final class Audioplayer_1613032874_a024a5f28eShowInfoRunnable implements Runnable {
  final Audioplayer_1613032874_a024a5f28e outer;
  
  final AudioItem item;
  
  Audioplayer_1613032874_a024a5f28eShowInfoRunnable(Audioplayer_1613032874_a024a5f28e outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    this.outer.clearLabels();
    // Here setControlEnablement runs before the fields are filled, whereas the callback runs it
    // after showingTrackInfo is set.
    this.outer.setControlEnablement();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.setLabels();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
