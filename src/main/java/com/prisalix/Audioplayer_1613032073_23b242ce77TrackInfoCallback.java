/*
 * Shows fetched TrackInfo for one item: it closes the getting-info dialog and clears earlier info.
 * The title and the file name come from the item, and the artist, album and genre come from the
 * info. Then it maps the fields to the dialog and opens it.
 */
package com.prisalix;

  final class Audioplayer_1613032073_23b242ce77TrackInfoCallback
    implements TrackInfoCallback
  {
    final Audioplayer_1613032073_23b242ce77 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
      this.activity.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
      Audioplayer_1613032073_23b242ce77.clearTrackInfo(this.activity);
      this.activity.infoTitle = this.item.title;
      // A null info empties artist, album and genre.
      if (paramTrackInfo != null)
      {
        this.activity.infoArtist = paramTrackInfo.artist;
        this.activity.infoAlbum = paramTrackInfo.album;
        this.activity.infoGenre = paramTrackInfo.genre;
      }
      else
      {
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
      }
      this.activity.infoComment = "";
      this.activity.infoFileName = this.item.description;
      // Naming the subclass selects its static updateInfoViews. That method maps genre to year,
      // comment to shoutcast and file name to description, then delegates to
      // Audio549025.updateInfoViews.
      Audioplayer_1613032073_23b242ce77.updateInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      Audioplayer_1613032073_23b242ce77.prepareTrackInfo(this.activity);
      this.activity.showDialog(Audio549025.DIALOG_TRACK_INFO);
    }

    Audioplayer_1613032073_23b242ce77TrackInfoCallback(Audioplayer_1613032073_23b242ce77 arg2, AudioItem paramAudioItem)
    {
      this.activity = arg2;
      this.item = paramAudioItem;
    }
  }
