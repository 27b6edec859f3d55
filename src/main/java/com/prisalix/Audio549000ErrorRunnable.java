/*
 * Removes dialog 3 from the Audio549000 activity and shows a long toast that track info could not
 * be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio549000ErrorRunnable implements Runnable {
	final Audio549000 outer;

	Audio549000ErrorRunnable(Audio549000 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
