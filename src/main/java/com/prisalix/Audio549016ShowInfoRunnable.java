package com.prisalix;

/**
 * Shows dialog 2 with only the item's title and description when no track info can be used.
 */
final class Audio549016ShowInfoRunnable implements Runnable {
	final Audio549016 audio;
	final AudioItem item;

	Audio549016ShowInfoRunnable(Audio549016 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.cancelTrackInfoThread();
		// Only drops the pending item; the dialog is shown below, after the fields are set.
		audio.updateTrackInfoDialog();
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.createTrackInfoOptionsMenu();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
