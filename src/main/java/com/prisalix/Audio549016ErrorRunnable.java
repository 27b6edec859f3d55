/*
 * Removes dialog 3 from Audio549016 and shows a long toast that the track info is unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio549016ErrorRunnable implements Runnable {
	final Audio549016 audio;

	Audio549016ErrorRunnable(Audio549016 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
