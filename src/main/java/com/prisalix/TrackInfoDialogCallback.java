package com.prisalix;

/**
 * Receives track info and applies it to the provided {@link Audioplayer_1613032945_45d80a3da8} Activity,
 * then refreshes and shows its track info dialog.
 *
 * If {@code trackInfo} is {@code null}, the artist, album and genre are left empty.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audioplayer_1613032945_45d80a3da8 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audioplayer_1613032945_45d80a3da8 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
				// Dialog 3 is removed before dialog 2 is shown.
				owner.removeDialog(3);
				owner.resetTrackState();
				owner.title = item.title;

				if (trackInfo != null) {
					owner.artist = trackInfo.artist;
					owner.album = trackInfo.album;
					owner.genre = trackInfo.genre;
				}
				else {
					// With no track info, all three fields become empty strings instead of keeping
					// the values from the previous track.
					owner.artist = owner.album = owner.genre = "";
				}
				owner.comment = "";
				owner.path = item.description;
				owner.clearTrackFields();
				// showingTrackInfo is set only after every field has been assigned, and before the
				// view is refreshed and the dialog is shown.
				owner.showingTrackInfo = true;
				owner.refreshTrackView();
				owner.showDialog(2);
	}
} // end final class TrackInfoDialogCallback
