package com.prisalix;

/**
 * Resets and shows the track info dialog of the {@link Audioplayer_1613032945_45d80a3da8}
 * with minimal track info: only the title and description of the {@link AudioItem}.
 */
final class ShowTrackDialogTask implements Runnable {

	final Audioplayer_1613032945_45d80a3da8 owner;
	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1613032945_45d80a3da8 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTrackState();
		// Unlike the info callback, this refreshes the view before the fields are set, so the
		// refresh sees the reset state.
		owner.refreshTrackView();
		owner.title = item.title;
		owner.artist = owner.album = owner.genre = "";
		owner.comment = "";
		owner.path = item.description;

		owner.clearTrackFields();

		owner.showingTrackInfo = true;
		// Dialog 2 is shown only after showingTrackInfo has been set.
		owner.showDialog(2);
	}//run

} // end final class ShowTrackDialogTask
