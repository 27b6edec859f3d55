/*
 * Turns a track-info lookup result into dialog 2 for one AudioItem: artist, album and year come
 * from the result when it is non-null and are blanked otherwise, while title and description come
 * from the item.
 */
package com.prisalix;

final class Audio548990TrackInfoCallback implements TrackInfoCallback {
	final Audio548990 audio;
	final AudioItem item;
	Audio548990TrackInfoCallback(Audio548990 activity, AudioItem audioitem) {
		audio = activity;
		item = audioitem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
