/*
 * Removes dialog 3 from the Audio548992 activity and shows a long toast that track info could not
 * be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548992ErrorRunnable implements Runnable {
	
	Audio548992ErrorRunnable(Audio548992 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	private final Audio548992 audio;
}
