/*
 * Fills Audio549016's track-info fields when a lookup finishes and shows dialog 2. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are blank
 * when it is null.
 */
package com.prisalix;

final class Audio549016TrackInfoCallback implements TrackInfoCallback {
	final Audio549016 audio;
	final AudioItem item;

	Audio549016TrackInfoCallback(Audio549016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.cancelTrackInfoThread();
		audio.trackInfoTitle = this.item.title;

		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;

		audio.createTrackInfoOptionsMenu();
		audio.showingTrackInfo = true;
		// Clears the pending item after the fields are set; Audio549016ShowInfoRunnable clears it
		// before.
		audio.updateTrackInfoDialog();
		audio.showDialog(2);
	}
}
