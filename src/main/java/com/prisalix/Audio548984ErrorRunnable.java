/*
 * Removes dialog 3 from Audio548984 after a failed track-info lookup and shows a long toast about
 * it.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548984ErrorRunnable implements Runnable {
	final Audio548984 outer;

	Audio548984ErrorRunnable(Audio548984 audio548984) {
		super();
		outer = audio548984;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
