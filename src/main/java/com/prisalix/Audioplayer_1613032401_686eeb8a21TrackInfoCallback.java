/*
 * Builds the track fields from a TrackInfo result and the stored item, then replaces dialog 3 with
 * dialog 2; a null result blanks artist, album and genre.
 */
package com.prisalix;

final class Audioplayer_1613032401_686eeb8a21TrackInfoCallback
	implements TrackInfoCallback
{


	Audioplayer_1613032401_686eeb8a21TrackInfoCallback(final Audioplayer_1613032401_686eeb8a21 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.clearTrackInfoTask();
		this.outer.trackTitle = this.audioItem.title;
		if (trackInfo != null)
		{
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			// showTrackFields puts the genre in the year slot and onPrepareDialog relabels it, so
			// a genre of "Rock" appears under label_genre.
			this.outer.trackGenre = trackInfo.genre;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		this.outer.trackComment = "";
		this.outer.trackDescription = this.audioItem.description;
		this.outer.showTrackFields();
		this.outer.showingTrackInfo = true;
		this.outer.clearTrackInfoItem();
		this.outer.showDialog(2);
	}


	final AudioItem audioItem;


	 
	final Audioplayer_1613032401_686eeb8a21 outer;
}
