/*
 * Turns a finished tag read for one item into Audio548980's dialog 2: title and description come
 * from the item, and artist, album and year come from the TrackInfo.
 */
package com.prisalix;

final class Audio548980TrackInfoCallback implements TrackInfoCallback {
	final Audio548980 activity;
	final AudioItem item;

	Audio548980TrackInfoCallback(Audio548980 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// Set information on track info dialog.
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// When the TrackInfo is null, these three fields are blanked.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		// The item is cleared after showingTrackInfo is set, just before dialog 2 is requested.
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}
}
