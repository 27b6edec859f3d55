/*
 * Handles a failed track-info lookup: removes dialog 3 from the Audio548935 screen and shows a
 * long unable-to-get-track-info toast.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548935ErrorRunnable implements Runnable {
    final /* synthetic */ Audio548935 outer;


	Audio548935ErrorRunnable(Audio548935 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
