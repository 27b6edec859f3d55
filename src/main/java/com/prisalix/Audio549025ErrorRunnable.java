/*
 * Removes dialog 3 from Audio549025 and shows a long toast that the track info is unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio549025ErrorRunnable implements Runnable {
    final Audio549025 owner;

    Audio549025ErrorRunnable(Audio549025 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                1).show();
    }
}
