/*
 * When track info can't be got on Audio548980, removes dialog 3 and shows a long toast saying so.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548980ErrorRunnable implements Runnable {
	final Audio548980 activity;

	Audio548980ErrorRunnable(Audio548980 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
