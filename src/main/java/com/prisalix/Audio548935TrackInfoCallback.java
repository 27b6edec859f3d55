/*
 * Fills Audio548935's trackInfo fields when tag reading for one AudioItem ends, then opens dialog
 * 2; title and description always come from the item itself.
 */
package com.prisalix;

final class Audio548935TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Audio548935 outer;

	final AudioItem item;

	Audio548935TrackInfoCallback(Audio548935 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null or an
		// earlier track's values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description; 
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// The item is cleared only after every field is set, just before dialog 2 is requested.
		outer.clearTrackInfoItem();    		
		outer.showDialog(2);
	}

}
