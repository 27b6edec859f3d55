/*
 * On a failed track-info lookup, removes dialog id 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613033040_2245ea23acErrorRunnable implements Runnable {
	final Audioplayer_1613033040_2245ea23ac outer;
	Audioplayer_1613033040_2245ea23acErrorRunnable(Audioplayer_1613033040_2245ea23ac outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
