/*
 * Removes dialog 3 and shows a long toast on the Audio548990 activity that track info was
 * unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548990ErrorRunnable implements Runnable {
	final Audio548990 audio;
	Audio548990ErrorRunnable(Audio548990 activity) {
		audio = activity;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
