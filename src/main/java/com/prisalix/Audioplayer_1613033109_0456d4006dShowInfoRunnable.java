/*
 * Opens the track-info dialog for an item that has no lookup data. Title and location come from
 * the item, and artist, album, genre and comment are set to empty strings.
 */
package com.prisalix;

final class Audioplayer_1613033109_0456d4006dShowInfoRunnable implements Runnable {
  final Audioplayer_1613033109_0456d4006d outer;
  final AudioItem audioItem;
  
  Audioplayer_1613033109_0456d4006dShowInfoRunnable(Audioplayer_1613033109_0456d4006d outer, AudioItem item) {
    this.outer = outer;
    this.audioItem = item;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1613033109_0456d4006d.clearTrackInfo(this.outer);
    // Unlike the TrackInfoCallback path, prepareTrackInfo is called here before the info fields
    // are filled.
    Audioplayer_1613033109_0456d4006d.prepareTrackInfo(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.audioItem.description;
    // Calls this class's updateInfoViews, which copies genre, comment and location into the
    // inherited year, shoutcast and description fields before the base update.
    Audioplayer_1613033109_0456d4006d.updateInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio549025.DIALOG_TRACK_INFO);
  }
}
