/*
 * Opens dialog 2 for one AudioItem with just its title and description, after removing dialog 3,
 * clearing the activity's track-info task and item, and blanking artist, album, year and
 * shoutcast.
 */
package com.prisalix;

final class Audio548992ShowInfoRunnable implements Runnable {

	Audio548992ShowInfoRunnable(Audio548992 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoTask();
		this.audio.clearTrackInfoItem();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	
	private final Audio548992 audio;
	private final AudioItem item;
}
