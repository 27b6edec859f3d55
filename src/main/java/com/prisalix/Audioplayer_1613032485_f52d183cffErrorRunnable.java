/*
 * When fetching track info fails, removes TRACK_PROGRESS_DIALOG and shows a long toast that the
 * info could not be obtained.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613032485_f52d183cffErrorRunnable implements Runnable {
	final Audioplayer_1613032485_f52d183cff outer;

	Audioplayer_1613032485_f52d183cffErrorRunnable(Audioplayer_1613032485_f52d183cff param) {
		super();
		outer = param;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
		android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
