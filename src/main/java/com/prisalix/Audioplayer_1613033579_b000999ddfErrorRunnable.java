/*
 * A Runnable that closes the activity's dialog 3 and tells the user the track info could not be
 * got.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613033579_b000999ddfErrorRunnable implements Runnable{
	final /* synthetic */ Audioplayer_1613033579_b000999ddf outer;
	Audioplayer_1613033579_b000999ddfErrorRunnable(final Audioplayer_1613033579_b000999ddf outer) {
	    this.outer = outer;
	}
	@Override
	public final void run() {
	    this.outer.removeDialog(3);
	    // Duration 1 is Toast.LENGTH_LONG.
	    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
