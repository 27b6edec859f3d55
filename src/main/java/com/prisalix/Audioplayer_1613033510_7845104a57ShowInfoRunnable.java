/*
 * Shows the track-info dialog for an item that has no lookup data. The progress dialog is removed
 * and the task and item are cleared. Title and location are taken from the item, and the other
 * track fields are left empty.
 */
package com.prisalix;

final class Audioplayer_1613033510_7845104a57ShowInfoRunnable implements Runnable {
	final Audioplayer_1613033510_7845104a57 owner;
	final AudioItem item;
	Audioplayer_1613033510_7845104a57ShowInfoRunnable(Audioplayer_1613033510_7845104a57 audioplayer,
			AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}


	@Override
	public final void run() {
		owner.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
		owner.clearTrackInfoTask();
		owner.clearTrackInfoItem();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = item.description;
		// Runs only after every track field is set, and before the dialog is shown.
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio548943.TRACK_INFO_DIALOG);
	}
}
