/*
 * A callback for one audio item's TrackInfo result: it closes dialog 3, clears the pending task,
 * and copies the item's title and description and the result's tags into the activity's fields. It
 * then refreshes those fields and opens dialog 2.
 */
package com.prisalix;

final class Audioplayer_1613033579_b000999ddfTrackInfoCallback implements TrackInfoCallback{
	final /* synthetic */ Audioplayer_1613033579_b000999ddf outer;
	final /* synthetic */ AudioItem audioItem;
	Audioplayer_1613033579_b000999ddfTrackInfoCallback(final Audioplayer_1613033579_b000999ddf outer, final AudioItem audioItem) {
	    this.outer = outer;
	    this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
	    this.outer.removeDialog(3);
	    this.outer.clearTrackInfoTask();
	    this.outer.title = this.audioItem.title;
	    if (trackInfo != null) {
	        this.outer.artist = trackInfo.artist;
	        this.outer.album = trackInfo.album;
	        this.outer.genre = trackInfo.genre;
	    }
	    else {
	        // A null result still opens the dialog, with artist, album and genre left blank.
	        this.outer.artist = "";
	        this.outer.album = "";
	        this.outer.genre = "";
	    }
	    // No comment is taken from TrackInfo, so the field is cleared either way.
	    this.outer.comment = "";
	    this.outer.path = this.audioItem.description;
	    this.outer.updateTrackInfo();
	    // showingTrackInfo is set only after every field is filled, so code checking it never sees
	    // partial data.
	    this.outer.showingTrackInfo = true;
	    this.outer.clearTrackInfoItem();
	    this.outer.showDialog(2);
	}
}
