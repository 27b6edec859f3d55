package com.prisalix;

import android.widget.Toast;

/**
 * Failure action for the Audio549010 track-info request: dialog 3 closes and a toast reports it.
 */
final class Audio549010ErrorRunnable implements Runnable {
	/**
	 * Also the toast's context.
	 */
	final Audio549010 outer;

	Audio549010ErrorRunnable(Audio549010 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows only a toast. Dialog 2 is not opened.
		outer.removeDialog(3);
		/*
		 * Tell the user that the track info is unavailable.
		 */
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
