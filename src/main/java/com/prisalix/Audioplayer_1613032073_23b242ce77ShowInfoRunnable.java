/*
 * clearTrackInfo and prepareTrackInfo both run before any field is set. The subclass's
 * updateInfoViews then maps the fields into the dialog.
 */
package com.prisalix;

  /**
   * Fallback that opens the info dialog with only the title and description and every other field
   * left empty.
   */
  final class Audioplayer_1613032073_23b242ce77ShowInfoRunnable
    implements Runnable
  {
    final Audioplayer_1613032073_23b242ce77 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
      this.activity.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
      Audioplayer_1613032073_23b242ce77.clearTrackInfo(this.activity);
      Audioplayer_1613032073_23b242ce77.prepareTrackInfo(this.activity);
      this.activity.infoTitle = this.item.title;
      // The chained assignment sets infoAlbum, infoArtist and infoGenre to the same empty string.
      this.activity.infoGenre = (this.activity.infoArtist = this.activity.infoAlbum = "");
      this.activity.infoComment = "";
      // The subclass's updateInfoViews copies infoFileName into infoDescription before it calls
      // Audio549025.updateInfoViews.
      this.activity.infoFileName = this.item.description;
      Audioplayer_1613032073_23b242ce77.updateInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }

    Audioplayer_1613032073_23b242ce77ShowInfoRunnable(Audioplayer_1613032073_23b242ce77 arg2, AudioItem paramAudioItem)
    {
      this.activity = arg2;
      this.item = paramAudioItem;
    }
  }
