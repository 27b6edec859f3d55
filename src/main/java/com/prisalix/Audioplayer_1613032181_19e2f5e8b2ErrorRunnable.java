/*
 * On failure, removes dialog 3 from the player activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613032181_19e2f5e8b2ErrorRunnable implements Runnable {

final Audioplayer_1613032181_19e2f5e8b2 player;

Audioplayer_1613032181_19e2f5e8b2ErrorRunnable(Audioplayer_1613032181_19e2f5e8b2 parent) {
	player = parent;
}

@Override
public void run() {
	player.removeDialog(3);
	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
