/*
 * Applies a track-info lookup result for one AudioItem to the Audio548992 activity and shows
 * dialog 2, taking title and description from the item and artist, album and year from the result.
 */
package com.prisalix;

final class Audio548992TrackInfoCallback implements TrackInfoCallback {
	
	Audio548992TrackInfoCallback(Audio548992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.trackInfoTitle = this.item.title;
		if (track != null) {
			this.audio.trackInfoArtist = track.artist;
			this.audio.trackInfoAlbum = track.album;
			this.audio.trackInfoYear = track.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.clearTrackInfoItem();
		this.audio.showDialog(2);
	}
	
	private final Audio548992 audio;
	private final AudioItem item;
}
