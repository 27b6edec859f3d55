package com.prisalix;

import android.widget.Toast;

/**
 * Pops up an error toast when the
 * {@link Audioplayer_1613032945_45d80a3da8} has failed to get the info of a Track.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audioplayer_1613032945_45d80a3da8 owner;
	TrackInfoErrorToast(Audioplayer_1613032945_45d80a3da8 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The dialog is removed first, so no dialog stays open behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	} // end TrackInfoErrorToast.run
	} // end final class TrackInfoErrorToast
