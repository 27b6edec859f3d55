/*
 * Opens dialog 2 on Audio548980 from the item alone, with no TrackInfo to read.
 */
package com.prisalix;

final class Audio548980ShowInfoRunnable implements Runnable {
	final Audio548980 activity;
	final AudioItem item;
	
	Audio548980ShowInfoRunnable(Audio548980 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        // The same dialog is built as in Audio548980TrackInfoCallback, with artist, album and year left empty.
        activity.removeDialog(3);
        // Unlike the callback, the item is cleared here before the fields are set rather than
        // after.
        activity.clearTrackInfoTask();
        activity.clearTrackInfoItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
