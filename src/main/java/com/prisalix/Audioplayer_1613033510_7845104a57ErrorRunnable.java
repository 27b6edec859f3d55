/*
 * When a track-info lookup fails, removes Audio548943's progress dialog and shows a long toast
 * saying the track info could not be obtained.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613033510_7845104a57ErrorRunnable implements Runnable {
	final Audioplayer_1613033510_7845104a57 owner;
	Audioplayer_1613033510_7845104a57ErrorRunnable(Audioplayer_1613033510_7845104a57 audioplayer) {
		owner = audioplayer;
	}


	@Override
	public final void run() {
		owner.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
