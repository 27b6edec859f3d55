/*
 * Displays dialog 2 for one AudioItem with title and description only, first removing dialog 3,
 * clearing the activity's track-info task and item, and emptying the other four text fields.
 */
package com.prisalix;

final class Audio548990ShowInfoRunnable implements Runnable {
	final Audio548990 audio;
	final AudioItem item;
	Audio548990ShowInfoRunnable(Audio548990 activity, AudioItem audioitem) {
		audio = activity;
		item = audioitem;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
